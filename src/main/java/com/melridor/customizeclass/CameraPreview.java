/*
 * Shows a camera preview on a SurfaceView, and the view's own surface callbacks drive the camera.
 * setCamera has to be called before the surface is created, because surfaceCreated and
 * surfaceChanged use the camera field directly. On creation the code rotates the preview to match
 * the display, attaches the holder and starts the preview; when the surface changes it stops the
 * preview and does the same again. Errors are logged rather than thrown, and destroying the
 * surface neither stops nor releases the camera.
 */
package com.melridor.customizeclass;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.facebook.GraphRequest;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private Activity mActivity;

    public CameraPreview(Activity activity)
    {
        super(activity);

        mActivity = activity;
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
    }

    public void setCamera(Camera camera)
    {
        this.camera = camera;
    }

    public void setPreviewDisplay() throws IOException
    {
        updateDisplayOrientation();

        camera.setPreviewDisplay(surfaceHolder);

        startPreview();
    }

    public void startPreview()
    {
        camera.startPreview();
    }

    private void updateDisplayOrientation()
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Sensor orientation is always read for the back-facing camera, so the non-front branch
        // below is the one taken.
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        int degress = 0;

        switch (rotation)
        {
            case Surface.ROTATION_0:
                degress = 0;
                break;

            case Surface.ROTATION_90:
                degress = 90;
                break;

            case Surface.ROTATION_180:
                degress = 180;
                break;

            case Surface.ROTATION_270:
                degress = 270;
                break;
        }

        int result = 0;

        if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            result = (info.orientation + degress) % 360;
            result = (360 - result) % 360;
        }
        else
        {
            // Back-camera example: with the sensor at 90 and the display at ROTATION_0, the result
            // is (90 - 0 + 360) % 360 = 90; at ROTATION_90 it is 0.
            result = (info.orientation - degress + 360) % 360;
        }

        camera.setDisplayOrientation(result);
    }

    public void stopPreview()
    {
        // Exceptions from stopping the preview, such as when no preview is running, are ignored.
        try
        {
            camera.stopPreview();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        try
        {
            setPreviewDisplay();
        }
        catch (IOException e)
        {
            Log.d(GraphRequest.TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // If there is no surface yet, there is nothing to attach the preview to.
        if(surfaceHolder.getSurface() == null)
        {
            return;
        }

        stopPreview();

        try
        {
            setPreviewDisplay();
        }
        catch (Exception e)
        {
            Log.d(GraphRequest.TAG, "Error starting camera preview: " + e.getMessage());
        }
    }
}
