/*
 * Base screen for pages that share a slide-out side menu: onCreate lays down the menu layer, then
 * a subclass calls attachMenu to put its own page on top and name which menu item the page is.
 * Opening the menu slides the page view right to 80% of the screen width so the menu shows to its
 * left. It opens from a rightward swipe starting at the left edge (dispatchTouchEvent) or the menu
 * button, and closes from the button, the back key or a drag on the menu layer
 * (MenuTouchListener). Item taps only act while the menu is open, either closing it or starting
 * the chosen screen. Signing out asks first, removes the account through AccountManager, then
 * clears the session and restarts at the splash screen.
 */
package com.melridor.run.general.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.AppConfig;

import java.io.File;

import tw.com.velrenia.io.GetFolder;

public class MenuActivity extends Activity {

    // animated menu width measurement.
    private static int menuEdgeWidth = 0;
    /**
     * Left position the page view animates to when the menu is open; static, so it is measured
     * once per process and shared by every page.
     */
    private static int menuOpenWidth = 0;
    /**
     * Leftward drag distance past which MenuTouchListener closes the menu; a tenth of
     * menuOpenWidth.
     */
    static int menuSwipeStep = 0;

    /**
     * Tag handed to attachMenu; null until attachMenu runs.
     */
    protected ScreenTag currentItem;
    /**
     * True only when attachMenu got a tag other than null or InvisibleMenu; openMenu checks it,
     * closeMenu does not.
     */
    private boolean menuAvailable = false;
    /**
     * Changed only by openMenu, closeMenu and startMenuActivity; item and sign-out taps are
     * ignored while it is false. Because openMenu needs menuAvailable, a true value also means
     * currentItem is non-null.
     */
    protected boolean menuOpen = false;
    /**
     * X of a touch-down inside the left edge strip, or -1 while no edge swipe is being tracked.
     */
    private float touchStartX = -1;

    /**
     * Page view that slides aside to reveal the menu; null when the page's tag selects none, and
     * then openMenu and closeMenu do nothing.
     */
    protected View menuView;

    /**
     * Receives the outcome of the account removal started in SignOutConfirmListener.
     */
    AccountManagerCallback<Boolean> signOutCallback = new SignOutCallback(this);

    static float touchScale = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The menu layer becomes the base content of every page, and its touch listener lets the
        // user drag an open page back.
        super.onCreate(savedInstanceState);

        // this layer will always be there.
        setContentView(R.layout.activity_menu);
        ((RelativeLayout) findViewById(R.id.rl_menu_my_activities)).setOnTouchListener(new MenuTouchListener(this));

        // The static widths are zero only for the first page created in the process. For a
        // 1080-pixel-wide screen: edge strip 108, open position 864, swipe step 86.
        if (menuEdgeWidth == 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            menuEdgeWidth = (int) (((float) displayMetrics.widthPixels) / 10);
            menuOpenWidth = (int) (screenWidth * 0.8f);
            menuSwipeStep = menuOpenWidth / 10;
        }
    }

    /**
     * Called by a subclass after onCreate: its layout is added as a full-screen content view above
     * the menu layer, so the page covers the menu until it slides.
     */
    protected void attachMenu(int layoutId, ViewGroup vg, ScreenTag pageName) {
        LayoutInflater factory = LayoutInflater.from(this);
        View wrapper = factory.inflate(layoutId, vg, false);
        addContentView(wrapper, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Cleared first so a tag that picks no slide view leaves menuView null instead of keeping
        // an earlier one.
        menuView = null;
        currentItem = pageName;

        if (currentItem == null) {
            menuAvailable = false;
        } else if (currentItem.equals(ScreenTag.InvisibleMenu)) {
            menuAvailable = false;
        } else {
            menuAvailable = true;
            // Every item is drawn unselected first, so after the switch only the current page's
            // item has the selected background, icon and text style.
            resetMenuItems();

            switch (currentItem) {
                case Activity_Tracker:
                    menuView = ((LinearLayout) findViewById(R.id.ll_activitytracker));
                    ((LinearLayout) findViewById(R.id.ll_menu_item_activitytracker)).setBackgroundResource(R.drawable.drawale_menu_item_select);
                    ((ImageView) findViewById(R.id.img_menu_item_activitytracker)).setImageResource(R.drawable.btn_act_r_menu);
                    ((TextView) findViewById(R.id.tv_menu_item_activitytracker)).setTextAppearance(this, R.style.menu_text_listitem_select);
                    break;
                case Activities:
                    menuView = ((LinearLayout) findViewById(R.id.ll_my_activities));
                    ((LinearLayout) findViewById(R.id.ll_menu_item_activities)).setBackgroundResource(R.drawable.drawale_menu_item_select);
                    ((ImageView) findViewById(R.id.img_menu_item_activities)).setImageResource(R.drawable.btn_activities_r_menu);
                    ((TextView) findViewById(R.id.tv_menu_item_activities)).setTextAppearance(this, R.style.menu_text_listitem_select);
                    break;
                // Friends and Live_Tracking highlight their item but set no menuView, so on those
                // pages openMenu has nothing to slide.
                case Friends:
                    ((LinearLayout) findViewById(R.id.ll_menu_item_friends)).setBackgroundResource(R.drawable.drawale_menu_item_select);
                    ((ImageView) findViewById(R.id.img_menu_item_friends)).setImageResource(R.drawable.btn_friends_r_menu);
                    ((TextView) findViewById(R.id.tv_menu_item_friends)).setTextAppearance(this, R.style.menu_text_listitem_select);
                    break;
                case Live_Tracking:
                    ((LinearLayout) findViewById(R.id.ll_menu_item_live_tracking)).setBackgroundResource(R.drawable.drawale_menu_item_select);
                    ((ImageView) findViewById(R.id.img_menu_item_live_tracking)).setImageResource(R.drawable.btn_livtracking_r_menu);
                    ((TextView) findViewById(R.id.tv_menu_item_live_tracking)).setTextAppearance(this, R.style.menu_text_listitem_select);
                    break;
                case Profile:
                    menuView = ((LinearLayout) findViewById(R.id.ll_profile));
                    ((LinearLayout) findViewById(R.id.ll_menu_item_profile)).setBackgroundResource(R.drawable.drawale_menu_item_select);
                    ((ImageView) findViewById(R.id.img_menu_item_profile)).setImageResource(R.drawable.btn_profie_r_menu);
                    ((TextView) findViewById(R.id.tv_menu_item_profile)).setTextAppearance(this, R.style.menu_text_listitem_select);
                    break;
                case Help:
                    menuView = ((LinearLayout) findViewById(R.id.ll_help));
                    ((LinearLayout) findViewById(R.id.ll_menu_item_help)).setBackgroundResource(R.drawable.drawale_menu_item_select);
                    ((ImageView) findViewById(R.id.img_menu_item_help)).setImageResource(R.drawable.btn_help_r_menu);
                    ((TextView) findViewById(R.id.tv_menu_item_help)).setTextAppearance(this, R.style.menu_text_listitem_select);
                    break;
                case Device:
                    menuView = ((LinearLayout) findViewById(R.id.ll_device));
                    ((LinearLayout) findViewById(R.id.ll_menu_item_device)).setBackgroundResource(R.drawable.drawale_menu_item_select);
                    ((ImageView) findViewById(R.id.img_menu_item_device)).setImageResource(R.drawable.btn_device_r_menu);
                    ((TextView) findViewById(R.id.tv_menu_item_device)).setTextAppearance(this, R.style.menu_text_listitem_select);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // set user photo only when a profile photo is available.
        ((ImageView) findViewById(R.id.img_menu_photo)).setImageResource(R.drawable.ic_photo_preset);
        // The preset picture set just above stays when GetFolder returns no path; otherwise the
        // stored file replaces it.
        String path = GetFolder.getFullPath("icon", "userProfileIcon.png", this);
        if (path != null) {
            ((ImageView) findViewById(R.id.img_menu_photo)).setImageURI(Uri.parse(path
                    + File.separator + "userProfileIcon.png"));
        }

        // The name is left as laid out when no settings are loaded.
        if (ActivityRepository.UnitSettings != null) {
            ((TextView) findViewById(R.id.tv_menu_name)).setText(ActivityRepository.UnitSettings.getFullname());
        }

        // Coming back to the page puts it in the closed position at once, without animation.
        if (menuView != null) {
            menuView.setX(0);
            menuView.setY(0);
        }
    }

    /**
     * Puts all seven menu items in their unselected look: background, icon and text style.
     */
    private void resetMenuItems() {
        ((LinearLayout) findViewById(R.id.ll_menu_item_activities)).setBackgroundResource(R.drawable.drawale_menu_background);
        ((LinearLayout) findViewById(R.id.ll_menu_item_activitytracker)).setBackgroundResource(R.drawable.drawale_menu_background);
        ((LinearLayout) findViewById(R.id.ll_menu_item_friends)).setBackgroundResource(R.drawable.drawale_menu_background);
        ((LinearLayout) findViewById(R.id.ll_menu_item_device)).setBackgroundResource(R.drawable.drawale_menu_background);
        ((LinearLayout) findViewById(R.id.ll_menu_item_live_tracking)).setBackgroundResource(R.drawable.drawale_menu_background);
        ((LinearLayout) findViewById(R.id.ll_menu_item_profile)).setBackgroundResource(R.drawable.drawale_menu_background);
        ((LinearLayout) findViewById(R.id.ll_menu_item_help)).setBackgroundResource(R.drawable.drawale_menu_background);

        ((ImageView) findViewById(R.id.img_menu_item_activities)).setImageResource(R.drawable.btn_activities_b_menu);
        ((ImageView) findViewById(R.id.img_menu_item_activitytracker)).setImageResource(R.drawable.btn_act_b_menu);
        ((ImageView) findViewById(R.id.img_menu_item_friends)).setImageResource(R.drawable.btn_friends_b_menu);
        ((ImageView) findViewById(R.id.img_menu_item_device)).setImageResource(R.drawable.btn_device_b_menu);
        ((ImageView) findViewById(R.id.img_menu_item_live_tracking)).setImageResource(R.drawable.btn_livtracking_b_menu);
        ((ImageView) findViewById(R.id.img_menu_item_profile)).setImageResource(R.drawable.btn_profie_b_menu);
        ((ImageView) findViewById(R.id.img_menu_item_help)).setImageResource(R.drawable.btn_help_b_menu);

        ((TextView) findViewById(R.id.tv_menu_item_activities)).setTextAppearance(this, R.style.menu_text_listitem);
        ((TextView) findViewById(R.id.tv_menu_item_activitytracker)).setTextAppearance(this, R.style.menu_text_listitem);
        ((TextView) findViewById(R.id.tv_menu_item_friends)).setTextAppearance(this, R.style.menu_text_listitem);
        ((TextView) findViewById(R.id.tv_menu_item_device)).setTextAppearance(this, R.style.menu_text_listitem);
        ((TextView) findViewById(R.id.tv_menu_item_live_tracking)).setTextAppearance(this, R.style.menu_text_listitem);
        ((TextView) findViewById(R.id.tv_menu_item_profile)).setTextAppearance(this, R.style.menu_text_listitem);
        ((TextView) findViewById(R.id.tv_menu_item_help)).setTextAppearance(this, R.style.menu_text_listitem);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Sees every touch before the views do, to open the menu on a rightward swipe that starts
        // at the left edge.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Any rightward movement opens: a touch down at x 50 (inside a 108 edge) released
                // at x 60 gives 10 > 0. A touch that did not start in the edge strip leaves
                // touchStartX at -1 and never opens.
                if (touchStartX != -1) {
                    // open the menu even if the drag does not cross border
                    if ((event.getX() - touchStartX) > 0) {
                        openMenu();
                    }
                }
                touchStartX = -1;
                break;
            case MotionEvent.ACTION_DOWN:
                // Only touches starting within menuEdgeWidth of the left edge begin tracking.
                if (event.getX() <= menuEdgeWidth) {
                    touchStartX = event.getX();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move that reaches x 0 starts tracking from there even if the touch began
                // outside the edge strip, so a release right of 0 then opens the menu.
                if (event.getX() == 0) {
                    touchStartX = event.getX();//keep tracking point end 
                }
                break;
        }

        //still need this for the other views to have touch events
        return super.dispatchTouchEvent(event);
    }

    /**
     * Menu button handler: toggles between openMenu and closeMenu.
     */
    public void onMenuClicked(View view) {
        if (menuOpen) {
            closeMenu();
        } else {
            openMenu();
        }
    }

    /**
     * The Activities page is not finished, so it stays beneath the new screen; any other page
     * closes as it hands over. currentItem is non-null here because callers only get this far
     * while the menu is open.
     */
    private void startMenuActivity(Intent intent) {
        menuOpen = false;
        startActivity(intent);
        if (!currentItem.equals(ScreenTag.Activities))
            finish();
    }

    /**
     * Each item handler does nothing while the menu is closed, closes it when the item is the
     * current page, and otherwise starts that item's screen through startMenuActivity.
     */
    public void onMenuItemActivityTrackerClicked(View view) {
        if (menuOpen) {
            if (currentItem.equals(ScreenTag.Activity_Tracker)) {
                closeMenu();
            } else {
                // to ActivityTracker
                startMenuActivity(new Intent(this, ActivityTracker.class));
            }
        }
    }
    public void onMenuItemActivitiesClicked(View view) {
        if (menuOpen) {
            if (currentItem.equals(ScreenTag.Activities)) {
                closeMenu();
            } else {
                // to MyActivities
                startMenuActivity(new Intent(this, MyActivitiesActivity.class));
            }
        }
    }
    /**
     * Starts no screen: on another page the tap does nothing.
     */
    public void onMenuItemFriendsClicked(View view) {
        if (menuOpen) {
            if (currentItem.equals(ScreenTag.Friends)) {
                closeMenu();
            }
        }
    }
    public void onMenuItemDeviceClicked(View view) {
        if (menuOpen) {
            if (currentItem.equals(ScreenTag.Device)) {
                closeMenu();
            } else {
                // to Device
                startMenuActivity(new Intent(this, DeviceActivity.class));
            }
        }
    }

    /**
     * Starts no screen: on another page the tap does nothing.
     */
    public void onMenuItemLiveTrackingClicked(View view) {
        if (menuOpen) {
            if (currentItem.equals(ScreenTag.Live_Tracking)) {
                closeMenu();
            }
        }
    }

    /**
     * The profile screen gets an extra that names the menu as where it was opened from.
     */
    public void onMenuItemProfileClicked(View view) {
        if (menuOpen) {
            if (currentItem.equals(ScreenTag.Profile)) {
                closeMenu();
            } else {
                // to Account Profile
                startMenuActivity(new Intent(this, ProfileActivity.class)
                        .putExtra(getString(R.string.intent_key_from), getString(R.string.intent_key_menu)));
            }
        }
    }

    public void onMenuItemHelpClicked(View view) {
        if (menuOpen) {
            if (currentItem.equals(ScreenTag.Help)) {
                closeMenu();
            } else {
                // to Help
                startMenuActivity(new Intent(this, HelpActivity.class));
            }
        }
    }

    /**
     * Only OK goes on to SignOutConfirmListener; No or cancelling leaves everything as it is.
     */
    public void onSignOutClicked(View view) {
        if (menuOpen) {
            new AlertDialog.Builder(this).setMessage(R.string.STRING_M9_MSG02) // log out?
                    .setOnCancelListener(null)
                    .setPositiveButton(R.string.STRING_BUTTON_OK,
                            new SignOutConfirmListener(this))
                    .setNegativeButton(R.string.STRING_BUTTON_NO, null).show();
        }
    }

    /**
     * Open the menu
     */
    private void openMenu() {
        // Needs both a slide view and a page that allows the menu; the page moves right to
        // menuOpenWidth and the menu shows in the uncovered space.
        if (menuView != null && menuAvailable) {
            menuOpen = true;
            menuView.animate().x(menuOpenWidth).y(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Close the menu
     */
    private void closeMenu() {
        // Slides the page back to x 0 whatever menuAvailable is.
        if (menuView != null) {
            menuOpen = false;
            menuView.animate().x(0).y(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with the menu open only closes it and consumes the key; with it closed the key
        // still reaches the default handling below.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (menuOpen) {
                    closeMenu();
                    return true;
                } else {
                // go to my activities
                    if (!currentItem.equals(ScreenTag.Activities)) {
                        onMenuItemActivitiesClicked(null);
                    }

                }
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The menu's items; the page's tag picks the highlighted item and whether the menu opens. */
    enum ScreenTag {
        InvisibleMenu, Activity_Tracker, Activities, Friends, Live_Tracking, Profile, Help, Device
    }

    /**
     * Touches on the menu layer while the menu is open drag the page back by the finger; released
     * more than one swipe step from the open position, the menu closes, else it opens again.
     */
    static final class MenuTouchListener implements View.OnTouchListener {
        private final MenuActivity activity;
        private float startX;

        MenuTouchListener(MenuActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false while the menu is closed lets the touch pass on to other views.
            if (!activity.menuOpen || activity.menuView == null) return false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates keep the drag distance independent of where the views
                    // sit.
                    startX = event.getRawX();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Only leftward movement counts, and the page never goes left of 0: open at
                    // 864, a 300-pixel leftward drag puts it at 564, and a rightward drag keeps it
                    // at 864.
                    float moved = Math.min(0, event.getRawX() - startX);
                    activity.menuView.setX(Math.max(0, menuOpenWidth + moved));
                    return true;
                case MotionEvent.ACTION_UP:
                    // With a swipe step of 86, releasing 100 pixels left of the start closes the
                    // menu; releasing 50 pixels left animates the page back to the open position.
                    if (startX - event.getRawX() > menuSwipeStep) {
                        activity.closeMenu();
                    } else {
                        activity.openMenu();
                    }
                    return true;
            }
            return false;
        }
    }

    /** "OK" on the sign-out question: the account is removed from the phone. */
    static final class SignOutConfirmListener implements DialogInterface.OnClickListener {
        private final MenuActivity activity;

        SignOutConfirmListener(MenuActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            AccountManager am = AccountManager.get(activity);
            // Only the first account of this type is removed; with none, nothing happens and the
            // callback never runs.
            Account[] accounts = am.getAccountsByType("com.quaravel.wsfms");
            // With no handler given, AccountManager runs the callback on the main thread, so it
            // may start activities directly.
            if (accounts.length > 0) am.removeAccount(accounts[0], activity.signOutCallback, null);
        }
    }

    /** The account is gone: the session and the stored profile are dropped and the start screen opens. */
    static final class SignOutCallback implements AccountManagerCallback<Boolean> {
        private final MenuActivity activity;

        SignOutCallback(MenuActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run(AccountManagerFuture<Boolean> future) {
            try {
                // A removal that reports false or fails leaves the session and the screen
                // unchanged.
                if (!future.getResult()) return;
            } catch (Exception e) {
                return;
            }
            // Session values are cleared before the splash screen starts, so nothing opened
            // afterwards finds the old session.
            AppConfig.token = null;
            AppConfig.userId = null;
            ActivityRepository.UnitSettings = null;
            if (ActivityRepository.DeviceStore != null) ActivityRepository.DeviceStore.clearMemberProfile();
            // CLEAR_TOP with NEW_TASK clears the screens above an existing splash screen in its
            // task; finish then drops this page as well.
            activity.startActivity(new Intent(activity, SplashActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
            activity.finish();
        }
    }
}
