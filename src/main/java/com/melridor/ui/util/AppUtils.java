/*
 * Static helpers shared by the UI: saving a view or bitmap as a PNG file, dp-to-pixel conversion,
 * a private preferences file named fit, date and duration formatting, borderless dialogs and
 * bottom popups. It also maps numeric error codes to localized messages. The error helpers read
 * strings and show toasts through the static context field, so that field must be set before any
 * of them runs. Codes fall into three ranges: 10 to 32 for Bluetooth, 200 to 599 for server
 * results looked up by status code, and 600 to 620 for app errors.
 */
package com.melridor.ui.util;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.melridor.contract.MelridorUtils;
import com.melridor.run.general.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AppUtils {

    /**
     * Used by the error helpers for strings, toasts and starting the Bluetooth enable request. It
     * is not assigned in this class, so callers must set it first.
     */
    public static Context context;

    /**
     * Returns false for a null bitmap without touching the file. Otherwise any existing file is
     * replaced, and true means compress, flush and close all finished without an IOException. The
     * quality argument has no effect for PNG.
     */
    public static boolean saveBitmap(Bitmap photo, File file) {
        boolean isSuccess = false;
        if (photo != null) {
            if (file.exists()) {
                file.delete();
            }

            try {
                file.createNewFile();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    isSuccess = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return isSuccess;
    }

    public static boolean saveViewForWechat(View view) {
        // Always writes wechat.png at the top of external storage, replacing the previous copy.
        File savePath = new File(Environment.getExternalStorageDirectory(), "wechat.png");
        Bitmap bitmap = MelridorUtils.getViewBitmap(view, false);
        boolean isSuccess = saveBitmap(bitmap, savePath);
        // The media scanner broadcast is sent whether or not the save worked.
        view.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(savePath)));
        return isSuccess;
    }

    public static boolean saveViewToFile(View view, File saveFile) {
        Bitmap bitmap = MelridorUtils.getViewBitmap(view, false);
        boolean isSuccess = saveBitmap(bitmap, saveFile);
        view.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saveFile)));
        return isSuccess;
    }

    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.75 is 27.5
        // + 0.5 = 28 px.
        int pixels = (int) (dp * scale + 0.5f);
        return pixels;
    }

    public static void savePreferences(Context context, Map<String, String> map) {
        // Mode 0 is MODE_PRIVATE. Every value is stored as a string, and commit writes
        // synchronously before returning.
        SharedPreferences sp = context.getSharedPreferences("fit", 0);
        SharedPreferences.Editor editor = sp.edit();
        for (String key : map.keySet()) {
            editor.putString(key, map.get(key));
        }
        editor.commit();
    }

    public static void clearPreferences(Context context) {
        SharedPreferences sp = context.getSharedPreferences("fit", 0);
        SharedPreferences.Editor editor = sp.edit();
        // Clears only the fit file; clearSharedPrefs removes every preference file of the app.
        editor.clear();
        editor.commit();
    }

    public static String getPreference(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("fit", 0);
        // Returns null when the key was never saved.
        return sp.getString(key, null);
    }

    /**
     * Counts calendar days from date1 to date2, across years: Dec 31 to Jan 1 gives 1. Time of
     * day is ignored.
     */
    public static int daysBetween(Date date1, Date date2) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date1);
        int day1 = cal.get(Calendar.DAY_OF_YEAR);
        int year1 = cal.get(Calendar.YEAR);
        cal.setTime(date2);
        int day2 = cal.get(Calendar.DAY_OF_YEAR);
        int year2 = cal.get(Calendar.YEAR);

        // Starts from the day-of-year difference, then corrects by the full length of each year
        // between the two. Lengths are added when date2 is in a later year and subtracted when it
        // is earlier. For example, day 365 of a 365-day year to day 1 of the next gives 1 - 365 +
        // 365 = 1.
        int days = day2 - day1;
        Calendar yearCal = Calendar.getInstance();
        yearCal.clear();
        // A cleared calendar with only the year set gives getActualMaximum of 365 or 366, so leap
        // years are counted at their real length.
        for (int y = Math.min(year1, year2); y < Math.max(year1, year2); y++) {
            yearCal.set(Calendar.YEAR, y);
            int len = yearCal.getActualMaximum(Calendar.DAY_OF_YEAR);
            days += year1 < year2 ? len : -len;
        }
        return days;
    }

    public static String formatYearMonth(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy / MM");
        return sdf.format(date);
    }

    public static String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy / MM / dd");
        return sdf.format(date);
    }

    public static String formatDuration(long seconds, boolean isShowSecond) {
        // Hours are not wrapped at 24: 3725 seconds gives 01:02:05, and 90000 seconds gives
        // 25:00:00 (or 25:00 without seconds).
        String hour = String.format("%02d", seconds / 3600);
        String min = String.format("%02d", (seconds % 3600) / 60);
        String sec = String.format("%02d", seconds % 60);
        if (isShowSecond)
            return hour + ":" + min + ":" + sec;
        return hour + ":" + min;
    }

    public static Dialog showDialog(View dialogContent, boolean cancelable) {
        Dialog mDialog = new Dialog(dialogContent.getContext());
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Colour 0 is fully transparent, so only the content view is visible.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        mDialog.setContentView(dialogContent);
        // Shown at once and returned so the caller can dismiss it, as the pairing callbacks do.
        mDialog.setCancelable(cancelable);
        mDialog.show();
        return mDialog;
    }

    public static PopupWindow showPopup(View popupView) {
        // Full width and content height, focusable, and shown at the bottom with no offset.
        // Touches outside dismiss it.
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);// 设置动画
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());   // 要为popupWindow设置一个背景才有效
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
        return popupWindow;
    }

    /**
     * Deletes only the direct entries of root. A non-empty subdirectory stays, because File.delete
     * fails on it.
     */
    private static void deleteFiles(File root) {
        if (null != root && root.exists() && root.isDirectory()) {
            File files[] = root.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static void clearSharedPrefs(Context context) {
        // Builds the app's private shared_prefs path from the package name, so all preference
        // files there are deleted, not only fit.
        deleteFiles(new File("/data/data/" + context.getPackageName() + "/shared_prefs"));
    }

    /**
     * Indexed by ecode - 10, so code 10 maps to the first entry and 32 to the last. The order must
     * follow the codes one by one.
     */
    public static int[] bleErrorResIds = new int[]{
            R.string.ERR_010_BLE_CMD_OK,
            R.string.ERR_011_BLE_NOT_ENABLE,
            R.string.ERR_012_BLE_CONNECT_FAIL,
            R.string.ERR_013_DEVICE_DISCONNECT,
            R.string.ERR_014_DEVICE_PAIRING_FAIL,
            R.string.ERR_015_DEVICE_PAIRING_CODE_NOT_FOUND,
            R.string.ERR_016_DEVICE_ALREADY_PAIRED,
            R.string.ERR_017_DEVICE_RELEASE_PAIR_FAIL,
            R.string.ERR_018_BLE_SETTING_FORMAT_ERROR,
            R.string.ERR_019_DEVICE_NOT_SUPPORT_JUMP_BOOTLOADER,
            R.string.ERR_020_DFU_APP_MODE_ERROR,
            R.string.ERR_021_MESSAGE_TYPE_NON_EXISTENT_OR_NOT_IMPLEMENTED,
            R.string.ERR_022_PAIRING_NEEDED,
            R.string.ERR_023_AUTHORIZATION_NEEDED,
            R.string.ERR_024_ANCS_BONDING_FAIL,
            R.string.ERR_025_START_TRANSMISSION_FAIL,
            R.string.ERR_026_GET_ACTIVITY_SUMMARY_FAIL,
            R.string.ERR_027_GET_NMEA_FAIL,
            R.string.ERR_028_DEVICE_NOT_FOUND,
            R.string.ERR_029_WRITE_COMMAND_TO_DEVICE_TIMEOUT,
            R.string.ERR_030_PAIRING_CODE_MISMATCH,
            R.string.ERR_031_DEVICE_FIRMWARE_UPDATE_FAILED,
            R.string.ERR_032_DEVICE_FIRMWARE_UPDATE_PROGRESSING
    };

    /**
     * Paired by index with httpStatusCodes to build a lookup map inside getErrorString.
     */
    public static int[] melridorResultResIds = new int[]{
            R.string.ERR_200_MelriDor_RESULT_OK,
            R.string.ERR_302_MelriDor_RESULT_REDIRECTION_FOUND,
            R.string.ERR_400_MelriDor_RESULT_BAD_REQUEST,
            R.string.ERR_401_MelriDor_RESULT_UNAUTHORIZED,
            R.string.ERR_403_MelriDor_RESULT_FORBIDDEN,
            R.string.ERR_404_MelriDor_RESULT_NOT_FOUND,
            R.string.ERR_409_MelriDor_RESULT_CONFLICT,
            R.string.ERR_500_MelriDor_RESULT_SERVER_ERROR,
            R.string.ERR_520_MelriDor_RESULT_CONNECTION_ERROR
    };

    /**
     * Must have the same length and order as melridorResultResIds.
     */
    public static int[] httpStatusCodes = new int[]{
            200, 302, 400, 401, 403, 404, 409, 500, 520};

    /**
     * Indexed by ecode - 600: code 600 is the first entry, and 620, the 21st, is the last.
     */
    public static int[] appErrorResIds = new int[]{
            R.string.ERR_600_USER_CANCEL,
            R.string.ERR_601_DEVICE_NETWORK_NOT_ENABLE,
            R.string.ERR_602_DEVICE_NETWORK_SUPPORT_ONLY_WIFI,
            R.string.ERR_603_EMAIL_NOT_VALID,
            R.string.ERR_604_PASSWORD_NOT_ENOUGH,
            R.string.ERR_605_REGISTER_ACCOUNT_ALREADY_EXIST,
            R.string.ERR_606_LOGIN_ACCOUNT_OR_PASSWORD_ERROR,
            R.string.ERR_607_THIRD_PARTY_TYPE_ERROR,
            R.string.ERR_608_COMPONENT_INITIAL_ERROR,
            R.string.ERR_609_PARSER_DATA_ERROR,
            R.string.ERR_610_GET_EXCEPTION,
            R.string.ERR_611_WECHAT_APP_DO_NOT_EXIST,
            R.string.ERR_612_SOURCE_TYPE_ERROR,
            R.string.ERR_613_PASSWORD_NOT_THE_SAME,
            R.string.ERR_614_DEVICE_API_NOT_SUPPORT,
            R.string.ERR_615_API_PARAMETER_ERROR,
            R.string.ERR_616_DATABASE_NO_AFFECT,
            R.string.ERR_617_SHARE_TO_QQ_NOT_SUPPORT_IMAGE_OBJECT,
            R.string.ERR_618_CANNOT_REGISTER_RECEIVED,
            R.string.ERR_619_WRITE_DATABASE_FAILED,
            R.string.ERR_620_SYNC_IS_ALREADY_START
    };

    private static String getErrorString(int ecode) {
        int stringId = 0;
        // Code 11 also asks the user to turn Bluetooth on, but only when an adapter exists and is
        // off. The new-task flag lets the start work from a context that is not an activity.
        if (ecode == 11) {//BLE 未開啟
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        if (ecode < 200) {
            stringId = bleErrorResIds[ecode - 10];
        } else if (ecode < 600) {
            // The map is rebuilt on every call from the two parallel arrays.
            Map<Integer, Integer> melridorErrors = new HashMap<>();
            for (int i = 0; i < melridorResultResIds.length; i++)
                melridorErrors.put(httpStatusCodes[i], melridorResultResIds[i]);
            try {
                // A code in 200 to 599 without an entry makes get return null, and unboxing it
                // throws. The catch marks the code as unknown, so 418 yields "418_".
                stringId = melridorErrors.get(ecode);
            } catch (NullPointerException e) {
                stringId = -1;
            }
        } else if (ecode <= 620) {
            stringId = appErrorResIds[ecode - 600];
        }

        // Codes above 620 keep stringId 0 and yield an empty string.
        if (stringId == 0)
            return "";
        return stringId == -1 ? String.valueOf(ecode) + "_" : context.getString(stringId);
    }

    public static void showErrorToast(int ecode, String emessage) {
        // For example, code 28 with message timeout shows the ERR_028 string, a newline, then
        // 28:timeout.
        Toast.makeText(context, getErrorMessage(ecode, emessage), Toast.LENGTH_LONG).show();
    }

    public static void showErrorToastWithCode(int ecode, boolean showCode) {
        // The code is appended in parentheses only when showCode is true; no detail text is added.
        Toast.makeText(context, getErrorString(ecode) + (showCode ? "(" + ecode + ")" : ""), Toast.LENGTH_LONG).show();
    }

    public static String getErrorMessage(int ecode, String emessage) {
        // A null emessage becomes empty, so the second line ends with the code and a colon.
        return getErrorString(ecode) + "\n" + ecode + ":" + (emessage == null ? "" : emessage);
    }
}
