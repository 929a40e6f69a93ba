/*
 * Builds the grid of actions offered for one connected device: the constructor reads the device's
 * model name, and for two models also its firmware version, and fills two parallel arrays of icon
 * resource ids and localized titles. The count comes from the icon array, and getView turns entry
 * i into a white, centered label with icon i above title i, so array order is all that ties a
 * tapped position to an action. The arrays are set once and never changed, so an adapter built for
 * one device keeps that device's list until it is replaced.
 */
package com.melridor.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.ui.model.DeviceInfo;
import com.melridor.ui.util.AppUtils;

public class DeviceActionAdapter extends BaseAdapter {

    /**
     * The titles are resolved through the Context when the adapter is built, so they use the
     * locale in effect at that moment; titles[i] labels iconResIds[i], and both stay null for a
     * model name that no case matches.
     */
    private String[] titles;
    /**
     * This array drives getCount, so it must be no longer than titles: getView reads titles at
     * every position this array allows, and a shorter titles array would throw
     * ArrayIndexOutOfBoundsException.
     */
    private int[] iconResIds;
    /**
     * Kept for getView, which builds a new TextView and loads drawables through it.
     */
    private final Context mContext;

    public DeviceActionAdapter(DeviceInfo deviceInfo, final Context context) {
        this.mContext = context;
        // A switch on a String compares with equals, so names must match exactly, including case
        // and underscores. A null name throws NullPointerException here, and a name with no case
        // leaves both arrays null, which getCount reports as zero entries.
        switch (deviceInfo.getDeviceName()) {
            // A single sync entry; GoWatch790 and MelriDor_BloodPressureMonitor build the same
            // one-entry list.
            case "MelriDor_Fit":
                iconResIds = new int[]{R.drawable.connectcarex_btn_synchronous};
                titles = new String[]{
                        context.getString(R.string.String_Device_Action_Sync)
                };
                break;
            case "GoWatch790":
                iconResIds = new int[]{R.drawable.connectcarex_btn_synchronous};
                titles = new String[]{
                        context.getString(R.string.String_Device_Action_Sync)
                };
                break;
            case "MelriDor_CAREX":
                // Versions are compared as plain strings, character by character, not as numbers.
                // For "2.02.07", the fourth character '2' is below '3', so this test fails;
                // against "2.02.01" the last character '7' is above '1', so it gets the six-entry
                // list. "2.03.01" itself compares equal and takes this seven-entry branch.
                if (deviceInfo.getFirmwareVersion().compareTo("2.03.01") >= 0) {
                    // Seven entries: the six of the middle tier plus the search-band icon, paired
                    // with the Find My Care title at index 6.
                    iconResIds = new int[]{
                            R.drawable.connectcarex_btn_synchronous,
                            R.drawable.connectcarex_btn_alarm,
                            R.drawable.connectcarex_btn_message,
                            R.drawable.connectcarex_btn_set,
                            R.drawable.connectcarex_btn_help,
                            R.drawable.connectcarex_btn_wechat,
                            R.drawable.icon_search_band
                    };

                    titles = new String[]{
                            context.getString(R.string.String_Device_Action_Sync),
                            context.getString(R.string.String_Watch_Alarm_Tips),
                            context.getString(R.string.String_Notification),
                            context.getString(R.string.String_Device_Action_Setting),
                            context.getString(R.string.String_Device_Action_Help_Devices),
                            context.getString(R.string.String_Third_Access_WeChat),
                            context.getString(R.string.String_Find_My_Care)
                    };
                } else if (deviceInfo.getFirmwareVersion().compareTo("2.02.01") >= 0) {
                    // The middle tier adds the WeChat entry at index 5, after help.
                    iconResIds = new int[]{
                            R.drawable.connectcarex_btn_synchronous,
                            R.drawable.connectcarex_btn_alarm,
                            R.drawable.connectcarex_btn_message,
                            R.drawable.connectcarex_btn_set,
                            R.drawable.connectcarex_btn_help,
                            R.drawable.connectcarex_btn_wechat
                    };

                    titles = new String[]{
                            context.getString(R.string.String_Device_Action_Sync),
                            context.getString(R.string.String_Watch_Alarm_Tips),
                            context.getString(R.string.String_Notification),
                            context.getString(R.string.String_Device_Action_Setting),
                            context.getString(R.string.String_Device_Action_Help_Devices),
                            context.getString(R.string.String_Third_Access_WeChat)
                    };
                } else {
                    // Older firmware gets the same five actions as MelriDor_CARE.
                    iconResIds = new int[]{
                            R.drawable.connectcarex_btn_synchronous,
                            R.drawable.connectcarex_btn_alarm,
                            R.drawable.connectcarex_btn_message,
                            R.drawable.connectcarex_btn_set,
                            R.drawable.connectcarex_btn_help
                    };
                    titles = new String[]{
                            context.getString(R.string.String_Device_Action_Sync),
                            context.getString(R.string.String_Watch_Alarm_Tips),
                            context.getString(R.string.String_Notification),
                            context.getString(R.string.String_Device_Action_Setting),
                            context.getString(R.string.String_Device_Action_Help_Devices)
                    };
                }
                break;
            // Unlike MelriDor_CAREX, this model has no help entry. WeChat therefore sits at index 4
            // here rather than 5, and the search-band entry at 5 rather than 6.
            case "MelriDor_CAREXPlusHR":
                // This model has only two tiers: any version below "2.03.01", including those
                // below "2.02.01", still gets the WeChat entry, unlike MelriDor_CAREX.
                if (deviceInfo.getFirmwareVersion().compareTo("2.03.01") >= 0) {
                    iconResIds = new int[]{
                            R.drawable.connectcarex_btn_synchronous,
                            R.drawable.connectcarex_btn_alarm,
                            R.drawable.connectcarex_btn_message,
                            R.drawable.connectcarex_btn_set,
                            R.drawable.connectcarex_btn_wechat,
                            R.drawable.icon_search_band
                    };

                    titles = new String[]{
                            context.getString(R.string.String_Device_Action_Sync),
                            context.getString(R.string.String_Watch_Alarm_Tips),
                            context.getString(R.string.String_Notification),
                            context.getString(R.string.String_Device_Action_Setting),
                            context.getString(R.string.String_Third_Access_WeChat),
                            context.getString(R.string.String_Find_My_Care)
                    };
                } else {
                    iconResIds = new int[]{
                            R.drawable.connectcarex_btn_synchronous,
                            R.drawable.connectcarex_btn_alarm,
                            R.drawable.connectcarex_btn_message,
                            R.drawable.connectcarex_btn_set,
                            R.drawable.connectcarex_btn_wechat
                    };

                    titles = new String[]{
                            context.getString(R.string.String_Device_Action_Sync),
                            context.getString(R.string.String_Watch_Alarm_Tips),
                            context.getString(R.string.String_Notification),
                            context.getString(R.string.String_Device_Action_Setting),
                            context.getString(R.string.String_Third_Access_WeChat)
                    };
                }
                break;
            // Four entries in an order of their own. There is no message entry, so settings sits
            // at index 2, and index 3 pairs the call icon with the phone notification title.
            case "MelriDor_CAREONE":
                iconResIds = new int[]{
                        R.drawable.connectcarex_btn_synchronous,
                        R.drawable.connectcarex_btn_alarm,
                        R.drawable.connectcarex_btn_set,
                        R.drawable.connectcareone_btn_call
                };

                titles = new String[]{
                        context.getString(R.string.String_Device_Action_Sync),
                        context.getString(R.string.String_Watch_Alarm_Tips),
                        context.getString(R.string.String_Device_Action_Setting),
                        context.getString(R.string.String_Phone_Notification)
                };

                break;
            case "MelriDor_CARE":
                iconResIds = new int[]{
                        R.drawable.connectcarex_btn_synchronous,
                        R.drawable.connectcarex_btn_alarm,
                        R.drawable.connectcarex_btn_message,
                        R.drawable.connectcarex_btn_set,
                        R.drawable.connectcarex_btn_help
                };

                titles = new String[]{
                        context.getString(R.string.String_Device_Action_Sync),
                        context.getString(R.string.String_Watch_Alarm_Tips),
                        context.getString(R.string.String_Notification),
                        context.getString(R.string.String_Device_Action_Setting),
                        context.getString(R.string.String_Device_Action_Help_Devices)
                };
                break;
            // The MelriDor_CARE list without the help entry: four entries.
            case "MelriDor_CARE2":
                iconResIds = new int[]{
                        R.drawable.connectcarex_btn_synchronous,
                        R.drawable.connectcarex_btn_alarm,
                        R.drawable.connectcarex_btn_message,
                        R.drawable.connectcarex_btn_set
                };

                titles = new String[]{
                        context.getString(R.string.String_Device_Action_Sync),
                        context.getString(R.string.String_Watch_Alarm_Tips),
                        context.getString(R.string.String_Notification),
                        context.getString(R.string.String_Device_Action_Setting)
                };
                break;

            // Sync and notification only; GW002 builds the same two entries.
            case "GoWatch820i":
                iconResIds = new int[]{R.drawable.connectcarex_btn_synchronous, R.drawable.connectcarex_btn_message};
                titles = new String[]{
                        context.getString(R.string.String_Device_Action_Sync),
                        context.getString(R.string.String_Notification)
                };
                break;

            // Sync, notification and settings; GW003, GW005, GW004 and SpovanPilot build the same
            // three entries. The trailing comma in the titles initializer is legal Java and adds
            // no element, so both arrays still have three entries.
            case "GW001":
                iconResIds = new int[]{R.drawable.connectcarex_btn_synchronous, R.drawable.connectcarex_btn_message, R.drawable.connectcarex_btn_set};
                titles = new String[]{
                        context.getString(R.string.String_Device_Action_Sync),
                        context.getString(R.string.String_Notification),
                        context.getString(R.string.String_Device_Action_Setting),
                };
                break;
            case "GW002":
                iconResIds = new int[]{R.drawable.connectcarex_btn_synchronous, R.drawable.connectcarex_btn_message};
                titles = new String[]{
                        context.getString(R.string.String_Device_Action_Sync),
                        context.getString(R.string.String_Notification)
                };
                break;
            case "GW003":
                iconResIds = new int[]{R.drawable.connectcarex_btn_synchronous, R.drawable.connectcarex_btn_message, R.drawable.connectcarex_btn_set};
                titles = new String[]{
                        context.getString(R.string.String_Device_Action_Sync),
                        context.getString(R.string.String_Notification),
                        context.getString(R.string.String_Device_Action_Setting),
                };
                break;
            case "GW005":
                iconResIds = new int[]{R.drawable.connectcarex_btn_synchronous, R.drawable.connectcarex_btn_message, R.drawable.connectcarex_btn_set};
                titles = new String[]{
                        context.getString(R.string.String_Device_Action_Sync),
                        context.getString(R.string.String_Notification),
                        context.getString(R.string.String_Device_Action_Setting),
                };
                break;
            case "GW004":
                iconResIds = new int[]{R.drawable.connectcarex_btn_synchronous, R.drawable.connectcarex_btn_message, R.drawable.connectcarex_btn_set};
                titles = new String[]{
                        context.getString(R.string.String_Device_Action_Sync),
                        context.getString(R.string.String_Notification),
                        context.getString(R.string.String_Device_Action_Setting),
                };
                break;
            case "SpovanPilot":
                iconResIds = new int[]{R.drawable.connectcarex_btn_synchronous, R.drawable.connectcarex_btn_message, R.drawable.connectcarex_btn_set};
                titles = new String[]{
                        context.getString(R.string.String_Device_Action_Sync),
                        context.getString(R.string.String_Notification),
                        context.getString(R.string.String_Device_Action_Setting),
                };
                break;
            case "MelriDor_BloodPressureMonitor":
                iconResIds = new int[]{R.drawable.connectcarex_btn_synchronous};
                titles = new String[]{
                        context.getString(R.string.String_Device_Action_Sync)
                };
                break;

            // The only model whose single entry is a measure action with its own icon instead of
            // sync.
            case "MelriDor_FitPlus":
                iconResIds = new int[]{ R.drawable.connectfitplus_ic_measure };
                titles = new String[]{
                        context.getString(R.string.String_Device_Action_Measure)
                };
                break;
        }

    }

    @Override
    public int getCount() {
        // Covers the unmatched-model case, where the constructor left the arrays null; the list
        // then shows nothing and getView is never asked for a position.
        return iconResIds == null ? 0 : iconResIds.length;
    }

    /**
     * Returns the position as a boxed Integer, not the title or icon, so the index is the item's
     * only identity.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a fresh TextView is built on every call, so no state from an
        // earlier row can carry into this one.
        TextView textView = new TextView(mContext);
        textView.setText(titles[position]);
        textView.setGravity(Gravity.CENTER);
        Drawable drawable;
        // ContextCompat is used from Lollipop up and the Resources.getDrawable(int) overload below
        // it; both load the same resource for this position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = ContextCompat.getDrawable(mContext, iconResIds[position]);
        } else {
            drawable = mContext.getResources().getDrawable(iconResIds[position]);
        }
        // setCompoundDrawables draws nothing for a drawable with empty bounds, so the bounds are
        // first set to the drawable's minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        // Passing null for left, right and bottom puts the single icon above the text.
        textView.setCompoundDrawables(null, drawable, null, null);
        textView.setTextColor(Color.WHITE);
        // The 5 dp gap between icon and title is converted to pixels for this screen's density
        // before use.
        textView.setCompoundDrawablePadding(AppUtils.dpToPx(mContext, 5.0F));
        return textView;
    }
}
