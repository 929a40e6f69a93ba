/*
 * Lets the user pick an activity type and returns it to the caller. Each handler puts its code
 * under the "SelectType" extra, sets result -1 (RESULT_OK) and finishes. ActivityTracker reads
 * that extra for request 8794 and maps the codes to names and icons.
 */
package com.melridor.run.general.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melridor.run.general.R;

public class ActivityTrackerSelectType
  extends Activity
{
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_activitytrackerselecttype);
  }
  
  /**
   * Codes are running 1, cycling 2, marathon 5, half marathon 6, hiking 7, walking 8, indoor
   * running 9 and indoor cycling 11. Leaving by back sets no result, so the caller keeps its
   * current type.
   */
  public void onRunningClicked(View view)
  {
    Intent i = new Intent();
    Bundle b = new Bundle();
    b.putInt("SelectType", 1);
    i.putExtras(b);
    setResult(-1, i);
    finish();
  }
  
  public void onWalkClicked(View view)
  {
    Intent i = new Intent();
    Bundle b = new Bundle();
    b.putInt("SelectType", 8);
    i.putExtras(b);
    setResult(-1, i);
    finish();
  }
  
  public void onHalfMarathlonClicked(View view)
  {
    Intent i = new Intent();
    Bundle b = new Bundle();
    b.putInt("SelectType", 6);
    i.putExtras(b);
    setResult(-1, i);
    finish();
  }
  
  public void onMarathlonClicked(View view)
  {
    Intent i = new Intent();
    Bundle b = new Bundle();
    b.putInt("SelectType", 5);
    i.putExtras(b);
    setResult(-1, i);
    finish();
  }
  
  public void onCyclingClicked(View view)
  {
    Intent i = new Intent();
    Bundle b = new Bundle();
    b.putInt("SelectType", 2);
    i.putExtras(b);
    setResult(-1, i);
    finish();
  }
  
  public void onHikingClicked(View view)
  {
    Intent i = new Intent();
    Bundle b = new Bundle();
    b.putInt("SelectType", 7);
    i.putExtras(b);
    setResult(-1, i);
    finish();
  }
  
  public void onIndoorRunningClicked(View view)
  {
    Intent i = new Intent();
    Bundle b = new Bundle();
    b.putInt("SelectType", 9);
    i.putExtras(b);
    setResult(-1, i);
    finish();
  }
  
  public void onIndoorCyclingClicked(View view)
  {
    Intent i = new Intent();
    Bundle b = new Bundle();
    b.putInt("SelectType", 11);
    i.putExtras(b);
    setResult(-1, i);
    finish();
  }
}
