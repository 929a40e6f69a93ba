/*
 * Shows the signed-in account's page: nickname, username and gid from the local repository, an
 * avatar whose URL comes from an encoded parameter built from the stored gid, and rows that open
 * other screens. initView wires clicks, hides several rows and calls refreshProfile. When the
 * local gid is zero, refreshProfile starts a single cloud fetch, and the fetch callback runs
 * refreshProfile again on the UI thread. Results from the edit-profile screen either restart the
 * main activity or reload the profile and avatar.
 */
package com.melridor.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.ble.callback.DataCallbacks;
import com.melridor.sync.HealthDataRepository;
import com.melridor.health.DeviceRecord;
import com.melridor.health.UserProfile;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.run.general.R;
import com.melridor.ui.activity.ActivityTrackerActivity;
import com.melridor.ui.activity.CopyRightActivity;
import com.melridor.ui.activity.CustomerServiceActivity;
import com.melridor.ui.activity.DrugReminderActivity;
import com.melridor.ui.activity.HealthItemChooseActivity;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.OtherIntoActivity;
import com.melridor.ui.activity.SetUserDataActivity;
import com.melridor.ui.util.AppUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class MeFragment extends Fragment implements View.OnClickListener {
    public TextView nicknameView;
    /**
     * One repository instance serves the local profile read, the cloud fetch and the avatar
     * parameter.
     */
    private final HealthDataRepository accountRepository = new HealthDataRepository();
    /**
     * Set before the first cloud fetch and never cleared. If the fetched profile still has gid 0,
     * the second refreshProfile does not fetch again, which stops a refresh/fetch loop.
     */
    private boolean gidRequested = false;
    private String photoUrl;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_me, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        loadAvatar();
    }

    private void initView() {
        // Returns early when the fragment has no view.
        if (getView() == null)
            return;
        // The engineer-mode entry is shown only when MelridorUtils.hasTesterClipboard returns true.
        getView().findViewById(R.id.btn_enginnermode).setVisibility(MelridorUtils.hasTesterClipboard(getActivity()) ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.data).setOnClickListener(this);
        getView().findViewById(R.id.exit).setOnClickListener(this);
        getView().findViewById(R.id.health_item).setVisibility(View.GONE);
        getView().findViewById(R.id.drug_tip).setVisibility(View.GONE);
        getView().findViewById(R.id.ohter_into).setVisibility(View.GONE);
        getView().findViewById(R.id.start_sport).setOnClickListener(this);
        getView().findViewById(R.id.customer_service).setVisibility(View.GONE);
        getView().findViewById(R.id.about).setVisibility(View.GONE);
        refreshProfile();
    }

    private void refreshProfile() {
        // Needed because this also runs from the cloud callback, which can arrive after the view
        // is gone.
        if (getView() == null)
            return;
        // The account row background and the "invalidated" text both follow
        // DeviceContract.accountValidated.
        if (!DeviceContract.accountValidated)
            getView().findViewById(R.id.ll_me_account).setBackgroundResource(R.drawable.btn_login_selector);
        else
            getView().findViewById(R.id.ll_me_account).setBackgroundResource(R.drawable.setting_btn_selector);
        getView().findViewById(R.id.text_invalidated).setVisibility(DeviceContract.accountValidated ? View.GONE : View.VISIBLE);

        // Reads the locally stored profile; the cloud fetch below refreshes this data, and
        // refreshProfile then reads it here again.
        UserProfile profile = accountRepository.getUserProfile(getContext());
        nicknameView = (TextView) getView().findViewById(R.id.nickname);
        nicknameView.setText(profile.getFullname());
        ((TextView) getView().findViewById(R.id.text_frag_me_username)).setText(String.format(getString(R.string.String_User_Name), profile.getUsername()));
        ((TextView) getView().findViewById(R.id.text_frag_me_gid)).setText(String.format(getString(R.string.String_GID), profile.getGid()));

        // Example: a local profile with gid 0 on first display sets gidRequested and fetches;
        // after the callback, refreshProfile runs with gidRequested already true, so it only
        // redraws.
        if (profile.getGid() == 0 && !gidRequested) {
            gidRequested = true;
            syncAccount();
        }
    }

    private void syncAccount() {
        // The callback may run off the main thread, hence the hop to the UI thread. onError does
        // nothing, so a failed fetch leaves the page as drawn and, with gidRequested true, this
        // fragment instance does not fetch again.
        accountRepository.fetchUserProfile(getActivity(), HealthDataRepository.DataSource.Cloud, new DataCallbacks.SingleItemCallback() {
            @Override
            public void onItemLoaded(UserProfile item) {
                // getActivity returns null once the fragment is detached; the refresh is skipped
                // then.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshProfile();
                        }
                    });
                }
            }

            @Override
            public void onError(int status, String message) {
            }
        });
    }

    private void loadAvatar() {
        // Reads the stored gid from the "CurrentAccount" preferences on a background thread and
        // turns it into the photo URL via encodeParam. It returns null when no gid is stored, and
        // the null is still bound to the image view.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                String storedGid = sharedPreferences.getString("gid", "");
                if (storedGid.isEmpty())
                    return null;
                int gid = Integer.parseInt(storedGid);
                return accountRepository.encodeParam(getActivity(), gid);
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // The task can finish after the view is destroyed, so binding only happens while a
                // view exists.
                if (getView() != null) {
                    // The radius is half of 90 dp in pixels, which makes the photo a circle when
                    // its view is 90 dp square.
                    ImageOptions options = new ImageOptions.Builder()
                            .setRadius(AppUtils.dpToPx(getContext(), 90) / 2)
                            .setCrop(true)
                            .setLoadingDrawableId(R.mipmap.ic_launcher)
                            .setPlaceholderScaleType(ImageView.ScaleType.CENTER_CROP)
                            .build();
                    // Kept so the edit-profile screen started from the data row can show the same
                    // photo.
                    photoUrl = (String) o;
                    x.image().bind((ImageView) getView().findViewById(R.id.photo), photoUrl, options);
                }
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 111 is the edit-profile screen opened from the data row. Result 1111 finishes
        // this activity and starts MainActivity afresh; 1112 reloads profile text and avatar in
        // place; other results do nothing.
        if (requestCode == 111) {
            if (resultCode == 1111) {
                getActivity().finish();
                startActivity(new Intent(getActivity(), MainActivity.class));
            } else if (resultCode == 1112) {
                refreshProfile();
                loadAvatar();
            }
        } else if (requestCode == 222) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity().finish();
                startActivity(new Intent(getActivity(), MainActivity.class));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.data:
                Intent intent = new Intent(getActivity(), SetUserDataActivity.class);
                // Tells the edit screen not to start MainActivity itself; this fragment handles
                // that through the result codes above.
                intent.putExtra("isNeedToStartMainActivity", false);
                intent.putExtra("photoUrl", photoUrl);
                startActivityForResult(intent, 111);
                break;
            case R.id.exit:
                MelridorUtils.logout(getActivity());
                break;
            case R.id.health_item:
                startActivityForResult(new Intent(getActivity(), HealthItemChooseActivity.class), 222);
                break;
            case R.id.drug_tip:
                startActivity(new Intent(getActivity(), DrugReminderActivity.class));
                break;
            case R.id.ohter_into:
                // A new local repository shadows the field for this lookup.
                HealthDataRepository accountRepository = new HealthDataRepository();
                List<DeviceRecord> devices = accountRepository.getDevices(getContext());
                String deviceName = "";
                String deviceVersion = "";
                // Stops at the first device whose product line is one of the two listed and takes
                // its firmware version. With no match, deviceName ends as the last device's
                // product line and the version stays empty; with no devices, both are empty.
                for (DeviceRecord device : devices) {
                    deviceName = device.getProductLine();
                    if (deviceName.equals("MelriDor_CAREX") || deviceName.equals("MelriDor_CAREXPlusHR")) {
                        try {
                            JSONObject jObj = new JSONObject(device.getDetails());
                            deviceVersion = jObj.getString("firmwareVersion");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                startActivity(new Intent(getActivity(), OtherIntoActivity.class).putExtra("DeviceName", deviceName).putExtra("FirmwareVersion", deviceVersion));
                break;
            case R.id.start_sport:
                startActivity(new Intent(getActivity(), ActivityTrackerActivity.class));
                break;
            case R.id.customer_service:
                startActivity(new Intent(getActivity(), CustomerServiceActivity.class));
                break;
            case R.id.about:
                startActivity(new Intent(getActivity(), CopyRightActivity.class));
            default:
                break;
        }
    }
}
