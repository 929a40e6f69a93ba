/*
 * Lists locally saved activity-tracker GPX files so the user can upload them together, then
 * deletes them from storage. onCreate scans a folder and parses each matching file's extensions
 * block with a SAX handler into a row map. A list adapter formats each row's type, duration,
 * distance and calories. onUploadClicked sends every listed path to CloudSyncer: its data callback
 * deletes the files and reports the count, and its error callback shows a failure dialog.
 * activityItems is the state shared by loading, display and upload, and the loading indicator
 * stays up until the scan or one of those callbacks hides it.
 */
package com.melridor.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.ble.callback.SyncCallbacks;
import com.melridor.sync.CloudSyncer;
import com.melridor.sync.HealthDataRepository;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.UserProfile;
import com.melridor.run.general.R;
import com.melridor.ui.util.Loading;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import tw.com.velrenia.io.GetFolder;

public class ActivityTrackerUploadGPXActivity extends Activity{

    /**
     * One map per parsed file, with keys Type (an Integer), Duration, Distance and Calories (raw
     * strings from the file) and FilePath. The adapter, the upload and the delete loop all walk
     * this list, so they see the same rows in the same order.
     */
    private ArrayList<HashMap<String, Object>> activityItems;
    private TrackerAdapter trackerAdapter;

    /**
     * Read once in onCreate; its system unit string decides between kilometres and miles for every
     * row.
     */
    private UserProfile userProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userProfile = new HealthDataRepository().getUserProfile(this);

        // Keeps the display awake for as long as this activity is visible, including while a scan
        // or upload is pending.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_activity_tracker_upload_gpx);

        activityItems = new ArrayList<HashMap<String, Object>>();
        trackerAdapter = new TrackerAdapter(this);

        ListView listView = (ListView) findViewById(R.id.lv_activitytrackeuploadgpx);
        listView.setAdapter(trackerAdapter);

        // Shown before the scan and hidden by loadActivities once the rows reach the adapter.
        Loading.show(this, false);
        this.loadActivities();
    }

    public void onUploadClicked(View v) {
        Loading.show(this, false);

        // Paths are taken in list order; with no rows the array is empty and is still passed on.
        String[] paths = new String[activityItems.size()];

        for(int i = 0; i< activityItems.size(); i++) {
            paths[i] = activityItems.get(i).get("FilePath").toString();
        }

        CloudSyncer mSyncer = new CloudSyncer();
        // Only onData and onError act, and each hides the loading indicator, so if neither is
        // called the indicator stays on screen.
        mSyncer.importTracks(this, paths, new SyncCallbacks.SyncProgressCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onData(int type, JSONArray data) {
                showUploadSuccess();
            }

            @Override
            public void onError(int type, String message) {
                showUploadFailure();
            }

            @Override
            public void onCount(int type, int count) {
            }

            @Override
            public void onFinish() {
            }
        });
    }

    public void onBackClicked(View v) {
        finish();
    }

    public void onLaterClicked(View v) {
        onBackClicked(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back calls onBackClicked and still passes the key to super, which handles it as usual.
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackClicked(null);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showUploadFailure() {
        Loading.hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(this.getString(R.string.String_Upload_Failed));
        builder.setPositiveButton(this.getString(R.string.String_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Skipped when the activity is already finishing, since a dialog cannot be shown on a
        // window that is going away.
        if(!ActivityTrackerUploadGPXActivity.this.isFinishing()) {
            builder.show();
        }
    }

    private void showUploadSuccess() {
        Loading.hide();

        // start to delete in sdcard
        for(int i=0;i<activityItems.size();i++) {
            // Every listed file is deleted as soon as data arrives, before the dialog is shown;
            // files already gone are skipped.
            File fd = new File(activityItems.get(i).get("FilePath").toString());
            if(fd.exists() == true) {
                fd.delete();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        // The count is the full row count, because activityItems is not cleared after the upload.
        builder.setMessage(String.format(getString(R.string.String_Upload_Activities_Success), activityItems.size()));
        builder.setPositiveButton(this.getString(R.string.String_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK leaves through the same path as the back button.
                ActivityTrackerUploadGPXActivity.this.onBackClicked(null);
            }
        });
        if(!ActivityTrackerUploadGPXActivity.this.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Builds the rows in a local list first and swaps them into activityItems in one step, so the
     * adapter never sees a half-built list.
     */
    private void loadActivities() {
        final ArrayList<HashMap<String, Object>> activityList = new ArrayList<HashMap<String, Object>>();
        activityList.clear();

        String layoutfolder = GetFolder.getFullPath("ActivityTrackerActivity", null, this);
        // A null or empty folder path gives no rows, but the UI update below still runs, so
        // Loading is hidden either way.
        if(layoutfolder != null && layoutfolder.length() != 0) {
            File fd = new File(layoutfolder);

            String fileName;
            File[] fileNames = fd.listFiles();

            // get data from gpx file
            if(fileNames != null) {
                // Walks the listing from its last entry to its first, which sets the row order;
                // only names containing ActivityTracker_ are parsed.
                for (int i = fileNames.length - 1; i >= 0; i--) {
                    fileName = fileNames[i].getName();

                    if (fileName.contains("ActivityTracker_")) {
                        HashMap<String, Object> item = null;

                        // Any parse or number failure, for example a non-numeric typeID, drops
                        // just that file, and the scan goes on with the next one.
                        try {
                            SAXParserFactory spf = SAXParserFactory.newInstance();
                            SAXParser sp = spf.newSAXParser();

                            XMLReader xr = sp.getXMLReader();

                            ActivityXmlHandler xmlHandler = new ActivityXmlHandler();
                            xr.setContentHandler(xmlHandler);
                            xr.parse(new InputSource(new FileInputStream(fileNames[i].getPath())));

                            ActivityData activityData = xmlHandler.getActivityData();
                            // Null when the file has no extensions element, and such a file gives
                            // no row.
                            if (activityData != null) {
                                item = new HashMap<String, Object>();
                                item.put("Type", activityData.type);
                                item.put("Duration", activityData.duration);
                                item.put("Distance", activityData.distance);
                                item.put("Calories", activityData.calories);
                                item.put("FilePath", fileNames[i].getPath());

                                activityList.add(item);
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }

        //将所有的File转为ListView需要的数据并在ui线程中使用
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Called from onCreate, this is already on the UI thread, so it runs at once. It
                // replaces the old rows, refreshes the list and hides the loading indicator.
                activityItems.clear();
                for(HashMap<String, Object> item: activityList) {
                    activityItems.add(item);
                }
                trackerAdapter.notifyDataSetChanged();
                Loading.hide();
            }
        });
    }

    /**
     * Maps the file's typeID to a label; codes not listed, such as 3, 4 or 10, keep the literal
     * fallback text. getActivityIcon uses the same codes.
     */
    private String getActivityTypeName(int type) {
        String result = "New Activity";

        switch (type) {
            case 1:
                result =  getString(R.string.String_Activity_Type_Running);
                break;
            case 2:
                result =  getString(R.string.String_Activity_Type_Cycling);
                break;
            case 5:
                result =  getString(R.string.String_Activity_Type_Marathlon);
                break;
            case 6:
                result =  getString(R.string.String_Activity_Type_Half_Marathlon);
                break;
            case 7:
                result =  getString(R.string.String_Activity_Type_Hiking);
                break;
            case 8:
                result =  getString(R.string.String_Activity_Type_Walking);
                break;
            case 9:
                result =  getString(R.string.String_Activity_Type_Indoor_Running);
                break;
            case 11:
                result =  getString(R.string.String_Activity_Type_Indoor_Cycling);
                break;
        }

        return result;
    }

    /**
     * Child views of one row, stored as the row's tag so a recycled row skips findViewById.
     */
    private class ViewHolder {

        ImageView typeIcon;
        TextView typeText;

        TextView durationText;
        TextView distanceText;
        TextView distanceUnitText;
        TextView caloriesText;
    }

    /**
     * Reads activityItems directly, so notifyDataSetChanged must follow any change to that list.
     */
    private class TrackerAdapter extends BaseAdapter {

        private final Context mContext;
        private final LayoutInflater inflater;

        public TrackerAdapter(Context context) {
            this.mContext = context;
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return activityItems.size();
        }

        @Override
        public Object getItem(int position) {
            return activityItems.get(position);
        }

        @Override
        public long getItemId(int rowId) {
            return rowId;
        }

        /**
         * Type is always set because ActivityData.type is an int, while the other columns fall
         * back to -- when missing.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // A throwaway ListView is passed as the parent so the row's layout params resolve,
                // and attachToRoot is false so the row is returned unattached.
                convertView = inflater.inflate(R.layout.listview_activity_tracker, new ListView(mContext), false);
                holder = createViewHolder(convertView);

            } else {
                holder = (ViewHolder) convertView.getTag();
                // A recycled view without a ViewHolder tag is not reused; a fresh row is inflated
                // instead.
                if (holder == null) {
                    convertView = inflater.inflate(R.layout.listview_activity_tracker, new ListView(mContext), false);
                    holder = createViewHolder(convertView);
                }
            }

            HashMap<String, Object> item = activityItems.get(position);

            if(item.get("Type") != null) {
                holder.typeIcon.setImageResource(getActivityIcon((Integer)item.get("Type")));
                holder.typeText.setText(getActivityTypeName((Integer)item.get("Type")));
            }

            if(item.get("Duration") != null) {
                // Duration must be a whole-number string of seconds; 125 shows as 2:05, with no
                // padding on the leading field.
                holder.durationText.setText(formatTime(Integer.valueOf(item.get("Duration").toString()), false));
            } else {
                holder.durationText.setText("--");
            }

            if(item.get("Distance") != null) {

                float result = Float.valueOf(item.get("Distance").toString());
                // Distance is stored in metres. Unit code 0 is passed for "metric" and 1 for anything
                // else.
                result = MelridorUtils.convertMetersToUnit(result, userProfile.getSystemUnit().equalsIgnoreCase("metric") ?  0 : 1);
                // Two decimals in the default locale, so some locales show a comma as the
                // separator.
                holder.distanceText.setText(String.format(Locale.getDefault(),"%.2f", result));

            } else {
                holder.distanceText.setText("--");
            }
            // Uses the same metric check as the conversion, and is set even when distance is
            // missing.
            holder.distanceUnitText.setText(userProfile.getSystemUnit().equalsIgnoreCase("metric") ? R.string.unit_km : R.string.unit_mi);

            if(item.get("Calories") != null) {
                // Shows only the part before the first dot, so 123.7 shows 123, truncated rather
                // than rounded.
                holder.caloriesText.setText(item.get("Calories").toString().split("\\.")[0]);
            } else {
                holder.caloriesText.setText("--");
            }

            return convertView;

        }

        /**
         * Seconds become s, m:ss or h:mm:ss. isAddZero pads a one-digit leading field, which the
         * recursive calls use for the lower fields.
         */
        private String formatTime(int second, boolean isAddZero) {

            String result = "";

            if(second < 60) {
                result = String.valueOf(second);
                if(isAddZero == true) {
                    if(result.length() == 1) {
                        result = "0" + result;
                    }
                }

            } else if(second < 60* 60) {
                result = String.valueOf(second / 60);
                if(isAddZero == true) {
                    if(result.length() == 1) {
                        result = "0" + result;
                    }
                }
                result += ":" + formatTime(second % 60, true);

            } else {
                result += String.valueOf(second / (60 * 60)) + ":";
                // A remainder under 60 would format as bare seconds, so 00: is added for the
                // minutes: 3605 gives 1:00:05, while 3725 gives 1:02:05 through the branch below.
                if(second % (60 * 60) < 60) {
                    result += "00:";
                    result += formatTime(second % (60 * 60), true);
                } else {
                    result += formatTime(second % (60 * 60), true);
                }
            }

            return result;
        }

        /**
         * Starts with the running icon, which also covers type 1 and any unlisted code.
         */
        private int getActivityIcon(int type) {
            int resID = R.drawable.btn_run;

            switch (type) {
                case 1:
                    break;
                case 2:
                    resID = R.drawable.btn_bike;
                    break;
                case 5:
                    resID = R.drawable.btn_42;
                    break;
                case 6:
                    resID = R.drawable.btn_21;
                    break;
                case 7:
                    resID = R.drawable.btn_mountaineer;
                    break;
                case 8:
                    resID = R.drawable.btn_walk;
                    break;
                case 9:
                    resID = R.drawable.btn_indoor_run;
                    break;
                case 11:
                    resID = R.drawable.btn_indoor_bike;
                    break;
            }

            return resID;
        }
    }

    /**
     * Looks up the row's child views once and tags the row with them, which getView relies on when
     * it recycles a row.
     */
    private ViewHolder createViewHolder(View convertView) {

        ViewHolder holder = new ViewHolder();
        holder.typeIcon = (ImageView) convertView.findViewById(R.id.img_activitytrackerupload_activitytype);
        holder.typeText = (TextView) convertView.findViewById(R.id.tv_activitytrackerupload_activitytype);

        holder.durationText = (TextView) convertView.findViewById(R.id.tv_activitytrackerupload_totaltime);
        holder.distanceText = (TextView) convertView.findViewById(R.id.tv_activitytrackerupload_disatnce);
        holder.distanceUnitText = (TextView) convertView.findViewById(R.id.tv_activitytrackerupload_disatnce_unit);
        holder.caloriesText = (TextView) convertView.findViewById(R.id.tv_activitytrackerupload_calories);

        convertView.setTag(holder);

        return holder;
    }

    /**
     * Fills one ActivityData from the elements inside an extensions block; other elements are
     * ignored.
     */
    private class ActivityXmlHandler extends DefaultHandler {

        /**
         * Holds only the text from the most recent characters call, so each end tag reads the text
         * delivered just before it.
         */
        private String textBuffer = "";

        private ActivityData activityData;

        public ActivityData getActivityData() {
            return activityData;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Each extensions start tag begins a new ActivityData, so if a file has several, only
            // the last one is kept.
            if (localName.equals("extensions")) {

                activityData = new ActivityData();

            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // These tags need an extensions element opened earlier; before that, activityData is
            // null, the exception ends parsing, and loadActivities skips the file.
            if (localName.equals("typeID")) {

                activityData.type = Integer.valueOf(textBuffer);

            } else if (localName.equals("duration")) {

                activityData.duration = textBuffer;

            } else if (localName.equals("distance")) {
                if(textBuffer != null) {
                    activityData.distance = textBuffer;
                }

            } else if (localName.equals("calories")) {
                activityData.calories = textBuffer;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Replaces rather than appends, so text split across several calls keeps only its last
            // chunk.
            textBuffer = new String(ch, start, length);
        }
    }

    /**
     * type is 0 when no typeID tag appears, which gives the fallback label and the running icon;
     * the string fields stay null and show as --.
     */
    private class ActivityData {

        public int type;
        public String duration;
        public String distance;
        public String calories;

        public ActivityData() {

        }
    }
}
