/*
 * Shows one recorded workout, chosen by the integer "activityId" intent extra. The record is
 * fetched from the local database first and then once more from the cloud. Each result reaches the
 * ModelCallback, which picks a SportKind from the record's type id and calls showActivity.
 * showActivity draws either a live Google map track or a static map image, sets counts and section
 * visibility, and refills three parallel lists (icons, labels, values) that
 * SportSummaryPagerAdapter pages three at a time. For a triathlon, tab clicks choose tab 0 (the
 * whole activity) or laps 1 to 5, which sets sportType, lapKey and lapSubType before the redraw;
 * the share button saves the content layout to a cached PNG and opens the share screen.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.config.EndpointConfig;
import com.melridor.ble.callback.DataCallbacks.ModelCallback;
import com.melridor.sync.HealthDataRepository;
import com.melridor.sync.HealthDataRepository.DataSource;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.data.GpsPoint;
import com.melridor.customizeclass.data.SwimStats;
import com.melridor.health.Activity2;
import com.melridor.run.general.R;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.Loading;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class SportDetailActivity extends BaseTitleActivity {

    /**
     * Decides which tile set modifyData builds and which sections show. It is set from the
     * record's type id in the callback and from the chosen lap in selectLap.
     */
    private enum SportKind {
        TriathlonAll,
        TriathlonChangingZone,
        TriathlonOthers,
        SwimmingWithStroke,
        Driving,
        Others
    }

    /**
     * Is "0" for the whole activity, otherwise "Lap" plus the zero-based lap index, so tab 3 gives
     * "Lap2". drawTrack and the static map choice read it, and the pace and chart screens receive
     * it.
     */
    private String lapKey = "0";
    /**
     * The chosen lap's subtype code, or "0" for the whole activity. It keeps its previous value
     * when the chosen lap is not in the record's lap list.
     */
    private String lapSubType = "0";
    /**
     * Entry i of the label, icon and value lists together describes one summary tile. All three
     * are cleared and appended in step so their indexes stay aligned for the adapter.
     */
    private List<String> labelList = new ArrayList<String>();
    private List<Integer> iconList = new ArrayList<Integer>();
    private List<String> valueList = new ArrayList<String>();
    /**
     * Reads the three lists directly, so setting it on the pager again after modifyData is what
     * refreshes the pages.
     */
    private SportSummaryPagerAdapter adapter;
    private ViewPager viewPager;
    /**
     * True when the member profile's unit system equals "metric", ignoring case. It selects unit
     * formatting and which stability score is shown.
     */
    private boolean metric = true;
    private SportKind sportType = SportKind.Others;
    private int activityId;

    private TextView dateView;
    private TextView commentView;
    private TextView photoView;
    private LinearLayout contentLayout;

    /**
     * Starts at Database; the first showActivity switches it to Cloud and fetches again, so each
     * onCreate leads to at most two fetches.
     */
    private DataSource dataSource = DataSource.Database;
    private HealthDataRepository loader;

    private MapFragment mapFragment;
    private GoogleMap googleMap = null;
    private ImageView mapImage;
    /**
     * Every GPS point of the drawn track, flattened across segments; the camera listener fits the
     * map bounds to these points.
     */
    private ArrayList<LatLng> trackPoints = new ArrayList<LatLng>();
    /**
     * Set once the camera has been fitted to the track bounds and never reset, so later camera
     * changes are not refitted.
     */
    boolean cameraFitted = false;
    /**
     * Identifies the share screen's result in onActivityResult.
     */
    private final int shareRequestCode = 152;
    /**
     * Once true, later shares skip the map snapshot and save the layout directly.
     */
    private boolean snapshotTaken = false;


    /**
     * The last record delivered to the callback. Tab handlers, the share button and the visibility
     * checks all read it, so they rely on a record having loaded.
     */
    private Activity2 currentRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport_detail);
        // Read once here; changing units elsewhere takes effect only when this screen is created
        // again.
        metric = MelridorUtils.getDatabase(this).getMemberProfile().getSystemUnit().equalsIgnoreCase("metric");

        // Falls back to 0 when the extra is absent.
        activityId = getIntent().getIntExtra("activityId", 0);
        initViews();

        mapImage = (ImageView) findViewById(R.id.map);
        mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.frag_map));
        dateView = (TextView)findViewById(R.id.date);
        commentView = (TextView)findViewById(R.id.pinglun);
        photoView = (TextView)findViewById(R.id.photo);
        contentLayout = (LinearLayout)findViewById(R.id.ll_sport_detail_all_content);

        // Share button placed in the title bar through addViewRight.
        ImageView img = new ImageView(this);
        img.setImageResource(R.drawable.health_btn_share);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading indicator shown here is hidden in onActivityResult when the share
                // screen returns.
                Loading.show(SportDetailActivity.this,false);
                // A snapshot is taken only when the live map is in use and none has been taken
                // yet. The Play Services and type 9/11 test matches the one showActivity uses to
                // choose the live map.
                if (!snapshotTaken && googleMap != null &&
                    isPlayServicesAvailable() &&
                    currentRecord.getTypeId() != 9 && currentRecord.getTypeId() != 11) {

                    // Runs asynchronously once the map has rendered. It swaps the map fragment for
                    // the bitmap in mapImage so the saved layout shows the map as a plain image.
                    GoogleMap.SnapshotReadyCallback snapshotReadyCallback = new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap snapshot) {
                            snapshotTaken = true;
                            mapFragment.getView().setVisibility(View.INVISIBLE);
                            mapImage.setVisibility(View.VISIBLE);
                            mapImage.setImageBitmap(snapshot);

                            // Saving and starting the share screen happen inside the callback
                            // because the snapshot arrives only after snapshot() returns.
                            AppUtils.saveViewToFile(contentLayout, new File(getExternalCacheDir(),"share.png"));
                            // The share screen receives the date text shown on this screen as its
                            // "Date" extra.
                            startActivityForResult(new Intent(SportDetailActivity.this, ShareActivity.class).putExtra("Date",dateView.getText().toString()), shareRequestCode);
                        }
                    };
                    googleMap.snapshot(snapshotReadyCallback);

                } else {
                    // No snapshot is needed here: the static map image, or an earlier snapshot, is
                    // already visible in the layout.
                    AppUtils.saveViewToFile(contentLayout,new File(getExternalCacheDir(),"share.png"));
                    startActivityForResult(new Intent(SportDetailActivity.this, ShareActivity.class).putExtra("Date",dateView.getText().toString()), shareRequestCode);
                }
            }
        });
        addViewRight(img);

        dataSource = DataSource.Database;
        loader = new HealthDataRepository();
        Loading.show(this,true);
        loadActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to the share screen. It hides the indicator shown by the share click, then
        // calls onResume directly.
        if(requestCode == shareRequestCode) {
            Loading.hide();
            onResume();
        }
    }

    /**
     * Receives both the database and the cloud results; on error it hides the indicator and shows
     * an error toast for the code and message.
     */
    private ModelCallback listener = new ModelCallback() {
        @Override
        public void onError(final int errorCode, final String message) {
            Loading.hide();
            AppUtils.showErrorToast(errorCode,message);
        }
        @Override
        public void onModel(final Activity2 record) {
            // All view work is posted to the UI thread because the handler updates views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentRecord = record;
                    int tabVisibility = View.VISIBLE;
                    // Type 3 (swimming) becomes SwimmingWithStroke only when a stroke other than
                    // -1 is recorded, otherwise Others. Type 32 becomes Driving and type 4 becomes
                    // TriathlonAll. Only the triathlon keeps the tab bar visible.
                    switch (record.getTypeId()) {
                        case 3: { // swimming
                            sportType = record.getStats().getSwimStats().getSwimStroke() != -1 ? SportKind.SwimmingWithStroke : SportKind.Others;
                            tabVisibility = View.GONE;
                            break;
                        }
                        case 32: { // driving
                            sportType = SportKind.Driving;
                            tabVisibility = View.GONE;
                            break;
                        }
                        case 4: { // triathlon
                            sportType = SportKind.TriathlonAll;
                            // Because each delivered triathlon record resets to this state, the
                            // cloud result returns the screen to the whole-activity tab.
                            highlightTriathlonTab(0);
                            break;
                        }
                        default:
                            sportType = SportKind.Others;
                            tabVisibility = View.GONE;
                            break;
                    }
                    // Tab labels show durations: the "all" tab shows the whole duration and tab n
                    // shows lap n-1's duration, parsed from a string, or "00:00". For example, a
                    // record with three laps shows "00:00" on the second zone and the run tab.
                    if(tabVisibility==View.VISIBLE) {
                        ((TextView)findViewById(R.id.tv_triathlon_all)).setText(MelridorUtils.formatDuration(currentRecord.getStats().getDuration()));
                        ((TextView)findViewById(R.id.tv_triathlon_swim)).setText(currentRecord.getLapStats().size()>=1?MelridorUtils.formatDuration(Integer.valueOf(currentRecord.getLapStats().get(0).getDuration())):"00:00");
                        ((TextView)findViewById(R.id.tv_triathlon_zone1)).setText(currentRecord.getLapStats().size()>=2?MelridorUtils.formatDuration(Integer.valueOf(currentRecord.getLapStats().get(1).getDuration())):"00:00");
                        ((TextView)findViewById(R.id.tv_triathlon_bike)).setText(currentRecord.getLapStats().size()>=3?MelridorUtils.formatDuration(Integer.valueOf(currentRecord.getLapStats().get(2).getDuration())):"00:00");
                        ((TextView)findViewById(R.id.tv_triathlon_zone2)).setText(currentRecord.getLapStats().size()>=4?MelridorUtils.formatDuration(Integer.valueOf(currentRecord.getLapStats().get(3).getDuration())):"00:00");
                        ((TextView)findViewById(R.id.tv_triathlon_run)).setText(currentRecord.getLapStats().size()>=5?MelridorUtils.formatDuration(Integer.valueOf(currentRecord.getLapStats().get(4).getDuration())):"00:00");
                    }
                    // Hidden for every type except triathlon.
                    findViewById(R.id.ll_triathlon_select).setVisibility(tabVisibility);

                    // Each delivered record is drawn for the whole activity, tab 0.
                    showActivity(currentRecord,0);
                    Loading.hide();
                }
            });
        }
    };

    /**
     * Hidden for type ids 3, 9, 10, 11 and 32. For a triathlon it shows only while the whole
     * activity is selected; every other type shows it.
     */
    private boolean isAnalysisVisible() {
        boolean visible;
        switch (currentRecord.getTypeId()) {
            case 3:  // swimming
            case 9:
            case 10:
            case 11:
            case 32:  // driving
                visible = false;
                break;
            case 4: // triathlon
                visible = sportType == SportKind.TriathlonAll;
                break;
            default:
                visible = true;
                break;
        }
        return visible;
    }

    /**
     * The split section is hidden only for triathlons.
     */
    private boolean isSplitVisible() {
        return currentRecord.getTypeId() != 4; // triathlon
    }

    /**
     * Pace and chart sections are hidden only while a changing-zone lap is selected.
     */
    private boolean isPaceVisible() {
        return !isChangingZone();
    }

    private boolean isChartVisible() {
        return !isChangingZone();
    }

    private boolean isChangingZone() {
        return  sportType == SportKind.TriathlonChangingZone;
    }

    /**
     * Uses the current dataSource; the result arrives in listener.
     */
    private void loadActivity() {
        loader.fetchActivity(this,dataSource,activityId,listener);
    }

    /**
     * Handles the "all" tab. It sets sportType itself instead of calling selectLap, because
     * whole-activity tiles depend on no lap.
     */
    public void onTriathlonAllClicked(View view) {
        sportType = SportKind.TriathlonAll;
        highlightTriathlonTab(0);
        showActivity(currentRecord,0);
    }

    /**
     * The five lap handlers pass tabs 1 to 5, in the slot order swim, first zone, bike, second
     * zone, run. selectLap then chooses sportType from the lap's subtype.
     */
    public void onTriathlonLap1ClickedAllClicked(View view) {
        highlightTriathlonTab(1);
        selectLap(1);
    }

    public void onTriathlonLap2ClickedAllClicked(View view) {
        highlightTriathlonTab(2);
        selectLap(2);
    }

    public void onTriathlonLap3ClickedAllClicked(View view) {
        highlightTriathlonTab(3);
        selectLap(3);
    }

    public void onTriathlonLap4ClickedAllClicked(View view) {
        highlightTriathlonTab(4);
        selectLap(4);
    }

    public void onTriathlonLap5ClickedAllClicked(View view) {
        highlightTriathlonTab(5);
        selectLap(5);
    }

    /**
     * Maps a lap subtype code to its icon, where sr picks the selected variant. Both changing
     * zones and any unknown code get the time icon.
     */
    private int triathlonIcon(String code,boolean sr) {
        switch (code) {
            case "240": // swimming
                return sr?R.drawable.health_ic_swimming_sr:R.drawable.health_ic_swimming_sg;
            case "241": // cycling
                return sr?R.drawable.health_ic_cycling_sr:R.drawable.health_ic_cycling_sg;
            case "242": // running
                return sr?R.drawable.health_ic_run_sr:R.drawable.health_ic_run_sg;
            case "243": // first changing zone
            case "244": // second changing zone
            default:
                return sr?R.drawable.health_ic_time_sr:R.drawable.health_ic_time_sg;
        }
    }

    /**
     * Restyles all six tabs so only the given tab looks selected. Each lap slot's icon comes from
     * the record's lap subtype when the record has enough laps, otherwise from that slot's fixed
     * default code.
     */
    private void highlightTriathlonTab(int tab) {
        ((ImageView)findViewById(R.id.img_triathlon_all)).setImageResource(tab==0?R.drawable.health_ic_triathlon_sr:R.drawable.health_ic_triathlon_sg);
        ((TextView)findViewById(R.id.tv_triathlon_all)).setTextAppearance(this,tab==0?R.style.triathlon_type_select:R.style.triathlon_type_unselect);

        ((ImageView)findViewById(R.id.img_triathlon_swim)).setImageResource(triathlonIcon(currentRecord.getLapStats().size()>1?currentRecord.getLapStats().get(0).getSubType():"240",tab==1));
        ((TextView)findViewById(R.id.tv_triathlon_swim)).setTextAppearance(this,tab==1?R.style.triathlon_type_select:R.style.triathlon_type_unselect);

        ((ImageView)findViewById(R.id.img_triathlon_zone1)).setImageResource(triathlonIcon(currentRecord.getLapStats().size()>2?currentRecord.getLapStats().get(1).getSubType():"243",tab==2));
        ((TextView)findViewById(R.id.tv_triathlon_zone1)).setTextAppearance(this,tab==2?R.style.triathlon_type_select:R.style.triathlon_type_unselect);

        ((ImageView)findViewById(R.id.img_triathlon_bike)).setImageResource(triathlonIcon(currentRecord.getLapStats().size()>3?currentRecord.getLapStats().get(2).getSubType():"241",tab==3));
        ((TextView)findViewById(R.id.tv_triathlon_bike)).setTextAppearance(this,tab==3?R.style.triathlon_type_select:R.style.triathlon_type_unselect);

        ((ImageView)findViewById(R.id.img_triathlon_zone2)).setImageResource(triathlonIcon(currentRecord.getLapStats().size()>4?currentRecord.getLapStats().get(3).getSubType():"244",tab==4));
        ((TextView)findViewById(R.id.tv_triathlon_zone2)).setTextAppearance(this,tab==4?R.style.triathlon_type_select:R.style.triathlon_type_unselect);

        ((ImageView)findViewById(R.id.img_triathlon_run)).setImageResource(triathlonIcon(currentRecord.getLapStats().size()>5?currentRecord.getLapStats().get(4).getSubType():"242",tab==5));
        ((TextView)findViewById(R.id.tv_triathlon_run)).setTextAppearance(this,tab==5?R.style.triathlon_type_select:R.style.triathlon_type_unselect);
    }

    /**
     * hasData is true when lap tab-1 exists; otherwise the slot's default code is used. For
     * example, tab 3 on a two-lap record uses "241" and gets TriathlonOthers, whose tiles then
     * show "--". A swim lap with a recorded stroke gets SwimmingWithStroke, and zones or unknown
     * codes get TriathlonChangingZone.
     */
    private void selectLap(int tab) {
        boolean hasData = currentRecord.getLapStats().size()>tab-1;
        String subType = hasData?currentRecord.getLapStats().get(tab-1).getSubType():lapSubTypeCode(tab);
        switch (subType) {
            case "240": // swimming
                sportType = hasData?(currentRecord.getLapStats().get(tab-1).getSwimStats().getSwimStroke() != -1 ? SportKind.SwimmingWithStroke : SportKind.TriathlonOthers):SportKind.TriathlonOthers;
                break;
            case "241": // cycling
            case "242": // running
                sportType = SportKind.TriathlonOthers;
                break;
            case "243": // first changing zone
            case "244": // second changing zone
            default:
                sportType = SportKind.TriathlonChangingZone;
                break;
        }
        showActivity(currentRecord,tab);
    }

    /**
     * Default subtype for each tab slot, used when the record lacks that lap. Any other tab yields
     * "", which selectLap sends to its changing-zone default.
     */
    private String lapSubTypeCode(int tab) {
        switch (tab) {
            case 1:
                return "240"; // swimming
            case 2:
                return "243"; // first changing zone
            case 3:
                return "241"; // cycling
            case 4:
                return "244"; // second changing zone
            case 5:
                return "242"; // running
            default:
                return "";
        }
    }

    /**
     * Redraws the whole screen for a record and tab. lapKey is set first because drawTrack and the
     * static map choice read it, and modifyData runs before the adapter is set so the pager sees
     * the new lists.
     */
    public void showActivity(Activity2 record,int tab) {
        // Tab 0 gives "0", tab 1 gives "Lap0", and tab 5 gives "Lap4".
        lapKey = tab==0? "0":"Lap"+String.valueOf(tab -1);
        // For tab 0 the check is size() > -1, which always holds, so lapSubType becomes "0".
        if(record.getLapStats().size()>tab-1)
            lapSubType = tab==0?"0":record.getLapStats().get(tab-1).getSubType();

        // Uses the live map when Play Services reports success and the type id is neither 9 nor
        // 11; otherwise shows a static map image.
        if(isPlayServicesAvailable() && record.getTypeId() != 9 && record.getTypeId() != 11) {
            if(mapFragment != null && mapFragment.getView() != null) mapFragment.getView().setVisibility(View.VISIBLE);
            if(mapImage != null) mapImage.setVisibility(View.INVISIBLE);

            // The map is obtained asynchronously only once. onMapReady stores it, installs the
            // camera listener and draws the track; later calls draw straight away.
            if(googleMap == null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady (GoogleMap googleMap){
                        SportDetailActivity.this.googleMap = googleMap;
                        // On the first camera change seen while trackPoints is non-empty, the
                        // camera moves to the bounds of all points with 50 pixels of padding.
                        SportDetailActivity.this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                            @Override
                            public void onCameraChange(CameraPosition cameraPosition) {
                                if (!cameraFitted && trackPoints.size() != 0) {
                                    cameraFitted = true;
                                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                    for (LatLng point : trackPoints) {
                                        builder.include(point);
                                    }
                                    LatLngBounds bounds = builder.build();
                                    SportDetailActivity.this.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                                }
                            }
                        });
                        drawTrack(record);
                    }
                });
            } else {
                drawTrack(record);
            }
        } else {
            // Static branch: the fragment is hidden and the image shown in its place.
            if(mapFragment != null && mapFragment.getView() != null) mapFragment.getView().setVisibility(View.INVISIBLE);
            if(mapImage != null) mapImage.setVisibility(View.VISIBLE);
            String url;
            if(record.getTypeId() == 4) {
                // Lap keys index the lap list directly, so "Lap4" needs five laps; the
                // whole-activity key "0", also used for a lap the record lacks, takes the
                // record's own map URL.
                switch (record.getLapStats().size() > tab - 1 ? lapKey : "0") {
                    case "Lap0":
                        url = record.getLapStats().get(0).getStaticMapUrl();
                        break;
                    case "Lap1":
                        url = record.getLapStats().get(1).getStaticMapUrl();
                        break;
                    case "Lap2":
                        url = record.getLapStats().get(2).getStaticMapUrl();
                        break;
                    case "Lap3":
                        url = record.getLapStats().get(3).getStaticMapUrl();
                        break;
                    case "Lap4":
                        url = record.getLapStats().get(4).getStaticMapUrl();
                        break;
                    default:
                        url = record.getStaticMapUrl();
                        break;
                } 
            } else {
                url = record.getStaticMapUrl();
            }

            // An UNSPECIFIED spec of size 0 lets mapImage report its natural size, which is then
            // requested from the map service.
            int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            mapImage.measure(width, height);
            // URLs containing google.com get "&size=WxH" plus "&language=" and the default locale,
            // such as 720x400 and en_US. URLs containing amap.com get "&size=W*H", and any other
            // URL is used unchanged.
            if(url.contains("google.com")) {
                url += String.format(Locale.getDefault(), "&size=%dx%d", mapImage.getMeasuredWidth(), mapImage.getMeasuredHeight()) + "&language=" + Locale.getDefault().toString();
            } else if(url.contains("amap.com")) {
                url += String.format(Locale.getDefault(), "&size=%d*%d", mapImage.getMeasuredWidth(), mapImage.getMeasuredHeight());
            }

            // Enables the memory cache and shows the map drawable while xUtils loads the image
            // into mapImage.
            ImageOptions options = new ImageOptions.Builder().setUseMemCache(true).setLoadingDrawableId(R.drawable.map).build();
            x.image().bind(mapImage, url, options);
        }

        // Shows the start time string with the timezone text removed from it.
        dateView.setText(record.getStartTime().replace(record.getTimezone(), ""));

        // Comment and photo counts come from the sizes of the record's lists.
        commentView.setText(SportDetailActivity.this.getString(R.string.String_Activity_MyActivity_Overview_Comment_Count, record.getComments().size()));
        photoView.setText(SportDetailActivity.this.getString(R.string.String_Activity_MyActivity_Overview_Photos_Count, record.getImages().size()));

        setTitle(record.getTitle());
        // Section visibility comes from the predicates above; the photo section is always hidden.
        findViewById(R.id.ll_sport_detail_analysis).setVisibility(isAnalysisVisible()?View.VISIBLE:View.GONE);
        findViewById(R.id.ll_sport_detail_pace).setVisibility(isPaceVisible()?View.VISIBLE:View.GONE);
        findViewById(R.id.ll_sport_detail_split).setVisibility(isSplitVisible()?View.VISIBLE:View.GONE);
        findViewById(R.id.ll_sport_detail_chart).setVisibility(isChartVisible()?View.VISIBLE:View.GONE);
        findViewById(R.id.ll_sport_detail_photo).setVisibility(View.GONE);

        // Rebuilds the tile lists, then sets the adapter again so the pager recreates its pages,
        // and returns to the first page.
        modifyData(record, tab);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        // After the first display from the database, fetches the cloud copy. When that result
        // comes back through listener, dataSource is already Cloud, so no further fetch follows.
        if(dataSource == DataSource.Database) {
            dataSource = DataSource.Cloud;
            loadActivity();
        }
    }

    /**
     * Empties the three lists, then lets one builder per SportKind append tiles. Tile order on the
     * pages follows the order of appends.
     */
    private void modifyData(Activity2 record, int tab) {
        iconList.clear();
        labelList.clear();
        valueList.clear();

        switch (sportType) {
            case TriathlonAll:
                addTriathlonAllItems(record);
                break;
            case TriathlonChangingZone:
                addTriathlonZoneItems(record,tab);
                break;
            case TriathlonOthers:
                addTriathlonLapItems(record,tab);
                break;
            case SwimmingWithStroke:
                addSwimItems(record,tab);
                break;
            case Driving:
                addDrivingItems(record);
                break;
            case Others:
                addOthersItems(record);
                break;
        }
    }

    /**
     * Slope tiles appear only when the slope string is non-empty.
     */
    private boolean hasSlope(Activity2 record) {
        return record.getAnalytics().getSlope().length() > 0; //SlopeLevel
    }

    /**
     * Adds up to three tiles: slope level, slope work with one decimal and "J", and stability with
     * two decimals. Stability is shown only when the metric score is above 0, and its value comes
     * from the metric or imperial score as the unit setting says.
     */
    private void addSlopeItems(Activity2 record) {
        if(hasSlope(record)) {
            iconList.add(R.drawable.health_ic_slope);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Slope_Level));
            valueList.add(record.getAnalytics().getSlope().isEmpty()?"0":record.getAnalytics().getSlope());

            iconList.add(R.drawable.health_ic_joule);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Slope_Work));
            valueList.add(String.format(Locale.getDefault(),"%.1f",record.getAnalytics().getSlopeWork())+"J");

            if(record.getAnalytics().getStability().getMetric().getStabilityScore()>0) {
                iconList.add(R.drawable.health_ic_stability);
                labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Stability));
                valueList.add(String.format(Locale.getDefault(),"%.2f",metric?record.getAnalytics().getStability().getMetric().getStabilityScore():record.getAnalytics().getStability().getImperial().getStabilityScore()));
            }
        }
    }

    /**
     * A stroke of -1 counts as no stroke data. Tab 0 checks the whole activity; other tabs check
     * lap tab-1.
     */
    private boolean hasStrokeData(Activity2 record, int tab) {
        return tab == 0?record.getStats().getSwimStats().getSwimStroke() != -1:record.getLapStats().get(tab - 1).getSwimStats().getSwimStroke() != -1;
    }

    /**
     * Stroke codes 0 to 3 get their own icon and name; any other code gets the generic swim icon
     * and empty text. The label is empty, so the icon alone names the tile.
     */
    private void addStrokeItems(Activity2 record,int tab) {
        if(hasStrokeData(record,tab)) {
            int stroke = tab == 0?record.getStats().getSwimStats().getSwimStroke():record.getLapStats().get(tab - 1).getSwimStats().getSwimStroke();
            int iconResource;
            String text;
            switch (stroke) {
                case 0:
                    iconResource =  R.drawable.ic_freestyle_r;
                    text = getString(R.string.String_Swim_Stroke_FrontCrawl);
                    break;
                case 1:
                    iconResource =  R.drawable.ic_backstroke_r;
                    text = getString(R.string.String_Swim_Stroke_Backstroke);
                    break;
                case 2:
                    iconResource =  R.drawable.ic_breaststroke_r;
                    text = getString(R.string.String_Swim_Stroke_Breaststroke);
                    break;
                case 3:
                    iconResource =  R.drawable.ic_butterfly_r;
                    text = getString(R.string.String_Swim_Stroke_Butterfly);
                    break;
                default:
                    iconResource = R.drawable.ic_swimming_r;
                    text = "";
                    break;
            }
            iconList.add(iconResource);
            labelList.add("");
            valueList.add(text);
        }
    }

    /**
     * Adds five unlabeled tiles (average SWOLF, average strokes, total strokes, average and
     * maximum stroke rate), all formatted by formatSwimValue, and only when stroke data exists.
     */
    private void addSwolfItems(Activity2 record,int tab) {
        if(hasStrokeData(record,tab)) {
            SwimStats stats = tab==0?record.getStats().getSwimStats():record.getLapStats().get(tab - 1).getSwimStats();
            iconList.add(R.drawable.ic_avg_swolf);
            labelList.add("");
            valueList.add(MelridorUtils.formatSwimValue(stats.getAvgSwolf()));

            iconList.add(R.drawable.ic_avg_strokes);
            labelList.add("");
            valueList.add(MelridorUtils.formatSwimValue(stats.getAvgStrokeCount()));

            iconList.add(R.drawable.ic_total_strokes);
            labelList.add("");
            valueList.add(MelridorUtils.formatSwimValue(stats.getStrokeCount()));

            iconList.add(R.drawable.ic_avg_stroke_rate);
            labelList.add("");
            valueList.add(MelridorUtils.formatSwimValue(stats.getAvgStrokeRate()));

            iconList.add(R.drawable.ic_max_stroke_rate);
            labelList.add("");
            valueList.add(MelridorUtils.formatSwimValue(stats.getMaxStrokeRate()));
        }
    }

    /**
     * Whole-triathlon tiles: slope items first, then start time, duration, distance and calories.
     * Barometer and temperature tiles are added only for the two source names checked below.
     */
    private void addTriathlonAllItems(Activity2 record) {
        addSlopeItems(record);

        iconList.add(R.drawable.health_ic_start);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_StartTime));
        valueList.add(MelridorUtils.formatStartTime(record.getStartTime()));

        iconList.add(R.drawable.health_ic_duration);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Duration));
        valueList.add(MelridorUtils.formatDuration(record.getStats().getDuration()));

        iconList.add(R.drawable.health_ic_distance);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Distance));
        valueList.add(MelridorUtils.formatDistance(this, record.getStats().getDistance(), metric, record.getTypeId(), true));

        iconList.add(R.drawable.health_ic_calorie);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Cal));
        valueList.add(String.valueOf(record.getStats().getCalories()));

        if(record.getSourceName().equals("GW003") ||record.getSourceName().equals("SpovanPilot")) {
            iconList.add(R.drawable.health_ic_barometer);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Barometer));
            valueList.add(String.valueOf(record.getStats().getAvgPressure()));

            iconList.add(R.drawable.health_ic_temperature);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Temperature));
            valueList.add(MelridorUtils.formatTemperature(this, record.getStats().getAvgTemperature(), metric));
        }
    }

    /**
     * A changing zone shows only start time and duration, each "--" when the record lacks the lap.
     */
    private void addTriathlonZoneItems(Activity2 record, int tab) {
        boolean hasData = currentRecord.getLapStats().size()>(tab-1);
        iconList.add(R.drawable.health_ic_start);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_StartTime));
        valueList.add(hasData?MelridorUtils.formatStartTime(record.getLapStats().get(tab-1).getStartTime()):"--");

        iconList.add(R.drawable.health_ic_duration);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Duration));
        valueList.add(hasData?MelridorUtils.formatLapDuration(record.getLapStats().get(tab-1).getDuration()):"--");
    }

    /**
     * Each tile shows "--" when the lap is missing. Pace uses the swim format for subtype "240"
     * and the unit-aware lap format otherwise.
     */
    private void addTriathlonLapItems(Activity2 record, int tab) {
        boolean hasData = currentRecord.getLapStats().size()>(tab-1);
        iconList.add(R.drawable.health_ic_start);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_StartTime));
        valueList.add(hasData?MelridorUtils.formatStartTime(record.getLapStats().get(tab-1).getStartTime()):"--");

        iconList.add(R.drawable.health_ic_duration);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Duration));
        valueList.add(hasData?MelridorUtils.formatLapDuration(record.getLapStats().get(tab-1).getDuration()):"--");

        iconList.add(R.drawable.health_ic_stepfrequency);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Pace));
        valueList.add(hasData?(
                    record.getLapStats().get(tab - 1).getSubType().equals("240")?
                        MelridorUtils.formatLapSwimPace(this, record.getLapStats().get(tab - 1).getDistance(), record.getLapStats().get(tab - 1).getDuration()):
                        MelridorUtils.formatLapPace(this, record.getLapStats().get(tab - 1).getDistance(), record.getLapStats().get(tab - 1).getDuration(), metric)
                ):"--");

        iconList.add(R.drawable.health_ic_speed);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Speed));
        valueList.add(hasData?MelridorUtils.formatLapSpeed(this, record.getLapStats().get(tab - 1).getDistance(), record.getLapStats().get(tab - 1).getDuration(), metric):"--");

        iconList.add(R.drawable.health_ic_calorie);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Cal));
        // Calories are stored as a string, parsed as a float and rounded up; for example "12.3"
        // becomes "13.0", since the double is printed as is.
        valueList.add(hasData?String.valueOf(Math.ceil(Float.valueOf(record.getLapStats().get(tab - 1).getCalories()))):"--");

        iconList.add(R.drawable.health_ic_heartrate);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_BMP));
        valueList.add(hasData?String.valueOf(record.getLapStats().get(tab - 1).getAvgHeartbeats()):"--");

        iconList.add(R.drawable.health_ic_height);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Elevation));
        valueList.add(hasData?MelridorUtils.formatElevation(this, record.getLapStats().get(tab - 1).getMaxElevation(),metric):"--");
        
        iconList.add(R.drawable.health_ic_distance);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Distance));
        valueList.add(hasData?MelridorUtils.formatLapDistance(this, record.getLapStats().get(tab - 1).getDistance(),metric,currentRecord.getLapStats().get(tab - 1).getSubType(),true):"--");

        // steps is "" without a lap, so the steps tile is added only for an existing lap with a
        // positive step count.
        String steps = hasData?record.getLapStats().get(tab - 1).getSteps():"";
        if(!steps.isEmpty() && Integer.parseInt(steps) > 0) {
            iconList.add(R.drawable.health_ic_steps);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Steps));
            valueList.add(!hasData?"--":steps);
        }
    }

    /**
     * Stroke tile first, then whole-activity or lap figures depending on tab, then SWOLF tiles.
     * The lap-count tile appears only for the whole activity.
     */
    private void addSwimItems(Activity2 record,int tab) {
        addStrokeItems(record, tab);
        if(tab == 0) {
            iconList.add(R.drawable.health_ic_distance);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Distance));
            valueList.add(MelridorUtils.formatDistance(this, record.getStats().getDistance(), metric, currentRecord.getTypeId(), true));

            iconList.add(R.drawable.health_ic_duration);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Duration));
            valueList.add(MelridorUtils.formatDuration(record.getStats().getDuration()));

            iconList.add(R.drawable.health_ic_speed);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Speed));
            valueList.add(MelridorUtils.formatSpeed(this, record.getStats().getDistance(), record.getStats().getDuration(), metric));

            iconList.add(R.drawable.health_ic_calorie);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Cal));
            valueList.add(String.valueOf(record.getStats().getCalories()));

            iconList.add(R.drawable.health_ic_heartrate);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_BMP));
            valueList.add(String.valueOf(record.getStats().getAvgHeartbeats()));

            iconList.add(R.drawable.health_ic_rounds);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Lap));
            valueList.add(String.valueOf(record.getLapStats().size()));
        } else {
            iconList.add(R.drawable.health_ic_distance);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Distance));
            valueList.add(MelridorUtils.formatLapDistance(this, record.getLapStats().get(tab - 1).getDistance(),metric,currentRecord.getLapStats().get(tab - 1).getSubType(),true));

            iconList.add(R.drawable.health_ic_duration);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Duration));
            valueList.add(MelridorUtils.formatLapDuration(record.getLapStats().get(tab - 1).getDuration()));

            iconList.add(R.drawable.health_ic_speed);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Speed));
            valueList.add(MelridorUtils.formatLapSpeed(this, record.getLapStats().get(tab - 1).getDistance(), record.getLapStats().get(tab - 1).getDuration(), metric));

            iconList.add(R.drawable.health_ic_calorie);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Cal));
            valueList.add(String.valueOf(record.getLapStats().get(tab - 1).getCalories()));

            iconList.add(R.drawable.health_ic_heartrate);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_BMP));
            valueList.add(String.valueOf(record.getLapStats().get(tab - 1).getAvgHeartbeats()));
        }
        addSwolfItems(record, tab);
    }

    /**
     * Driving shows four tiles: distance, duration, speed and maximum elevation.
     */
    private void addDrivingItems(Activity2 record) {
        iconList.add(R.drawable.health_ic_distance);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Distance));
        valueList.add(MelridorUtils.formatDistance(this, record.getStats().getDistance(), metric, record.getTypeId(), true));

        iconList.add(R.drawable.health_ic_duration);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Duration));
        valueList.add(MelridorUtils.formatDuration(record.getStats().getDuration()));

        iconList.add(R.drawable.health_ic_speed);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Speed));
        valueList.add(MelridorUtils.formatSpeed(this, record.getStats().getDistance(), record.getStats().getDuration(), metric));

        iconList.add(R.drawable.health_ic_height);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Elevation));
        valueList.add(MelridorUtils.formatElevation(this, record.getStats().getMaxElevation(), metric));
    }

    /**
     * Default tile set: slope tiles, then general figures. A swim without stroke data also lands
     * here, so type 3 gets swim pace. Step sports add steps and cadence tiles, and the two listed
     * source names add barometer and temperature.
     */
    private void addOthersItems(Activity2 record) {
        addSlopeItems(record);
        iconList.add(R.drawable.health_ic_distance);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Distance));
        valueList.add(MelridorUtils.formatDistance(this, record.getStats().getDistance(), metric, record.getTypeId(), true));

        iconList.add(R.drawable.health_ic_duration);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Duration));
        valueList.add(MelridorUtils.formatDuration(record.getStats().getDuration()));

        iconList.add(R.drawable.health_ic_stepfrequency);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Pace));
        valueList.add((record.getTypeId() == 3) ?
                MelridorUtils.formatSwimPace(this, record.getStats().getDistance(), record.getStats().getDuration()) :
                MelridorUtils.formatPace(this, record.getStats().getDistance(), record.getStats().getDuration(), metric));

        iconList.add(R.drawable.health_ic_speed);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Speed));
        valueList.add(MelridorUtils.formatSpeed(this, record.getStats().getDistance(), record.getStats().getDuration(), metric));

        iconList.add(R.drawable.health_ic_calorie);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Cal));
        valueList.add(String.valueOf(record.getStats().getCalories()));

        iconList.add(R.drawable.health_ic_height);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Elevation));
        valueList.add(MelridorUtils.formatElevation(this, record.getStats().getMaxElevation(), metric));

        iconList.add(R.drawable.health_ic_heartrate);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_BMP));
        valueList.add(String.valueOf(record.getStats().getAvgHeartbeats()));

        iconList.add(R.drawable.health_ic_rounds);
        labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Lap));
        valueList.add(String.valueOf(record.getLapStats().size()));

        if(MelridorUtils.isStepSport(record.getTypeId())) {
            iconList.add(R.drawable.health_ic_steps);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Steps));
            valueList.add(MelridorUtils.formatSteps(record.getStats().getSteps()));

            iconList.add(R.drawable.health_ic_cadence);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Step_Cadence));
            valueList.add(MelridorUtils.formatCadence(record.getStats().getAvgStepCadence()));

            iconList.add(R.drawable.health_ic_maxstepfrequency);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Max_Step_Cadence));
            valueList.add(MelridorUtils.formatCadence(record.getStats().getHighStepCadence()));
        }

        if(record.getSourceName().equals("GW003") ||record.getSourceName().equals("SpovanPilot")) {
            iconList.add(R.drawable.health_ic_barometer);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Barometer));
            valueList.add(String.valueOf(record.getStats().getAvgPressure()));

            iconList.add(R.drawable.health_ic_temperature);
            labelList.add(getString(R.string.String_Activity_MyActivity_Overview_Temperature));
            valueList.add(MelridorUtils.formatTemperature(this, record.getStats().getAvgTemperature(), metric));
        }
    }

    /**
     * Clears the map and trackPoints, then picks the samples and reference position: for a
     * triathlon they come from the lap named by lapKey, otherwise from the whole activity. The
     * samples are split into segments and drawn.
     */
    private void drawTrack(Activity2 record) {
        googleMap.clear();
        trackPoints.clear();
        // Holds the segments; each inner list is drawn as its own polyline with start and end
        // markers.
        final ArrayList<ArrayList<LatLng>> repeatPoints = new ArrayList<ArrayList<LatLng>>();
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        ArrayList<GpsPoint> locations;
        final LatLng position;
        if(record.getTypeId() == 4) {
            switch (lapKey) {
                case "Lap0":
                    locations = record.getGpsData().getLap0Samples();
                    position = new LatLng(record.getGpsData().getSampleLap0Y(),record.getGpsData().getSampleLap0X());
                    break;
                case "Lap1":
                    locations = record.getGpsData().getLap1Samples();
                    position = new LatLng(record.getGpsData().getSampleLap1Y(),record.getGpsData().getSampleLap1X());
                    break;
                case "Lap2":
                    locations = record.getGpsData().getLap2Samples();
                    position = new LatLng(record.getGpsData().getSampleLap2Y(),record.getGpsData().getSampleLap2X());
                    break;
                case "Lap3":
                    locations = record.getGpsData().getLap3Samples();
                    position = new LatLng(record.getGpsData().getSampleLap3Y(),record.getGpsData().getSampleLap3X());
                    break;
                case "Lap4":
                    locations = record.getGpsData().getLap4Samples();
                    position = new LatLng(record.getGpsData().getSampleLap4Y(),record.getGpsData().getSampleLap4X());
                    break;
                default:
                    locations = record.getGpsData().getSamples();
                    position = new LatLng(record.getGpsData().getSampleY(),record.getGpsData().getSampleX());
                    break;
            }
        } else {
            locations = record.getGpsData().getSamples();
            position = new LatLng(record.getGpsData().getSampleY(),record.getGpsData().getSampleX());
        }

        for(GpsPoint p:locations) {
            // a point of type 2 closes the current segment
            trackPoints.add(new LatLng(p.getY(),p.getX()));
            points.add(new LatLng(p.getY(),p.getX()));
            if(p.getPointType() == 2) {
                repeatPoints.add(points);
                points = new ArrayList<LatLng>();
            }
        }
        // Points after the last type-2 point form a final segment. For example, types 1,2,1,1
        // yield the segments [p0,p1] and [p2,p3].
        if(points.size()!=0) {
            repeatPoints.add(points);
        }

        // Draws only when there are points and both coordinates of the reference position are
        // non-zero. The camera first centres on that position; the camera listener then fits it to
        // the bounds.
        if(trackPoints.size() != 0 && position.latitude != 0 && position.longitude != 0) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
            // Each segment gets an end marker (red on the last segment, magenta otherwise), a
            // start marker (green on the first segment, orange otherwise) and a red polyline 10
            // wide. With two segments, the first shows green and magenta and the second orange and
            // red.
            for (int i = 0; i < repeatPoints.size(); i++) {
                boolean isStart = (i == 0);
                boolean isEnd = (i == repeatPoints.size() - 1);
                googleMap.addMarker(new MarkerOptions().position(new LatLng(repeatPoints.get(i).get(repeatPoints.get(i).size() - 1).latitude, repeatPoints.get(i).get(repeatPoints.get(i).size() - 1).longitude)).icon(BitmapDescriptorFactory.defaultMarker(isEnd ? BitmapDescriptorFactory.HUE_RED : BitmapDescriptorFactory.HUE_MAGENTA)));
                googleMap.addMarker(new MarkerOptions().position(new LatLng(repeatPoints.get(i).get(0).latitude, repeatPoints.get(i).get(0).longitude)).icon(BitmapDescriptorFactory.defaultMarker(isStart ? BitmapDescriptorFactory.HUE_GREEN : BitmapDescriptorFactory.HUE_ORANGE)));
                googleMap.addPolyline(new PolylineOptions().addAll(repeatPoints.get(i)).color(Color.RED)).setWidth(10);
            }
        }
    }

    /**
     * True only when Play Services reports SUCCESS for this context.
     */
    private boolean isPlayServicesAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Creates the pager and adapter before any record loads; showActivity attaches the adapter
     * once tiles exist.
     */
    public void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new SportSummaryPagerAdapter();
    }

    public void onAnalysisClicked(View view) {
        // The analysis page URL is the configured endpoint plus "/activity/view/analytics/" and
        // the activity id, opened in a web view.
        String url = EndpointConfig.getEndpoint(this) + "/activity/view/analytics/" + activityId;
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", url));
    }

    public void onPaceClicked(View view) {
        // Pace and chart screens receive lapKey and lapSubType so they follow the selected lap.
        startActivity(new Intent(this, PaceActivity.class).putExtra("ActivityID",activityId).putExtra("Lap",lapKey).putExtra("SubType",lapSubType));
    }

    public void onSplitClicked(View view) {
        // Split, comment and photo screens receive only the activity id.
        startActivity(new Intent(this, ActivitySplitActivity.class).putExtra("ActivityID",activityId));
    }

    public void onChartClicked(View view) {
        startActivity(new Intent(this, ActivityChartActivity.class).putExtra("ActivityID",activityId).putExtra("Lap",lapKey).putExtra("SubType",lapSubType));
    }

    public void onCommentClicked(View view) {
        startActivity(new Intent(this, PingLunActivity.class).putExtra("ActivityID",activityId));
    }

    public void onPhotoClicked(View view) {
        startActivity(new Intent(this, PhotoActivity.class).putExtra("ActivityID",activityId));
    }

    public void onActivityMapClicked(View view) {
        // Opens the full map only when a record has loaded and its map view URL is non-empty.
        if(currentRecord!=null && !currentRecord.getMapViewUrl().isEmpty()) {
            startActivity(new Intent(this, ActivityFullMapActivity.class).putExtra("url",currentRecord.getMapViewUrl()));
        }
    }

    /**
     * Pages the shared tile lists, three tiles per page.
     */
    class SportSummaryPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Page count is the tile count divided by three, rounded up: 8 tiles give 3 pages, 6
            // give 2, and 0 give none.
            return valueList.size()%3 == 0?(valueList.size()/3):(valueList.size()/3+1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout ll = new LinearLayout(SportDetailActivity.this);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER_VERTICAL);
            for (int i = 0; i < valueList.size(); i++) {
                if( i / 3 == position ) {
                    View v = LayoutInflater.from(SportDetailActivity.this).inflate(R.layout.sport_detail_viewpager_item, null);
                    v.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
                    ((ImageView) v.findViewById(R.id.img)).setImageResource(iconList.get(i));
                    ((TextView) v.findViewById(R.id.type_name)).setText(labelList.get(i));
                    ((TextView) v.findViewById(R.id.value)).setText(valueList.get(i));
                    ll.addView(v);
                }
            }
            // The row itself is the page key: isViewFromObject compares by identity and
            // destroyItem removes that row.
            container.addView(ll);
            return ll;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
