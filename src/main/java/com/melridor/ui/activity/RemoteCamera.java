package com.melridor.ui.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;

import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.CameraPreview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera screen of the band's remote shutter: it shows the back camera's preview, and each
 * shutter press on the band takes a picture, saved as a JPEG in the pictures folder.
 */
public class RemoteCamera extends Activity {

    private Camera camera;
    private CameraPreview preview;

    private final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera taken) {
            // getExternalFilesDir returns null when storage is unavailable; the catch below covers
            // that.
            File folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File file = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException | NullPointerException e) {
                // The picture is lost; the preview goes on.
            }
            // The camera stops its preview after taking a picture, so it is restarted for the next
            // shutter press.
            preview.startPreview();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new CameraPreview(this);
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened here and released in onPause, so it is only held while this screen
        // is in front.
        camera = Camera.open();
        preview.setCamera(camera);
        // The callback is set before the camera, so the first shutter press already has a place to
        // save.
        MelridorUtils.pictureCallback = pictureCallback;
        MelridorUtils.setCamera(camera);
    }

    @Override
    protected void onPause() {
        // The shutter is detached before release, so a band press never reaches a released camera.
        MelridorUtils.setCamera(null);
        preview.stopPreview();
        camera.release();
        camera = null;
        super.onPause();
    }
}
