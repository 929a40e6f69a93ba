/*
 * Builds a support screen whose buttons open a regional social page or start a feedback email to a
 * regional address. The email path goes through sendFeedbackEmail, which reads the stored device
 * records and calls the small helpers for the Google account name, phone number, profile username,
 * app version and handset model. It joins these values under localized labels and hands the result
 * to a mail app as a mailto URI. onCreate loads only the layout, so each value is read fresh when
 * a button is pressed.
 */
package com.melridor.run.general.ui;

import lib.json.parser.ProfileJsonParser;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;

import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.health.DeviceRecord;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.cloud.account.ProfileProvider;
import tw.com.velrenia.data.ProfileSummaryData;

public class CustomServiceActivity extends Activity

{

	/**
	 * Refilled from the device store on every sendFeedbackEmail call, so it keeps nothing between
	 * emails.
	 */
	private List<DeviceRecord> deviceRecords;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customservice);

	}
	
	/**
	 * Returns the first account of type com.google, or null when there is none; the loop stops
	 * after one pass, so the order AccountManager returns decides which account is used.
	 */
	private Account findGoogleAccount(AccountManager accountManager) {
		Account acct = null;

		for (Account account : accountManager.getAccountsByType("com.google")) {
			acct = account;
			break;
		}
		return acct;
	}
	
	/**
	 * A missing Google account becomes an empty string, so the email line is left as a bare label.
	 */
	private String getGoogleAccountName(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account account = findGoogleAccount(accountManager);
		return account == null ? "" : account.name;
	}
	
	/**
	 * The line-1 number can be null when the SIM does not expose it; returning an empty string
	 * keeps the text null out of the concatenated body.
	 */
	private String getPhoneNumber() {
		String phoneNumber;
		TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		phoneNumber = phoneMgr.getLine1Number();
		if (phoneNumber == null) {
			return "";
		}

		return phoneNumber;
	}
	
	/**
	 * Reads the first column of the first row from the profile content provider, parses it as a
	 * profile summary and returns its goose.username; when the cursor has no rows, the parser
	 * receives null.
	 */
	private String getMelridorUsername()
	{
		Cursor cursor = getContentResolver().query(ProfileProvider.CONTENT_URI, null, null, null, null);
		String profileJson = null;
		if(cursor.moveToFirst())
		{
			profileJson = cursor.getString(0);
		}
		
		ProfileSummaryData mProfileSummaryData = (ProfileSummaryData) new ProfileJsonParser().parse(profileJson);
		String username = mProfileSummaryData.goose.username;

		return username;
		
	}
	
	/**
	 * Looks up this package's own version name; a NameNotFoundException falls through to an empty
	 * string.
	 */
	private String getAppVersion()
	{
		android.content.pm.PackageInfo info;
		try 
		{
			info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			return info.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return "";
	}
	
	private String getDeviceModel()
	{
		
		return android.os.Build.BRAND + " " + android.os.Build.MODEL;
	}

	private void sendFeedbackEmail(String to) 
	{
		deviceRecords = ActivityRepository.DeviceStore.getDeviceInfos();

		// collect the paired devices and their firmware versions
		String deviceNames = "";
		for(DeviceRecord deviceRecord:deviceRecords)
		{
			// Only three model strings are recognised, and any other record adds nothing. For each
			// match, the record's info JSON supplies firmwareVersion, so a 110i with
			// firmwareVersion 2.1 appends " GoWatch 110i(2.1)". When the info is not valid JSON,
			// the empty object stays and the parentheses are empty.
			if(deviceRecord.getModel().equals("GoWatch820i"))
			{
				// get firmware
				JSONObject firmware = new JSONObject();
				try {
					firmware = new JSONObject(deviceRecord.getInfo());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				deviceNames += " GoWatch820i(" + firmware.optString("firmwareVersion") + ")";
			}
			if(deviceRecord.getModel().equals("GoWatchXPRO"))
			{
				// get firmware
				JSONObject firmware = new JSONObject();
				try {
					firmware = new JSONObject(deviceRecord.getInfo());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				deviceNames += " GoWatch X-PRO(" + firmware.optString("firmwareVersion") + ")";
			}
			if(deviceRecord.getModel().equals("GoWatch110i"))
			{
				// get firmware
				JSONObject firmware = new JSONObject();
				try {
					firmware = new JSONObject(deviceRecord.getInfo());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				deviceNames += " GoWatch 110i(" + firmware.optString("firmwareVersion") + ")";
			}
		}
		
		String subject = getString(R.string.STRING_M6_SERVICE_EMAIL_SUBJECT);

		// Most label lines are followed by a value; the product label is a format string that
		// takes deviceNames, which is empty when no recognised device is stored.
		String body = getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_NAME) + " \n"					
					+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_EMAIL) + " " + getGoogleAccountName(this) + " \n"
					+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_PHONE_NUMBER) + " " + getPhoneNumber() + " \n"
					+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_MELRIDOR_ACCOUNT) + " " + getMelridorUsername() + " \n"
					+ String.format(getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_PRODUCT), deviceNames) + " \n"
					+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_SYNC_TOOL) + " \n"
					+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_APP_VERSION) + " " + getAppVersion() + " \n"
					+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_DEVICE_MODEL) + " " + getDeviceModel() + " \n"
					+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_DEVICE_OS) + " " + android.os.Build.VERSION.RELEASE + " \n"
					+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_COMPUTER_OS) + " \n"
					+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_BROWSER) + " \n"
					+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_FEEDBACK_TYPE) + " \n"
					+ getString(R.string.STRING_M6_SERVICE_EMAIL_BODY_FEEDBACK_TYPE) + " ";
		
		Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
		
		// Subject, recipient and body are joined as raw text into the mailto query, and
		// ACTION_VIEW lets the system pick a mail app that opens a prefilled draft.
		intent.setData(Uri.parse("mailto:?subject=" + subject + "&to=" + to + "&body=" + body));

		startActivity(intent);
	}

	public void onBackClicked(View view)
	{
		onBackPressed();
	}

	/**
	 * The email handlers differ only in which string resource supplies the recipient; the Facebook
	 * and Weibo handlers instead open their resource URL with ACTION_VIEW.
	 */
	public void onEMailTWClicked(View view)
	{
		sendFeedbackEmail(getString(R.string.STRING_M6_ALL_SERVICE_TW_EMAIL));
	}

	public void onFacebookTWClicked(View view)
	{
		String url = getString(R.string.STRING_M6_ALL_SERVICE_TW_FB);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	public void onEMailHKClicked(View view)
	{
		sendFeedbackEmail(getString(R.string.STRING_M6_ALL_SERVICE_HK_EMAIL));
	}

	public void onFacebookHKClicked(View view)
	{
		String url = getString(R.string.STRING_M6_ALL_SERVICE_HK_FB);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}
	
	public void onEMailUSTECHNICALClicked(View view)
	{
		sendFeedbackEmail(getString(R.string.STRING_M6_ALL_SERVICE_US_EMAIL_TECHNICAL));
	}
	
	public void onEMailUSDESCClicked(View view)
	{
		sendFeedbackEmail(getString(R.string.STRING_M6_ALL_SERVICE_US_EMAIL_CUSTOMER));
	}

	public void onFacebookUSClicked(View view)
	{
		String url = getString(R.string.STRING_M6_ALL_SERVICE_US_FB);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	public void onEMailJPClicked(View view)
	{
		sendFeedbackEmail(getString(R.string.STRING_M6_ALL_SERVICE_JP_EMAIL));
	}

	public void onFacebookJPClicked(View view)
	{
		String url = getString(R.string.STRING_M6_ALL_SERVICE_JP_FB);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	public void onEMailCNClicked(View view)
	{
		sendFeedbackEmail(getString(R.string.STRING_M6_ALL_SERVICE_CN_EMAIL));
	}

	public void onWeiboCNClicked(View view)
	{
		String url = getString(R.string.STRING_M6_ALL_SERVICE_CN_WEIBO);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}
}
