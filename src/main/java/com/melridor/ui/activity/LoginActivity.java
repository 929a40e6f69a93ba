/*
 * Runs the login screen: email and password sign-in, a drop-down of remembered accounts that
 * pre-fills the form, four social login buttons and a China or international cloud environment
 * choice. onCreate builds the views, then forces the China environment. Each login button shows
 * the loading dialog and starts a call on the inherited loginManager with this activity as the
 * callback. onTransfer or onError then hides the dialog; success opens profile setup or the main
 * screen and finishes this activity. Environment changes update isChinaEnv, then refresh the
 * labels and endpoint preference, either directly or halfway through a card-flip animation that
 * blocks further toggles until it ends.
 */
package com.melridor.ui.activity;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.ble.callback.TransferCallbacks;
import com.melridor.sync.SocialAccountManager;
import com.melridor.health.AccountHistory;
import com.melridor.health.UserProfile;
import com.melridor.run.general.R;
import com.melridor.ui.util.Loading;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.adapter.LoginHistoryAdapter;
import com.app.config.EndpointConfig;

import java.util.ArrayList;

import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Implements ProgressCallback so that the email login and every social login report back through
 * onTransfer and onError on this same instance.
 */
public class LoginActivity extends LoginControllerActivity implements View.OnClickListener, TransferCallbacks.ProgressCallback {

    private EditText emailEdit, pwdEdit;

    private ImageView showHistoryButton;

    /**
     * Created again each time the drop-down opens; it stays null until the first opening, which is
     * why every dismiss path checks it for null.
     */
    private PopupWindow mPopupWindow = null;
    private LoginHistoryAdapter historyAdapter;

    /**
     * Holds at most the first 10 stored accounts and is shared by the text watcher, the drop-down
     * adapter and its click handlers, so they all index the same list.
     */
    private ArrayList<AccountHistory> historyAccounts;
    private final SocialAccountManager accountManager = new SocialAccountManager();

    private ImageView logoView;
    private ImageOptions logoOptions;

    /**
     * Read by updateEnvironmentUi to choose the stored preference value, the label texts and
     * whether the Facebook button is shown.
     */
    private boolean isChinaEnv = false;
    private final int ENV_REQUEST_CODE = 9487;
    private final int RESET_PASSWORD_REQUEST_CODE = 9488;
    private RelativeLayout cardContainer;
    /**
     * Cleared when a flip starts and set again only when the second half ends, so taps on the
     * switch during the animation are ignored.
     */
    private boolean canSwitchEnv = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_main);

        initView();

        // Runs after initView, so the forced China setting is written once the views and history
        // already exist.
        initEnvironment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // Request code 0 comes from the register link; the registration screen can hand back
            // "name" and "pwd" extras that pre-fill the form.
            case 0:
                if (data != null) {
                    emailEdit.setText(data.getStringExtra("name"));
                    pwdEdit.setText(data.getStringExtra("pwd"));
                }
                break;
            case ENV_REQUEST_CODE:
                // Only these two result codes change the environment; any other result, such as a
                // plain back press, keeps the current value but still refreshes the UI below.
                if (resultCode == 94) {
                    isChinaEnv = true;
                } else if (resultCode == 87) {
                    isChinaEnv = false;
                }
                // Passing false skips the flip, so the labels change at once when returning from
                // the introduction screen.
                applyEnvironment(false);
                break;
            case RESET_PASSWORD_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    Toast.makeText(getApplicationContext(), getString(R.string.String_Reset_Password_Confirm), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    // 初始化界面
    private void initView() {
        // Finds the controls and points all five login buttons at this activity's onClick, then
        // loads the saved accounts; setup ends early when none exist.
        Button loginBtn = (Button) findViewById(R.id.btn_login);
        ImageView loginQQ = (ImageView) findViewById(R.id.btn_qqlogin);
        ImageView loginFacebook = (ImageView) findViewById(R.id.btn_fblogin);
        ImageView loginWeibo = (ImageView) findViewById(R.id.btn_sinalogin);
        ImageView loginWeChat = (ImageView) findViewById(R.id.btn_wechatlogin);
        logoView = (ImageView) findViewById(R.id.login_logo);
        TextView registerText = (TextView) findViewById(R.id.register);
        TextView wangji = (TextView)findViewById(R.id.wangji);

        emailEdit = (EditText) findViewById(R.id.edit_email);
        pwdEdit = (EditText) findViewById(R.id.edit_pwd);
        showHistoryButton = (ImageView) findViewById(R.id.show_history);
        loginBtn.setOnClickListener(this);
        loginQQ.setOnClickListener(this);
        loginWeibo.setOnClickListener(this);
        loginWeChat.setOnClickListener(this);
        loginFacebook.setOnClickListener(this);

        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(
                    new Intent(LoginActivity.this, RegisterActivity.class), 0);
            }
        });

        wangji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a mail client with a prefilled recipient, subject and body built from
                // string resources rather than calling a reset service.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(
                    Uri.parse("mailto:?subject=" + getString(R.string.String_Reset_Password_Subject) +
                        "&to=" + getString(R.string.String_Reset_Password_Mail_to) +
                        "&body=" + getString(R.string.String_Reset_Password_Body)));
                startActivityForResult(i, RESET_PASSWORD_REQUEST_CODE);
            }
        });

        //查询表中存的用户信息，判断是否要显示下拉按钮
        historyAccounts = new ArrayList<AccountHistory>();
        // Copies no more than 10 accounts; with 15 stored, indices 0 to 9 are kept and the rest
        // are ignored.
        ArrayList<AccountHistory> accounts = accountManager.getFriends(this);
        for (int i=0; i<accounts.size() && i<10; i++) {
            historyAccounts.add(accounts.get(i));
        }

        // Returning here also skips the drop-down, outside-tap, logo options and text watcher
        // setup, so none of those exist when there is no history.
        if (historyAccounts == null || historyAccounts.size() == 0) {
            showHistoryButton.setVisibility(View.GONE);
            return;
        }

        showHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                } else {
                    showHistoryPopup(view);
                }
            }
        });

        // A tap anywhere on the main layout closes an open drop-down.
        findViewById(R.id.login_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
            }
        });

        // The logo is shown as a cropped, rounded avatar with the launcher icon as the placeholder
        // while it loads.
        logoOptions = new ImageOptions.Builder()
            .setRadius(AppUtils.dpToPx(LoginActivity.this, 49.0f))
            .setCrop(true)
            .setUseMemCache(true)
            .setLoadingDrawableId(R.mipmap.ic_launcher)
            .setImageScaleType(ImageView.ScaleType.CENTER_CROP).build();

        // Pre-fills the form from the first history entry; this runs before the text watcher is
        // added, so filling the email here does not clear the password.
        x.image().bind(logoView, historyAccounts.get(0).getAvatarURL(), logoOptions);
        emailEdit.setText(historyAccounts.get(0).getUserName());
        pwdEdit.setText(historyAccounts.get(0).getPassword());

        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every edit first clears the password and resets the logo; they are restored only
                // when the whole text exactly matches a saved user name, so any partial or changed
                // name leaves the password empty.
                pwdEdit.setText("");
                logoView.setImageResource(R.mipmap.ic_launcher);
                AccountHistory account;
                for (int j=0; j<historyAccounts.size(); j++) {
                    account = historyAccounts.get(j);
                    if (charSequence.toString().equals(account.getUserName())){
                        x.image().bind(logoView, account.getAvatarURL(), logoOptions);
                        pwdEdit.setText(account.getPassword());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Builds a fresh adapter, list and popup on every opening so the list reflects the current
     * historyAccounts.
     */
    private void showHistoryPopup(View view) {
        historyAdapter = new LoginHistoryAdapter(historyAccounts, LoginActivity.this,
            new LoginHistoryAdapter.OnItemDeleteListener() {

            @Override
            public void onItemDelete(int position) {
                // Passes the deleted row's gid to accountManager, then rebuilds the list from
                // storage instead of removing the row locally, keeping the same cap of 10.
                int gid = historyAccounts.get(position).getGid();
                accountManager.queryStatus(LoginActivity.this, gid);

                historyAccounts.clear();
                ArrayList<AccountHistory> accounts = accountManager.getFriends(LoginActivity.this);
                for (int i=0; i<accounts.size() && i<10; i++) {
                    historyAccounts.add(accounts.get(i));
                }
                historyAdapter.notifyDataSetChanged();

                // When the last entry goes, the popup closes and the arrow button is hidden, as at
                // startup with no history.
                if (historyAccounts.size() == 0) {
                    //if no more data, then dismiss
                    mPopupWindow.dismiss();
                    showHistoryButton.setVisibility(View.GONE);
                }
            }
        });

        View parent = View.inflate(this, R.layout.pop_listview, null);
        ListView listView = (ListView) parent.findViewById(R.id.list_item);
        listView.setAdapter(historyAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Setting the email text fires the watcher, which already restores the password;
                // the explicit sets that follow give the same result.
                emailEdit.setText(historyAccounts.get(position).getUserName());
                x.image().bind(logoView, historyAccounts.get(position).getAvatarURL(), logoOptions);
                pwdEdit.setText(historyAccounts.get(position).getPassword());
                mPopupWindow.dismiss();
            }
        });

        mPopupWindow = new PopupWindow(parent, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showHistoryButton.setImageResource(R.drawable.ic_login_down);
            }
        });

        // Drops the list below the arrow button, shifted 12 dp down.
        mPopupWindow.showAsDropDown(view, 0, AppUtils.dpToPx(this, 12.0f));
        showHistoryButton.setImageResource(R.drawable.login_up);
    }

    @Override
    public void onClick(View v) {
        // The dialog is shown before the switch; every path that starts a login relies on
        // onTransfer or onError to hide it.
        Loading.show(this, false);

        switch (v.getId()) {
            case R.id.btn_login:
                login(emailEdit.getText().toString().trim(), pwdEdit.getText().toString().trim());
                break;

            case R.id.btn_qqlogin:
                loginWithQQ();
                break;

            case R.id.btn_sinalogin:
                loginWithWeibo();
                break;

            case R.id.btn_wechatlogin:
                loginWithWeChat();
                break;

            case R.id.btn_fblogin:
                loginWithFacebook();
                break;

            default:
                break;
        }
    }

    /**
     * A null profile means the account still needs user data, so profile setup opens and is told
     * to go on to the main screen; otherwise the main screen opens with the validation flag.
     * Finishing keeps back navigation from returning to login.
     */
    @Override
    public void onTransfer(UserProfile userInfo, int flag, boolean bvalidated) {
        if (userInfo == null) {
            startActivity(
                new Intent(LoginActivity.this, SetUserDataActivity.class)
                    .putExtra("isNeedToStartMainActivity", true));
        } else {
            startActivity(new Intent(LoginActivity.this, MainActivity.class)
               .putExtra("validated", bvalidated));
        }

        Loading.hide();
        this.finish();
    }

    @Override
    public void onError(int error, String msg) {
        Loading.hide();
        AppUtils.showErrorToast(error, msg);
    }

    //login method with email address
    protected void login(String email, String pwd) {
        // Inputs arrive trimmed from onClick; the keyboard is hidden only if a view currently has
        // focus, using flag 2 (HIDE_NOT_ALWAYS).
        loginManager.loginWithEmail(this, email, pwd, this);

        // 隐藏键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive() && this.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                2);
        }
    }

    protected void loginWithFacebook() {
        // Each social login passes this activity both as the context and as the progress callback.
        loginManager.socialLogin(SocialAccountManager.LoginPlatform.Facebook, this, this);
    }

    protected void loginWithWeibo() {
        loginManager.socialLogin(SocialAccountManager.LoginPlatform.Weibo, this, this);
    }

    protected void loginWithQQ() {
        loginManager.socialLogin(SocialAccountManager.LoginPlatform.QQ, this, this);
    }

    protected void loginWithWeChat() {
        loginManager.socialLogin(SocialAccountManager.LoginPlatform.WeChat, this, this);
    }

    /**
     * Hides the environment title, the switch row and the whole third-party login row, so this
     * screen always starts in the China environment with only email login shown.
     */
    private void initEnvironment() {
        findViewById(R.id.ll_title_login_environment).setVisibility(View.GONE);
        findViewById(R.id.ll_switch_login_environment).setVisibility(View.GONE);
        findViewById(R.id.ll_third_party_login).setVisibility(View.GONE);

        EndpointConfig.reset();
        getSharedPreferences("CLOUD_ENVIRONMENT_SP", Context.MODE_PRIVATE).edit()
                .putString("CLOUD_ENVIRONMENT_WHICH", "CLOUD_ENVIRONMENT_CHINA").apply();
    }

    /**
     * Writes the preference key that names the chosen cloud, after calling EndpointConfig.reset,
     * then sets each label to describe the current environment and offer the other one. Facebook
     * login is hidden in the China environment.
     */
    private void updateEnvironmentUi() {
        EndpointConfig.reset();
        getSharedPreferences("CLOUD_ENVIRONMENT_SP", Context.MODE_PRIVATE).edit()
                .putString("CLOUD_ENVIRONMENT_WHICH", isChinaEnv ? "CLOUD_ENVIRONMENT_CHINA" : "CLOUD_ENVIRONMENT_INT").apply();

        ((TextView) findViewById(R.id.tv_title_login_environment))
                .setText(isChinaEnv ? R.string.String_Login_Desc_Env_China : R.string.String_Login_Desc_Env_Int);
        ((TextView) findViewById(R.id.tv_switch_login_environment))
                .setText(isChinaEnv ? R.string.String_Login_Switch_Env_Int : R.string.String_Login_Switch_Env_China);
        findViewById(R.id.btn_fblogin).setVisibility(isChinaEnv ? View.GONE : View.VISIBLE);
    }

    public void onTitleEnvironmentClicked(View view) {
        final Intent intent = new Intent(this, EnvironmentIntroductionActivity.class);
        startActivityForResult(intent, ENV_REQUEST_CODE);
    }

    public void onSwitchEnvironmentClicked(View view) {
        // Toggles only when no flip is running; applyEnvironment then animates the change.
        if (canSwitchEnv) {
            isChinaEnv = !isChinaEnv;
            applyEnvironment(true);
        }
    }

    private void applyEnvironment(boolean requestChangeImmediately) {
        // The flip runs only when asked for and a card container is present; otherwise the UI is
        // updated at once with no animation.
        if (requestChangeImmediately && cardContainer != null) {
            startFlip();
        } else {
            updateEnvironmentUi();
        }
    }

    private void startFlip() {
        canSwitchEnv = false;
        // The three calls go to the same property animator, so they run as one animation: shrink
        // to half size while turning 85 degrees.
        cardContainer.animate().scaleX(0.5f);
        cardContainer.animate().scaleY(0.5f);
        cardContainer.animate().rotationY(cardContainer.getRotationY() + 90 - 5).setListener(flipToBackListener);
    }

    private void finishFlipToBack() {
        // Jumps the card to the far side of edge-on. Starting from 0 degrees, the first half ends
        // at 85, this line sets -85, and the animation below turns it back to 0 while growing to
        // full size.
        cardContainer.setRotationY(cardContainer.getRotationY() - 180 + 10);
        cardContainer.animate().scaleX(1.0f);
        cardContainer.animate().scaleY(1.0f);
        cardContainer.animate().rotationY(cardContainer.getRotationY() + 90 - 5).setListener(flipToFrontListener);
    }

    /**
     * Not read by any of the methods shown; the history lists use a literal 10.
     */
    private final int maxHistoryCount = 5;

    private final Animator.AnimatorListener flipToBackListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            finishFlipToBack();
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Updating the UI at the start of the second half changes the labels while the card is nearly
     * edge-on; setting the flag at the end allows the next toggle.
     */
    private final Animator.AnimatorListener flipToFrontListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animator) {
            updateEnvironmentUi();
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            canSwitchEnv = true;
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };
}
