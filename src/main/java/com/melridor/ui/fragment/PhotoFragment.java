/*
 * Collects a nickname and an optional profile photo for the user-data flow. The nickname decides
 * whether next is enabled and is saved to the host's unit preferences on next. Tapping the photo,
 * once storage permission is granted, opens a multi-image picker (request 2); the first chosen
 * file goes to the system crop action (request 3), which writes a 128×128 JPEG to a timestamped
 * path. That path is shown in the photo view and passed to the host activity. onResume redraws the
 * host's image path, or failing that its photo URL.
 */
package com.melridor.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.run.general.R;
import com.melridor.ui.activity.SetUserDataActivity;

import java.io.File;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class PhotoFragment extends Fragment {
    private ImageView photoView;
    private String imagePath;
    private SetUserDataActivity userDataActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        userDataActivity = (SetUserDataActivity) getActivity();
        photoView = (ImageView) view.findViewById(R.id.chose_photo);
        final EditText nicknameView = (EditText) view.findViewById(R.id.nickname);
        final Button nextButton = (Button) view.findViewById(R.id.next);
        nicknameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only an empty field disables next; a name of spaces counts as filled.
                if (s.toString().isEmpty()) {
                    nextButton.setEnabled(false);
                    nextButton.setBackgroundResource(R.drawable.regsiter_btn);
                } else {
                    nextButton.setEnabled(true);
                    nextButton.setBackgroundResource(R.drawable.ic_login_button);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userDataActivity.unitPreferences.setFullname(nicknameView.getText().toString());
                userDataActivity.showStep(true);
            }
        });
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when checkPermission reports storage access as granted.
                if (MelridorUtils.checkPermission(DeviceContract.PermissionType.storage, PhotoFragment.this)) {
                    Intent intent = new Intent(getActivity(), MultiImageSelectorActivity.class);
                    // 是否显示调用相机拍照
                    intent.putExtra("show_camera", true);
                    // 选择数量
                    intent.putExtra("max_select_count", 9);
                    intent.putExtra("select_count_mode", 0);
                    startActivityForResult(intent, 2);
                }
            }
        });
        // Setting the stored name after the watcher is attached makes the watcher set the button's
        // first state from that name.
        nicknameView.setText(userDataActivity.unitPreferences.getFullname());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                List<String> stringExtra = data.getStringArrayListExtra("select_result");
                // Picking nothing returns early; only the first picked path is cropped even though
                // up to nine may be selected.
                if (stringExtra == null || stringExtra.size() == 0)
                    return;
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(Uri.fromFile(new File(stringExtra.get(0))), "image/*");
                intent.putExtra("crop", true);
                // Asks for a square 1:1 crop scaled to 128×128 px, written as JPEG to imagePath.
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 128);
                intent.putExtra("outputY", 128);
                intent.putExtra("return-data", true);
                // The millisecond timestamp gives each crop its own file name on external storage.
                imagePath = Environment.getExternalStorageDirectory().getPath() + "/" + System.currentTimeMillis() + ".jpg";
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file:////" + imagePath));
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                startActivityForResult(intent, 3);
            } else if (resultCode == Activity.RESULT_CANCELED && data != null && data.getBooleanExtra("show_camera_result_fail", false)) {
                MelridorUtils.checkPermission(DeviceContract.PermissionType.camera, this);
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                ImageOptions options = new ImageOptions.Builder()
                        .setRadius(photoView.getWidth() / 2)
                        .setCrop(true)
                        .setPlaceholderScaleType(ImageView.ScaleType.CENTER_CROP)
                        .build();
                x.image().bind(photoView, imagePath, options);
                x.image().clearCacheFiles();
                x.image().clearMemCache();
                // The host keeps the path, so onResume and later steps can use it after this
                // fragment is recreated.
                userDataActivity.setImagePath(imagePath);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A newly cropped local image takes precedence over the existing account photo URL; if
        // neither is set, the view keeps its layout image.
        if (userDataActivity.getImagePath() != null) {
            x.image().bind(photoView, userDataActivity.getImagePath());
            x.image().clearCacheFiles();
            x.image().clearMemCache();
        } else if (userDataActivity.getPhotoUrl() != null) {
            x.image().bind(photoView, userDataActivity.getPhotoUrl());
            x.image().clearCacheFiles();
            x.image().clearMemCache();
        }
    }
}
