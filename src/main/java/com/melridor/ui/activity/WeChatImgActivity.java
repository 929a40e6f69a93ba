/*
 * Looks up the stored device for the DeviceName extra and asks the repository for its QR code,
 * using the device's MAC address and name. It then shows the returned bitmap. A loading indicator
 * stays up until the fetch answers with either an image or an error. Save works on whatever the
 * image view holds at tap time and reports the boolean from AppUtils.saveViewForWechat in a short
 * toast.
 */
package com.melridor.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.melridor.ble.callback.DataCallbacks;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;
import com.melridor.run.general.R;
import com.melridor.sync.HealthDataRepository;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.Loading;

/**
 * The WeChat QR code that links the band of the "DeviceName" extra (MelriDor_CAREX or
 * MelriDor_CAREXPlusHR) to WeChat sport, fetched from the cloud for the stored band; Save puts the
 * code in the gallery (wechat.png) for scanning in WeChat.
 */
public class WeChatImgActivity extends BaseTitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_img);
        setTitle(getString(R.string.String_Third_Access_WeChat));
        final String deviceName = getIntent().getStringExtra("DeviceName");
        final ImageView codeView = (ImageView) findViewById(R.id.img);
        // The listener is set before the device lookup, so Save still answers when no device is
        // found and the view is empty.
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(WeChatImgActivity.this, AppUtils.saveViewForWechat(codeView)
                        ? R.string.String_WeChat_Code_Saved : R.string.String_WeChat_Code_Not_Saved, Toast.LENGTH_SHORT).show();
            }
        });
        DeviceRecord device = MelridorUtils.getDatabase(this).getDeviceInfo(deviceName);
        // With no stored record for the name there is no MAC address to ask with. The screen stays
        // without a code, and no loading indicator is shown.
        if (device == null)
            return;
        Loading.show(this, false);
        new HealthDataRepository().fetchQrCode(this, device.getMacAddress(), deviceName, new DataCallbacks.ImageCallback() {
            @Override
            public void onImage(final Bitmap bmp, String url) {
                // runOnUiThread puts the view change on the UI thread, whatever thread the
                // callback arrived on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Loading.hide();
                        codeView.setImageBitmap(bmp);
                    }
                });
            }

            @Override
            public void onError(int code, String msg) {
                Loading.hide();
                AppUtils.showErrorToast(code, msg);
            }
        });
    }
}
