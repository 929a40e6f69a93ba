/*
 * Provides the customer service screen, whose public View handlers open regional feedback email or
 * social pages. Each email handler calls sendFeedbackEmail with a recipient from resources. That
 * method builds a body from the Google account name, the phone number, the stored user profile,
 * the saved devices with firmware versions, and the app and phone details. It opens a mailto link
 * and falls back to a plain-text share if that launch throws. The social handlers open a resource
 * URI with ACTION_VIEW.
 */
package com.melridor.ui.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.view.View;

import com.melridor.sync.HealthDataRepository;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;
import com.melridor.health.UserProfile;
import com.melridor.run.general.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class CustomerServiceActivity extends Activity {

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_customerservice);
  }

  /**
   * Returns the first account of type "com.google", or null when there are none.
   */
  private Account findGoogleAccount(AccountManager accountManager) {

    Account[] googleAccounts = accountManager.getAccountsByType("com.google");
    if (googleAccounts.length > 0) {
      return googleAccounts[0];
    } else {
      return null;
    }
  }

  /**
   * Gives "" when there is no Google account, so the mail line shows a blank value.
   */
  private String getAccountName(Context context) {

    AccountManager accountManager = AccountManager.get(context);
    Account account = findGoogleAccount(accountManager);

    if (account == null) {
      return "";
    } else {
      return account.name;
    }
  }

  private String getPhoneNumber() {

    TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
    String unknowNumber = telephonyManager.getLine1Number();
    // getLine1Number can return null; the body gets "" instead.
    return unknowNumber == null ? "" : unknowNumber;
  }

  private String getMelridorAccount() {

    HealthDataRepository healthDataRepository = new HealthDataRepository();
    UserProfile userProfile = healthDataRepository.getUserProfile(this);
    // The username is followed by the gid in brackets: username "user1" with gid 42 gives "user1
    // (42)".
    return userProfile.getUsername() + String.format(" (%d)", userProfile.getGid());
  }

  private String getAppVersionName() {

    // Stays "" if this app's own package lookup fails.
    String appVersionName = "";
    try {
      appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    return appVersionName;
  }

  private String getDeviceName() {

    // The char ' ' joins as a space, so brand "A" and model "B" give "A B".
    return Build.BRAND + ' ' + Build.MODEL;
  }

  private void sendFeedbackEmail(String receiverEmail) {

    HealthDataRepository healthDataRepository = new HealthDataRepository();
    List<DeviceRecord> deviceRecordList = healthDataRepository.getDevices(this);
    String deviceInfo = "";// one "name(firmware) / " entry per saved device
    for (DeviceRecord deviceRecord : deviceRecordList) {
      String version = "";
      try {
        // Version stays "" when details are not valid JSON. optString also gives "" when
        // "firmwareVersion" is missing.
        version = new JSONObject(deviceRecord.getDetails()).optString("firmwareVersion");
      } catch (JSONException ignored) {
      }
      // Every entry, the last included, ends with " / ". No saved devices leaves deviceInfo "".
      deviceInfo += MelridorUtils.getDeviceDisplayName(this, deviceRecord.getProductLine()) + "(" + version + ") / ";
    }

    String title = getString(R.string.String_CS_Mail_Subject);
    // One label per line, each ending " \n". The product label is a format string that takes
    // deviceInfo. The feedback type is left blank for the user to fill in.
    String content = getString(R.string.String_CS_Mail_Name) + " \n"
            + getString(R.string.String_CS_Mail_EMail) + " " + getAccountName(this) + " \n"
            + getString(R.string.String_CS_Mail_PhoneNumber) + " " + getPhoneNumber() + " \n"
            + getString(R.string.String_CS_Mail_MelriDorAccount) + " " + getMelridorAccount() + " \n"
            + String.format(getString(R.string.String_CS_Mail_Product), deviceInfo) + " \n"
            + getString(R.string.String_CS_Mail_SyncTool) + " \n"
            + getString(R.string.String_CS_Mail_AppVersion) + " " + getAppVersionName() + " \n"
            + getString(R.string.String_CS_Mail_DeviceModel) + " " + getDeviceName() + " \n"
            + getString(R.string.String_CS_Mail_DeviceOS) + " " + Build.VERSION.RELEASE + " \n"
            + getString(R.string.String_CS_Mail_FeedbackType) + " ";
    try {
      // If no app takes the mailto view and startActivity throws, the catch shares only the body
      // as plain text, without the subject or recipient.
      Intent emailIntent = new Intent(Intent.ACTION_VIEW);
      emailIntent.setData(Uri.parse("mailto:?subject=" + title + "&to=" + receiverEmail + "&body=" + content));
      startActivity(emailIntent);
    } catch (Exception e) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_TEXT, content);
      intent.setType("text/plain");
      startActivity(intent);
    }
  }

  public void onBackClicked(View view) {

    // Acts the same as the system back button.
    onBackPressed();
  }

  public void onEMailTWClicked(View view) {

    sendFeedbackEmail(getString(R.string.String_TW_EMail));
  }

  public void onFacebookTWClicked(View view) {

    String uri = getString(R.string.String_TW_FB);
    // Opens the URI from resources with no fallback; the email handlers are the only ones with a
    // catch.
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
  }

  public void onEMailHKClicked(View view) {

    sendFeedbackEmail(getString(R.string.String_HK_EMail));
  }

  public void onFacebookHKClicked(View view) {

    String uri = getString(R.string.String_HK_FB);
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
  }

  public void onEMailUSTECHNICALClicked(View view) {

    sendFeedbackEmail(getString(R.string.String_US_EMail_1));
  }

  public void onEMailUSDESCClicked(View view) {

    sendFeedbackEmail(getString(R.string.String_US_EMail_2));
  }

  public void onFacebookUSClicked(View view) {

    String uri = getString(R.string.String_US_FB);
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
  }

  public void onEMailJPClicked(View view) {

    sendFeedbackEmail(getString(R.string.String_JP_EMail));
  }

  public void onFacebookJPClicked(View view) {

    String uri = getString(R.string.String_JP_FB);
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
  }

  public void onEMailCNClicked(View view) {

    sendFeedbackEmail(getString(R.string.String_CN_EMail));
  }

  public void onWeiboCNClicked(View view) {

    String uri = getString(R.string.String_CN_Weibo);
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
  }

}
