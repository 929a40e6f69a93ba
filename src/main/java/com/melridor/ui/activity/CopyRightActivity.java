package com.melridor.ui.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.melridor.run.general.R;

import java.util.Calendar;

public class CopyRightActivity extends BaseTitleActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_copyright);
    setTitle(getString(R.string.String_About));
    try {
      PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      // For example, versionName "2.1" and versionCode 21 give "2.1 - 21".
      String version = packageInfo.versionName + " - " + packageInfo.versionCode;
      int year = Calendar.getInstance().get(Calendar.YEAR);

      TextView copyRightText = (TextView) findViewById(R.id.tv_copyright_text);
      copyRightText.setText(getString(R.string.String_Copyright, version, year));
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }
}
