/*
 * Reads the three fields, shows a non-cancelable loading dialog and passes them to
 * SocialAccountManager.registerAccount. On success it returns the e-mail and password in the
 * result and closes; on failure it shows the error and stays open with the fields as typed.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melridor.ble.callback.TransferCallbacks;
import com.melridor.run.general.R;
import com.melridor.sync.SocialAccountManager;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.Loading;

/**
 * Registers an e-mail account (the password typed twice) and hands the e-mail and password back to
 * the login screen as "name" and "pwd".
 */
public class RegisterActivity extends BaseTitleActivity {

    private EditText emailEdit, pwdEdit, pwdAgainEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setTitle(getString(R.string.String_Register));
        emailEdit = (EditText) findViewById(R.id.edit_email);
        pwdEdit = (EditText) findViewById(R.id.edit_pwd);
        pwdAgainEdit = (EditText) findViewById(R.id.edit_pwd_again);
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private void register() {
        // Only surrounding spaces are trimmed. No emptiness or match check happens here: the two
        // passwords go to registerAccount as they are.
        final String email = emailEdit.getText().toString().trim();
        final String pwd = pwdEdit.getText().toString().trim();
        Loading.show(this, false);
        new SocialAccountManager().registerAccount(this, email, pwd, pwdAgainEdit.getText().toString().trim(),
                new TransferCallbacks.PowerCallback() {
                    @Override
                    public void onPower(boolean done) {
                        Loading.hide();
                        setResult(RESULT_OK, new Intent().putExtra("name", email).putExtra("pwd", pwd));
                        finish();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        Loading.hide();
                        AppUtils.showErrorToast(code, msg);
                    }
                });
    }
}
