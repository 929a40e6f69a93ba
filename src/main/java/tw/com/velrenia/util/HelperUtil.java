/*
 * Static helpers: logging switched by one flag, converting map coordinates between dotted strings
 * and fixed-width integers, formatting distances, building dialogs, reading a package's version
 * and appending to a file log. The coordinate helpers are a pair: iPOIPointToEnginePointString
 * drops the dot and pads or trims x to 9 digits and y to 8, and EnginePointToString puts the dot
 * back after 3 digits of x and 2 of y. Failures in either give zeros, not exceptions.
 */
package tw.com.velrenia.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import tw.com.velrenia.io.FileIO_Common_Variable;

public class HelperUtil
{
	/**
	 * While false, the five LogX methods discard their messages; the coordinate converters call
	 * Log.d directly and ignore this flag.
	 */
	public static boolean _isEnableLogging = false;
	private HelperUtil() {}

    /**
     * Logs groups 1 through groupCount, skipping group 0; the matcher must already hold a
     * successful match or group throws.
     */
    public void debugDumpMatches(Matcher matcher)
    {
        for (int i = 1, n = matcher.groupCount(); i <= n; ++i)
            LogD("HelperUtil::debugDumpMatches", "group #"+i+" = " + matcher.group(i));
    }
	
    /**
     * Character.isDigit also accepts digits of non-Latin scripts, so the count is not limited to
     * ASCII 0 to 9.
     */
    public static int countDigits(CharSequence cs)
    {
        assert cs != null;
    	int count = 0;
        for (int i = 0; i < cs.length(); ++i)
            if (Character.isDigit(cs.charAt(i))) 
            	++count;
        return count;
    }
    
    public static final void LogE(String tag, String msg)
    {
        if( _isEnableLogging )
            Log.e(tag, msg);
    }
    
    public static final void LogW(String tag, String msg)
    {
        if( _isEnableLogging )
            Log.w(tag, msg);
    }

    public static final void LogD(String tag, String msg)
    {
        if( _isEnableLogging )
            Log.d(tag, msg);
    }
    
    public static final void LogI(String tag, String msg)
    {
        if( _isEnableLogging )
            Log.i(tag, msg);
    }
    
    public static final void LogV(String tag, String msg)
    {
        if( _isEnableLogging )
            Log.v(tag, msg);
    }    
    
    /**
     * Returns {versionCode, versionName} as strings for the package whose name equals pkg ignoring
     * case, or {"", ""} when none matches.
     */
    public static String[] getInstalledApps(String pkg, Context context)
    {
    	String[] retArr = new String[]{"", ""};
        final List<PackageInfo> packages = context.getPackageManager()
                .getInstalledPackages(0);
        
        for (int i = 0; i < packages.size(); i++)
        {
            final PackageInfo packageInfo = packages.get(i);
            if(packageInfo.packageName.equalsIgnoreCase(pkg))
            {
            	retArr[0] = String.valueOf(packageInfo.versionCode);
            	retArr[1] = String.valueOf(packageInfo.versionName);
            }
        }
        return retArr;
    }
	
	public static int convertDpToPixel(float dp, Context context)
    {
		   Resources resources = context.getResources();
		   DisplayMetrics metrics = resources.getDisplayMetrics();
		   // Scales dp by densityDpi over 160 and truncates, e.g. 10 dp at 480 dpi gives 3.0 * 10
		   // = 30 pixels.
		   return (int)((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT * dp);
	}
	
	public static String[] EnginePointToString(int inX, int inY)
	{
		return EnginePointToString(new Point(inX, inY));
	}
	
	public static String[] EnginePointToString(Point pt)
	{
		String[] ptArr = new String[2];
		try
		{
			if ((pt.x == 0) || (pt.y == 0)) {
				ptArr[0] = "0";
				ptArr[1] = "0";
				return ptArr;
			}
			String tmp = Integer.toString(pt.x);
			// Example: (121500000, 25040000) gives "121.500000" and "25.040000"; too few digits
			// makes substring throw, and the catch returns "0" for both.
			ptArr[0] = (tmp.substring(0, 3) + "." + tmp.substring(3, tmp.length()));

			tmp = Integer.toString(pt.y);
			ptArr[1] = (tmp.substring(0, 2) + "." + tmp.substring(2, tmp.length()));
		}
		catch (Exception ex)
		{
			Log.d("HelperUtil", ex.toString());
			ptArr[0] = "0";
			ptArr[1] = "0";
		}
		return ptArr;
	}
	
	public static String AddZero(String num, int count)
	{
		// Pads with '0' or cuts from the right until the length equals count, e.g. ("1215", 9)
		// gives "121500000".
		while (num.length() != count)
		{
			if (num.length() < count)
				num = (num + "0");
			else {
				num = num.substring(0, num.length() - 1);
			}
		}
		return num;
	}
	
    public static int[] iPOIPointToEnginePointString(String x, String y)
	{
		int[] ptArr = new int[2];
		try
		{
			// Empty strings return {0, 0} here; a null argument or text Integer.parseInt rejects
			// reaches the catch with the same result.
			if ((x.length() <= 0) || (y.length() <= 0)) {
				ptArr[0] = 0;
				ptArr[1] = 0;
				return ptArr;
			}

			// Example: x "121.5" becomes "1215", then 121500000; y "25.04" becomes "2504", then
			// 25040000.
			ptArr[0] = Integer.parseInt(AddZero(RemoveDot(x), 9));
			ptArr[1] = Integer.parseInt(AddZero(RemoveDot(y), 8));
		}
		catch (Exception ex)
		{
			Log.d("HelperUtil", ex.toString());
			ptArr[0] = 0;
			ptArr[1] = 0;
		}
		return ptArr;
	}
    
    public static String RemoveDot(String src)
	{
		// Every 'Z' is removed after the dots are marked, so a 'Z' already in src is dropped too.
		byte[] bytes = src.getBytes();
		
		for (int i = 0; i < bytes.length; i++)
		{
			if (bytes[i] == '.') {
				bytes[i] = 'Z';
			}
		}
		String rtnString = new String(bytes).replaceAll("Z", "");
		return rtnString;
	}
    
    public static String GetDistanceString(int distance)
	{
		// Only values above 1000 switch to kilometres: 1000 gives "1000m", 1500 gives "1.5km"; the
		// decimal separator follows the default locale.
		return distance > 1000 ? String.format("%.1fkm", new Object[] { Double.valueOf(distance / 1000.0)})
								: String.format("%dm", new Object[] { Integer.valueOf(distance)});
	}

    /**
     * Returns the dialog unshown. A button appears only when its listener is non-null; without a
     * cancel listener the back key cannot dismiss it.
     */
    public static AlertDialog ShowCustomizeDialog(Context context, String title, String message, String positive, String negative, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, DialogInterface.OnCancelListener cancel)
	{
		AlertDialog.Builder permBuilder = new AlertDialog.Builder(context);
		if (title != null) {
			permBuilder.setTitle(title);
		}
		if (message != null) {
			permBuilder.setMessage(message);
		}
		if (cancel != null) {
			permBuilder.setOnCancelListener(cancel);
			permBuilder.setCancelable(true);
		}
		else {
			permBuilder.setCancelable(false);
		}
		if (positiveListener != null) {
			permBuilder.setPositiveButton(positive, positiveListener);
		}
		if (negativeListener != null) {
			permBuilder.setNegativeButton(negative, negativeListener);
		}

		return permBuilder.create();
	}

    /**
     * Writes to path/log/mylog only while a file named logme exists in path; the stamp leaves
     * month and day unpadded, and IOExceptions are printed and swallowed.
     */
    public static void AddLog(String path, String content)
	{
		try
		{
			File tmp = new File(path + FileIO_Common_Variable.fileSeparator + "logme");
			boolean enableLog = false;
			if (tmp.exists()) {
				enableLog = true;
			}
			if (enableLog) {
				File dir = new File(path + FileIO_Common_Variable.fileSeparator + "log");
				if (!dir.exists()) {
					new File(path + FileIO_Common_Variable.fileSeparator + "log").mkdir();
				}
				File file = new File(path + FileIO_Common_Variable.fileSeparator + "log", "mylog");

				synchronized (file) {
					BufferedWriter myOutWriter = new BufferedWriter(new FileWriter(file, true));
					Date date = new Date();
					myOutWriter.write(String.format("%s/%s/%s %02d:%02d:%02d", new Object[] { Integer.valueOf(date.getYear() + 1900), Integer.valueOf(date.getMonth() + 1), Integer.valueOf(date.getDate()), Integer.valueOf(date.getHours()), Integer.valueOf(date.getMinutes()), Integer.valueOf(date.getSeconds()) }) + " -> " + content + "\n");

					myOutWriter.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}       
}
