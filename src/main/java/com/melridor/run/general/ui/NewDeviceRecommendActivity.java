/*
 * Shows two recommended watches in a swipeable pager with a row of page marks, and starts the
 * pairing search for whichever watch the user adds. Adding checks Bluetooth first: if it is off or
 * missing, the system enable request is shown and the choice waits in selectedDevice until
 * onActivityResult starts the matching search screen. The buy button fetches a fresh auth token
 * for the stored account; AuthCallback3 reports the outcome through RecommendHandler on the main
 * thread, which hides the progress or shows a network error.
 */
package com.melridor.run.general.ui;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melridor.run.general.R;
import com.melridor.run.general.ui.helper.ProgressHelper;

import java.util.ArrayList;

public class NewDeviceRecommendActivity extends Activity {

    LinearLayout rootLayout; // background layout
    private LayoutInflater inflater;
    LinearLayout pagerIndicator;
    Button selectedIndicator;
    private RecommendPagerAdapter pagerAdapter;

    ProgressHelper progressHelper = new ProgressHelper(this);

    /**
     * Filled in onCreate before the adapter is built, since RecommendPagerAdapter takes this list;
     * its order sets both page order and mark order.
     */
    ArrayList<View> pageViews = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newdevicerecommend);

        rootLayout = (LinearLayout) findViewById(R.id.ll_newdevicerecommend_bg);
        rootLayout.setBackgroundResource(R.drawable.bg_add_device_xpro);

        inflater = getLayoutInflater();
        // The throwaway ViewPager only gives the inflater a parent to build layout parameters
        // from; the inflated views are not attached to it.
        pageViews.add(inflater.inflate(R.layout.pager_recommendx_pro, new ViewPager(this), false)); 
        pageViews.add(inflater.inflate(R.layout.pager_recommend820i, new ViewPager(this), false));
        ViewPager pager = (ViewPager) findViewById(R.id.pager_recommenddevice);
        pagerAdapter = new RecommendPagerAdapter(this);
        pager.setAdapter(pagerAdapter);

        pagerIndicator = (LinearLayout) findViewById(R.id.ll_recommenddevice_pager_num);

        Bitmap previewIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_more_y);

        // One mark per page, each sized to the ic_more_y bitmap; ic_more_n marks the shown page,
        // which starts as page 0.
        for (int i = 0; i < pageViews.size(); i++) {
            Button bindicator = new Button(this);
            bindicator.setLayoutParams(new ViewGroup.LayoutParams(previewIcon.getWidth(), previewIcon
                    .getHeight()));
            bindicator.setBackgroundResource(R.drawable.ic_more_y);
            pagerIndicator.addView(bindicator);
        }
        Button bindicator = (Button) pagerIndicator.getChildAt(0);
        bindicator.setBackgroundResource(R.drawable.ic_more_n);
        selectedIndicator = bindicator;

        pager.setOnPageChangeListener(new PagerPageListener(this));
    }

    public void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Watch picked by the last add tap; it is kept across the Bluetooth enable request, and none
     * makes the result do nothing.
     */
    private DeviceType selectedDevice = DeviceType.none;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8193 is the request code both add handlers use for the enable request; a refusal or any
        // other result leaves this screen open.
        if (requestCode == 8193 && resultCode == Activity.RESULT_OK) {
            switch (selectedDevice){
                case GoWatchXPRO:
                    Intent intent = new Intent(this, SearhXPRODeviceActivity.class)
                            .putExtra("deviceName", getString(R.string.STRING_M3_1_XPRO));
                    startActivity(intent);
                    finish();
                    break;
                case GoWatch820i:
                    Intent intent820i = new Intent(this, Searh820iDeviceActivity.class)
                            .putExtra("deviceName", getString(R.string.STRING_M3_1_820i));
                    startActivity(intent820i);
                    finish();
                    break;
            }
        }
    }

    /**
     * When Bluetooth is already on the search screen starts at once; whichever way a search
     * starts, this screen then finishes.
     */
    public void onAddNew820iDeviceClcked(View view) {
        selectedDevice = DeviceType.GoWatch820i;
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // Bluetooth is unavailable or disabled
            startActivityForResult(new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE), 8193);
        } else {
            Intent intent = new Intent(this, Searh820iDeviceActivity.class)
                    .putExtra("deviceName", getString(R.string.STRING_M3_1_820i));
            startActivity(intent);
            finish();
        }
    }

    /**
     * Same flow as the other add handler, with the other watch's search screen and name.
     */
    public void onAddNewXPRODeviceClcked(View view) {
        selectedDevice = DeviceType.GoWatchXPRO;
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // Bluetooth is unavailable or disabled
            startActivityForResult(new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE), 8193);
        } else {
            Intent intent = new Intent(this, SearhXPRODeviceActivity.class)
                    .putExtra("deviceName", getString(R.string.STRING_M3_1_XPRO));
            startActivity(intent);
            finish();
        }
    }

    AccountManagerCallback<Bundle> authCallback = new AuthCallback3(
            this);

    /**
     * Requires an account of this type to be registered. The cached token is invalidated first so
     * getAuthToken has to fetch a new one instead of returning it; the progress shown here is
     * hidden by RecommendHandler.
     */
    public void onBuy820iNowClcked(View view) {
        progressHelper.show(true);
        AccountManager.get(this).invalidateAuthToken("com.quaravel.wsfms",
                AccountManager.get(this).peekAuthToken(AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0], ""));
        AccountManager.get(this).getAuthToken(
                AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0],
                "", null, false, authCallback, null);

    }

    /**
     * Bound to the main looper so the token result can touch the views whatever thread the
     * callback runs on.
     */
    Handler handler = new RecommendHandler(this);

    /**
     * The progress is hidden before the error dialog is shown.
     */
    final void showNetworkError(){
        progressHelper.hide();
        new AlertDialog.Builder(this).setMessage(R.string.STRING_M0_1_NET_ERR).show();
    }


    /** The recommended watches' pages, in the order of the list. */
    static final class RecommendPagerAdapter extends DirectionActivity.DirectionPagerAdapter {
        RecommendPagerAdapter(NewDeviceRecommendActivity activity) {
            super(activity.pageViews);
        }
    }

    /** Moves the page mark to the shown page. */
    static final class PagerPageListener implements ViewPager.OnPageChangeListener {
        private final NewDeviceRecommendActivity activity;

        PagerPageListener(NewDeviceRecommendActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPageSelected(int position) {
            // The previous mark goes back to unselected before the child at the new position is
            // picked.
            activity.selectedIndicator.setBackgroundResource(R.drawable.ic_more_y);
            activity.selectedIndicator = (Button) activity.pagerIndicator.getChildAt(position);
            activity.selectedIndicator.setBackgroundResource(R.drawable.ic_more_n);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /** The account's token for the buy page: on the main thread, a failure shows the network error. */
    static final class AuthCallback3 implements AccountManagerCallback<Bundle> {
        private final NewDeviceRecommendActivity activity;

        AuthCallback3(NewDeviceRecommendActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            boolean ok;
            try {
                // A result without a token, or a failed or cancelled request, counts as failure.
                ok = future.getResult().getString(AccountManager.KEY_AUTHTOKEN) != null;
            } catch (Exception e) {
                ok = false;
            }
            activity.handler.sendEmptyMessage(ok ? 1 : 0);
        }
    }

    /** 1: the token came, the progress goes; 0: the network error. */
    static final class RecommendHandler extends Handler {
        private final NewDeviceRecommendActivity activity;

        RecommendHandler(NewDeviceRecommendActivity activity) {
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                activity.progressHelper.hide();
            } else {
                activity.showNetworkError();
            }
        }
    }
}
