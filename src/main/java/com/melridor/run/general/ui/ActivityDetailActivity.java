/*
 * Shows one stored activity: swipeable stat pages with indicator dots, a route drawn on a Maps
 * fragment or a static map picture, comment and photo counts, and a share panel that slides in
 * from the right. onCreate loads the activity by the "ActivityID" extra, marks it read, saves it
 * and builds the view. onResume reloads it and, when a token exists, asks AccountManager for a
 * fresh one; DetailAuthCallback then fetches from the cloud on a worker thread, saves, and posts
 * to shareHandler, which rebuilds the view on the main thread. refreshView re-reads the activity
 * from the store by id on every call.
 */
package com.melridor.run.general.ui;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.AppConfig;
import com.melridor.health.Activity2;
import com.melridor.run.general.ui.helper.ProgressHelper;
import com.melridor.customizeclass.data.GpsPoint;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityDetailActivity extends Activity {
	private MapFragment mapFrag;
	//头部切换视图
	private ViewPager pager;
	/**
	 * Constructed with this at field initialisation; showShareFailed hides it.
	 */
	private ProgressHelper titleBar = new ProgressHelper(this);
	private LayoutInflater inflater;
	ArrayList<View> pageViews;
	private DetailPagerAdapter pagerAdapter;
	Button selectedDot;
	private int screenWidth;
	//路径图标
	ImageView mapPlaceholder;
	/**
	 * Starts empty, so tapping the map does nothing until refreshView copies the activity's map
	 * view URL here.
	 */
	private String mapUrl = "";
	String photoUrl = "";
	Drawable placeholderDrawable;
	/**
	 * subType and lap are not reassigned in this class, so the pace and chart screens always
	 * receive "0" for both extras.
	 */
	private String subType = "0";
	private String lap = "0";
	Context context;
	private ImageView shareButton;
	private LinearLayout sharePanel;
	/**
	 * True while the share panel sits on screen. onShareBTNClicked, onKeyDown and
	 * dispatchTouchEvent all read and update it.
	 */
	private boolean sharePanelOpen = false;
	private com.umeng.socialize.b.f shareSdk;
	/**
	 * Not set anywhere in this class, so only weChatInstalled decides whether the share button and
	 * its targets appear.
	 */
	boolean facebookShareEnabled = false;
	boolean unusedFlag = false;
	boolean unusedFlag2 = false;
	/**
	 * Set by ShareListener when a share fails and cleared by showShareFailed, so each failure
	 * produces one dialog.
	 */
	private boolean shareFailed = false;
	private boolean weChatInstalled = false;
	Activity2 activity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_activitydetail);
		mapFrag = (MapFragment) getFragmentManager()
				.findFragmentById(R.id.frag_activitydatail_map);

		//地图显示
		mapPlaceholder = (ImageView) findViewById(R.id.img_activitydatail_map);

		//分享主体内容
		sharePanel = (LinearLayout) findViewById(R.id.ll_activitydetail_share);
		shareButton = (ImageView) findViewById(R.id.img_activtydetal_share);
		//初始化分享选项
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		// Places the panel's left edge at the screen's right edge, off screen. Opening it slides
		// it to screenWidth minus its width; for example, on a 1080 px screen a 300 px panel moves
		// to x = 780.
		sharePanel.setX(screenWidth);

		//Activity ID
		int activityID = getIntent().getIntExtra("ActivityID", 0);
		// A missing extra falls back to id 0.
		activity = ActivityRepository.DeviceStore.getActivityById(activityID);
		activity.setUserRead(true);
		// The read flag is saved to the store at once, and the later re-reads in refreshView and
		// onResume see it.
		ActivityRepository.DeviceStore.saveActivity(activity);

		//展示控制
		inflater = getLayoutInflater();
		pager = (ViewPager) findViewById(R.id.pager_activity_detail);
		// Both the listener and the adapter read pageViews, selectedDot and pageIndicator from
		// this activity. pageIndicator must be assigned before the first refreshView, which fills
		// it with dots.
		pager.setOnPageChangeListener(new DetailPageChangeListener(this));
		this.pageViews = new ArrayList<View>();
		this.pagerAdapter = new DetailPagerAdapter(this);
		
		//Page indicator dots
		this.pageIndicator = (LinearLayout)findViewById(R.id.ll_activity_detail_pager_num);

		//数值展示
		refreshView(false, false);

		// initShareSdk runs only when the checked package is installed. Otherwise shareSdk stays
		// unset and the share button is hidden.
		weChatInstalled = this.isWeChatInstalled();
		if (weChatInstalled) {
			initShareSdk();
		}
	}

	LinearLayout pageIndicator;
	@Override
	protected void onResume() {
		super.onResume();

		// Reloading on resume picks up changes that other screens saved to the store, such as the
		// comment screen saving a refreshed activity.
		this.activity = ActivityRepository.DeviceStore.getActivityById(getIntent().getIntExtra("ActivityID", 0));
		refreshAuthToken();
	}

	//刷新token
	private void refreshAuthToken() {
		String token = ActivityRepository.getToken(this);

		// Without a stored token, the screen refreshes from local data only and makes no cloud
		// request.
		if (token == null) {
			refreshView(true, false);
		} else {
			AppConfig.token = token;

			// Invalidating the cached token first makes the following getAuthToken fetch a new one
			// rather than return the stale cached value. The first account of the type is used.
			AccountManager.get(context).invalidateAuthToken(
					"com.quaravel.wsfms",
					AccountManager.get(this).peekAuthToken(
							AccountManager.get(this).getAccountsByType(
									"com.quaravel.wsfms")[0], ""));
			// With a null handler, AccountManager runs tokenCallback on the main thread. The
			// network work is pushed onto its own thread there.
			AccountManager.get(context).getAuthToken(
					AccountManager.get(this).getAccountsByType(
							"com.quaravel.wsfms")[0], "", null, false,
					this.tokenCallback, null);
		}
	}

	//重新生成数值页面、地图和分享按钮
	private void refreshView(boolean refreshOnly, boolean newData) {
		// A fresh list on every rebuild; the adapter reads this field, so it sees only the pages
		// built below.
		this.pageViews = new ArrayList<View>();
		this.activity = ActivityRepository.DeviceStore.getActivityById(activity.getActivityId());
		// Only this source name, compared ignoring case, gets the pressure and temperature page.
		boolean isProWatch = activity.getSourceName().equalsIgnoreCase("GoWatchXPRO");
		((TextView) findViewById(R.id.tv_activitydetail_title)).setText(activity.getTitle());
		((TextView) findViewById(R.id.tv_activitydatail_desc)).setText(ActivityRepository.formatDescription(activity.getDescription()));

		//专业分析页
		if (activity.getAnalytics().getSlope().length() > 0) {
			// A throwaway ViewPager is passed as the parent so the layout's parameters resolve,
			// while attach=false keeps the page unattached until the adapter adds it.
			View analyticsPage = inflater.inflate(R.layout.pager_activityanalytics_page1, new ViewPager(this), false);
			((TextView) analyticsPage.findViewById(R.id.tv_activityanalytics_slope)).setText(activity.getAnalytics().getSlope());
			((TextView) analyticsPage.findViewById(R.id.tv_activityanalytics_slopework)).setText(String.format("%.0f", activity.getAnalytics().getSlopeWork()));
			// Unit setting 0 selects the metric score and any other value the imperial one. A
			// negative score hides the score row.
			double score = ActivityRepository.UnitSettings.getUnit() == 0 ? activity.getAnalytics().getStability().getMetric().getStabilityScore() : activity.getAnalytics().getStability().getImperial().getStabilityScore();
			if (score < 0.0) {
				((LinearLayout) analyticsPage.findViewById(R.id.ll_activityanalytics_score)).setVisibility(View.GONE);
			} else {
				((TextView) analyticsPage.findViewById(R.id.tv_activityanalytics_score)).setText(String.format("%.2f", score));
			}
			// Pages are added in the order analytics (only when slope text exists), summary,
			// details, steps and weather. That gives between two and five pages; for example, a
			// type-1 activity with slope from a non-pro source gets four.
			this.pageViews.add(analyticsPage);
		}

		//距离、时间、配速、速度
		View summaryPage = inflater.inflate(R.layout.pager_activitydetail_page1, new ViewPager(this), false);
		((TextView) summaryPage.findViewById(R.id.tv_activitydetail_distance)).setText(ActivityRepository.formatDistance(activity.getStats().getDistance()));
		// Unit 0 labels distance in km, anything else in miles.
		if (ActivityRepository.UnitSettings.getUnit() == 0) {
			((TextView) summaryPage.findViewById(R.id.tv_activitydetail_distance_unit)).setText(R.string.ui_layout_unit_km);
		} else {
			((TextView) summaryPage.findViewById(R.id.tv_activitydetail_distance_unit)).setText(R.string.ui_layout_unit_mi);
		}
		((TextView) summaryPage.findViewById(R.id.tv_activitydetail_duration)).setText(ActivityRepository.formatDuration(activity.getStats().getDuration()));
		((TextView) summaryPage.findViewById(R.id.tv_activitydetail_avg_pace)).setText(ActivityRepository.formatPace(activity.getStats().getDistance(), activity.getStats().getDuration(), ActivityRepository.UnitSettings.getUnit()));
		((TextView) summaryPage.findViewById(R.id.tv_activitydetail_avg_pace_unit)).setText(ActivityRepository.UnitSettings.getUnit() == 0 ? R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi);
		((TextView) summaryPage.findViewById(R.id.tv_activitydetail_avg_speed)).setText(ActivityRepository.formatSpeed(activity.getStats().getDistance(), activity.getStats().getDuration(), ActivityRepository.UnitSettings.getUnit()));
		((TextView) summaryPage.findViewById(R.id.tv_activitydetail_avg_speed_unit)).setText(ActivityRepository.UnitSettings.getUnit() == 0 ? R.string.ui_layout_unit_km_hr : R.string.ui_layout_unit_mi_hr);
		this.pageViews.add(summaryPage);

		//卡路里、海拔、心率、圈数
		View detailPage = inflater.inflate(R.layout.pager_activitydetail_page2, new ViewPager(this), false);
		((TextView) detailPage.findViewById(R.id.tv_activitydetail_calories)).setText(String.valueOf(activity.getStats().getCalories()));
		((TextView) detailPage.findViewById(R.id.tv_activitydetail_max_maxelevation)).setText(String.valueOf(ActivityRepository.convertElevation(activity.getStats().getMaxElevation())));
		if (ActivityRepository.UnitSettings.getUnit() == 0) {
			((TextView) detailPage.findViewById(R.id.tv_activitydetail_max_maxelevation_unit)).setText(R.string.ui_layout_unit_m);
		} else {
			((TextView) detailPage.findViewById(R.id.tv_activitydetail_max_maxelevation_unit)).setText(R.string.ui_layout_unit_ft_en);
		}
		((TextView) detailPage.findViewById(R.id.tv_activitydetail_avg_heartrate)).setText(ActivityRepository.formatHeartRate(activity.getStats().getAvgHeartbeats()));
		// The lap tile shows the number of entries in the lap statistics.
		int lapCount = activity.getLapStats().size();
		((ImageView) detailPage.findViewById(R.id.img_activitydetail_8th)).setImageResource(R.drawable.ic_laps);
		((TextView) detailPage.findViewById(R.id.tv_activitydetail_8th)).setText(String.valueOf(lapCount));
		this.pageViews.add(detailPage);

		//步数页
		if (hasStepData()) {
			// Added only for the types accepted by hasStepData.
			View stepPage = inflater.inflate(R.layout.pager_activitydetail_stepinfo, new ViewPager(this), false);
			((TextView) stepPage.findViewById(R.id.tv_activitydetail_steps)).setText(formatCount(activity.getStats().getSteps()));
			((TextView) stepPage.findViewById(R.id.tv_activitydetail_avg_step)).setText(formatFloat(activity.getStats().getAvgStepCadence()));
			((TextView) stepPage.findViewById(R.id.tv_activitydetail_highest_step)).setText(formatCount(Math.round(activity.getStats().getHighStepCadence())));
			this.pageViews.add(stepPage);
		}

		//气压和温度页
		if (isProWatch) {
			// Average pressure is shown as the raw number; temperature goes through
			// formatTemperature and gets a Celsius or Fahrenheit label.
			View weatherPage = inflater.inflate(R.layout.pager_activitydetail_pressure_and_temperature, new ViewPager(this), false);
			((TextView) weatherPage.findViewById(R.id.tv_activitydetail_avg_pressure)).setText(String.valueOf(activity.getStats().getAvgPressure()));
			((TextView) weatherPage.findViewById(R.id.tv_activitydetail_avg_temperature)).setText(ActivityRepository.formatTemperature(activity.getStats().getAvgTemperature()));
			((TextView) weatherPage.findViewById(R.id.tv_activitydetail_avg_temperature_unit)).setText(ActivityRepository.UnitSettings.getUnit() == 0 ? R.string.ui_layout_unit_celsius : R.string.ui_layout_unit_fahrenheit);
			this.pageViews.add(weatherPage);
		}

		// mapUrl feeds the full-map screen, and photoUrl feeds the placeholder image loaded by
		// MapLayoutListener.
		this.mapUrl = activity.getMapViewUrl();
		this.photoUrl = activity.getStaticMapUrl();
		// Setting the adapter again makes the pager reload its pages from the new pageViews. Page
		// 0 is selected afterwards.
		pager.setAdapter(this.pagerAdapter);
		pager.setCurrentItem(0);

		//页码圆点
		this.pageIndicator.removeAllViews();
		// The bitmap is decoded only to size each dot button; one dot is added per page.
		Bitmap dot = BitmapFactory.decodeResource(getResources(), R.drawable.ic_more_n);
		for (int i = 0; i < this.pageViews.size(); i++) {
			Button button = new Button(this);
			button.setLayoutParams(new ViewGroup.LayoutParams(dot.getWidth(), dot.getHeight()));
			button.setBackgroundResource(R.drawable.ic_more_n);
			this.pageIndicator.addView(button);
		}
		// The summary and details pages are always added, so child 0 exists. Highlighting it here
		// matches page 0 selected above.
		Button firstDot = (Button) this.pageIndicator.getChildAt(0);
		firstDot.setBackgroundResource(R.drawable.ic_more_y);
		this.selectedDot = firstDot;

		//地图或者路径图片
		if (isPlayServicesAvailable() && activity.getTypeId() != 9 && activity.getTypeId() != 11) {
			// Reached when Play services report success and the type is neither 9 nor 11: the map
			// fragment is shown and the placeholder hidden. Otherwise the reverse happens and the
			// static picture loads once layout is done.
			if (mapFrag != null && mapFrag.getView() != null) {
				mapFrag.getView().setVisibility(View.VISIBLE);
			}
			if (this.mapPlaceholder != null) {
				this.mapPlaceholder.setVisibility(View.INVISIBLE);
			}
			// The first time, the map is requested asynchronously and DetailMapReadyCallback draws
			// the route when it arrives; later rebuilds redraw directly.
			if (googleMap == null) {
				mapFrag.getMapAsync(mapReadyCallback);
			} else {
				drawRoute();
			}
		} else {
			if (mapFrag != null && mapFrag.getView() != null) {
				mapFrag.getView().setVisibility(View.INVISIBLE);
			}
			if (this.mapPlaceholder != null) {
				this.mapPlaceholder.setVisibility(View.VISIBLE);
			}
			// Loading waits for a layout pass so the placeholder has its size. The listener
			// removes itself after the first pass.
			this.mapPlaceholder.getViewTreeObserver().addOnGlobalLayoutListener(new MapLayoutListener(this));
		}

		//评论和照片数量
		((TextView) findViewById(R.id.tv_activitydetail_comment)).setText(getString(R.string.STRING_M1_2_COMMENT) + String.format(" (%d)", activity.getComments().size()));
		((TextView) findViewById(R.id.tv_activitydetail_photo)).setText(getString(R.string.STRING_M1_2_PHOTO) + String.format(" (%d)", activity.getImages().size()));

		// Only the call made by ShareListener, or by the no-token path in refreshAuthToken, passes
		// refreshOnly=true with newData=false. A pending share failure is reported there.
		if (refreshOnly && !newData && shareFailed) {
			showShareFailed();
		}

		//分享按钮
		if (!facebookShareEnabled && !weChatInstalled) {
			// With no share target available, the share button is hidden entirely.
			shareButton.setVisibility(View.INVISIBLE);
		} else {
			shareButton.setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.img_activitydetail_share_fb)).setVisibility(facebookShareEnabled ? View.VISIBLE : View.GONE);
			((ImageView) findViewById(R.id.img_activitydetail_share_wechat)).setVisibility(weChatInstalled ? View.VISIBLE : View.GONE);
			((ImageView) findViewById(R.id.img_activitydetail_share_wechat_fc)).setVisibility(weChatInstalled ? View.VISIBLE : View.GONE);
		}
	}

	private String formatCount(int count) {
		// Zero shows as "--"; for example, 0 steps reads "--" and 5230 reads "5230".
		return (count == 0) ? "--" : String.valueOf(count);
	}

	private String formatFloat(float number) {
		// Zero shows as "--", anything else with two decimals; for example, 172.456 becomes
		// "172.46".
		return (number == 0) ? "--" : String.format("%.2f", number);
	}
	private boolean hasStepData()
	{
		// Types 1, 5, 6, 7, 8 and 9 get a steps page; other type ids do not.
		return this.activity.getTypeId() == 1 || this.activity.getTypeId() == 5 || this.activity.getTypeId() == 6 || this.activity.getTypeId() == 9 || this.activity.getTypeId() == 7 || this.activity.getTypeId() == 8;
	}
	GoogleMap googleMap = null;
	ArrayList<LatLng> routePoints = new ArrayList<LatLng>();
	/**
	 * Needs googleMap to be set, so it is called only from the map-ready callback or from
	 * refreshView once the map exists. It rebuilds routePoints from the activity's GPS samples on
	 * every call.
	 */
	final void drawRoute()
	{
		//Clear previous points draw on map
		googleMap.a();
		routePoints.clear();
		
		//Draw up map
		for (GpsPoint point : activity.getGpsData().getSamples()) {
			// Each sample's y becomes the latitude and its x the longitude.
			this.routePoints.add(new LatLng(point.getY(), point.getX()));
		}
		LatLng trackerOriginPoint = new LatLng(activity.getGpsData().getSampleY(), activity.getGpsData().getSampleX());
		// With no samples, no markers or line are drawn. Otherwise the start and end markers use
		// hues 180 and 330 on the 0–360 hue wheel, and the whole route is one red polyline.
		if (this.routePoints.size() != 0) {
			googleMap.a(CameraUpdateFactory.newLatLng(trackerOriginPoint));
			googleMap.addMarker(new MarkerOptions().position(new LatLng(routePoints.get(0).b, routePoints.get(0).c)).icon(BitmapDescriptorFactory.defaultMarker(180.0F)));
			googleMap.addMarker(new MarkerOptions().position(new LatLng(routePoints.get(routePoints.size() - 1).b, routePoints.get(routePoints.size() - 1).c)).icon(BitmapDescriptorFactory.defaultMarker(330.0F)));
			Polyline line = googleMap.addPolyline(new PolylineOptions().addAll(this.routePoints).color(Color.RED));
			line.a(10.0F);

		}
	}
	boolean mapReady = false;
	private OnMapReadyCallback mapReadyCallback = new DetailMapReadyCallback(this);

	Runnable scrollRunnable = new DetailRunnable(this);
	Handler pageHandler = new DetailHandler(this);
	//验证令牌
	private AccountManagerCallback<Bundle> tokenCallback = new DetailAuthCallback(this);
	//异步回调
	Handler shareHandler = new ShareHandler(this);

	public void onBackClicked(View v) {
		this.onBackPressed();
	}

	//评论
	public void onCommentClicked(View v) {
		// Each navigation button passes the same activity id; the pace and chart screens also
		// receive the Lap and SubType extras.
		startActivity((new Intent(context, ActivityCommentActivity.class)).putExtra("ActivityID", activity.getActivityId()));
	}

	//照片
	public void onPhotoClicked(View v) {
		startActivity((new Intent(context, ActivityPhotoActivity.class)).putExtra("ActivityID", activity.getActivityId()));
	}

	//运动专业分析
	public void onProfessionalAnalysisClicked(View v) {
		startActivity((new Intent(context, ActivityProfessionalAnalysisActivity.class)).putExtra("ActivityID", activity.getActivityId()));
	}
	
	//配速
	public void onPaceClicked(View v) {
		startActivity((new Intent(context, ActivityPaceActivity.class)).putExtra("ActivityID", activity.getActivityId()).putExtra("Lap", this.lap).putExtra("SubType", this.subType));
	}

	//图表
	public void onChartClicked(View v) {
		startActivity((new Intent(context, ActivityChartActivity.class)).putExtra("ActivityID", activity.getActivityId()).putExtra("Lap", this.lap).putExtra("SubType", this.subType));
	}

	//分段
	public void onSplitClicked(View v) {
		startActivity((new Intent(context, ActivitySplitActivity.class)).putExtra("ActivityID", activity.getActivityId()));
	}

	//地图图标点击
	public void onActivityMapCilcked(View v) {
		// No map view URL means there is nothing to open.
		if (this.mapUrl.length() == 0) {
			return;
		}
		Intent fullMap = new Intent(context, ActivityFullMapActivity.class);
		fullMap.putExtra("url", this.mapUrl);
		startActivity(fullMap);
	}

	//返回键关闭分享面板
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With the panel open, Back slides it off screen and consumes the key. Only the next Back
		// leaves the screen.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK && this.sharePanelOpen) {
			this.sharePanel.animate().x(this.screenWidth).y(0);
			this.sharePanelOpen = false;
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	//这个方法是分发事件的,获取屏幕事件坐标等
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_UP can close the share panel; every other action is dispatched normally.
		switch (ev.getAction()) {
		// 按下
		case MotionEvent.ACTION_DOWN:
			return super.dispatchTouchEvent(ev);
		// 移动
		case MotionEvent.ACTION_MOVE:
			break;
		// 抬起
		case MotionEvent.ACTION_UP:
			// A release left of the panel's left edge closes it and stops dispatch, so the tap
			// does not reach the views below. For example, on a 1080 px screen with a 300 px
			// panel, x = 500 closes it and x = 900 reaches the panel.
			if (this.sharePanelOpen && ev.getX() < this.screenWidth - this.sharePanel.getWidth()) {
				this.sharePanel.animate().x(this.screenWidth).y(0);
				this.sharePanelOpen = false;
				return false;
			}

			return super.dispatchTouchEvent(ev);
		// 取消
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		// 返回是否消耗事件
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Does nothing; a view bound to it takes the click without any effect.
	 */
	public void onEmptyClicked(View v) {
		return;
	}

	//分享
	public void onShareBTNClicked(View v) {
		// Opens only when some share target exists and the panel is not already open.
		if ((this.facebookShareEnabled || this.weChatInstalled) && !this.sharePanelOpen) {
			this.sharePanel.animate().x(this.screenWidth - this.sharePanel.getWidth()).y(0);
			this.sharePanelOpen = true;
		}
	}

	//分享Facebook
	public void onShareBTNFacebookClicked(View v) {
		startActivity((new Intent(context, FacebookShareActivity.class)).putExtra("ActivityID", activity.getActivityId()));
	}

	//微信分享
	public void onShareBTNWechatClicked(View v) {
		this.shareTo(this, com.umeng.socialize.bean.q.WEIXIN);
	}

	//朋友圈分享
	public void onShareBTNWechat_FClicked(View v) {
		this.shareTo(this, com.umeng.socialize.bean.q.WEIXIN_CIRCLE);
	}

	//分享
	public void shareTo(Context c, com.umeng.socialize.bean.q type) {
		// Dereferences shareSdk, which initShareSdk sets up only when the package check succeeded.
		// ShareListener receives the outcome.
		shareSdk.a().g();
		shareSdk.a(c, type, new ShareListener(this));
	}

	/**
	 * Clearing the flag here means a later refresh will not show the dialog a second time for the
	 * same failure.
	 */
	private void showShareFailed() {
		this.titleBar.hide();
		this.shareFailed = false;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.STRING_M1_2_SHARE_FAIL).show();
	}

	//分享内容
	public String getShareText() {
		String title = activity.getTitle();
		// The formatted distance is parsed back into a number for the share template.
		// Float.valueOf throws NumberFormatException if that text is not a plain number.
		float distance = Float.valueOf(ActivityRepository.formatDistance(activity.getStats().getDistance()));
		String unit = this.getString(ActivityRepository.UnitSettings.getUnit() == 0 ? R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi);
		String duration = ActivityRepository.formatDuration(activity.getStats().getDuration());

		// The template receives four arguments in order: title, distance, unit label and duration.
		return String.format(this.getString(R.string.STRING_M1_2_SHARE_WECHAT_SHARE_TEXT), title, distance, unit, duration);
	}

	//初始化wechat
	private void initShareSdk() {
		
		com.umeng.socialize.weixin.a.a_2 wxHandler = new com.umeng.socialize.weixin.a.a_2(this, "YOUR_WECHAT_APP_ID","YOUR_WECHAT_APP_SECRET");
		wxHandler.c();
		com.umeng.socialize.weixin.a.a_2 wxCircleHandler = new com.umeng.socialize.weixin.a.a_2(this, "YOUR_WECHAT_APP_ID","YOUR_WECHAT_APP_SECRET");
		wxCircleHandler.b(true);
		wxCircleHandler.c();
		this.shareSdk = com.umeng.socialize.b.e.a("com.umeng.share", com.umeng.socialize.bean.m.SOCIAL);

		// Must follow the assignment of shareSdk, since prepareShareContent writes the share
		// contents into it.
		prepareShareContent();
	}

	private void prepareShareContent() {
		// Both share contents use the same text, link and image, and the image is built from the
		// static map URL.
		String text = this.getShareText();
		String title = this.getString(R.string.STRING_M1_2_SHARE_ACTIVITY_TITLE);
		String url = activity.getActionUrl();
		String i = activity.getStaticMapUrl();
		UMImage image = new UMImage(this, i);

		WeiXinShareContent wechatContent = new WeiXinShareContent();
		wechatContent.c(text);
		wechatContent.a(title);
		wechatContent.b(url);
		wechatContent.a(image);
		this.shareSdk.a(wechatContent);

		CircleShareContent wechatCircleContent = new CircleShareContent();
		wechatCircleContent.c(text);
		wechatCircleContent.a(text);
		wechatCircleContent.a(image);
		wechatCircleContent.b(url);
		this.shareSdk.a(wechatCircleContent);
		
		this.shareSdk.a(text);
		this.shareSdk.a(image);
	}

	private ArrayList<GpsPoint> parseTrackPoints(JSONArray array) {
		// A null array gives an empty list.
		ArrayList<GpsPoint> points = new ArrayList<GpsPoint>();
		if (array == null) {
			return points;
		} else {
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonPoint = array.optJSONObject(i);
				GpsPoint point = new GpsPoint();
				// Missing keys fall back to the opt defaults: 0 from optInt and NaN from
				// optDouble. A point without x or y therefore gets NaN coordinates.
				point.setTimestamp(jsonPoint.optInt("timestamp"));
				point.setAccumulatedDistance((float) jsonPoint.optDouble("accumulatedDistance"));
				point.setSpeed((float) jsonPoint.optDouble("speed"));
				point.setHeartRate(jsonPoint.optInt("heartRate"));
				point.setElevation((float) jsonPoint.optDouble("elevation"));
				point.setAccumulatedDuration(jsonPoint.optInt("accumulatedDuration"));
				point.setHeading((float) jsonPoint.optDouble("heading"));
				point.setEcomposs((float) jsonPoint.optDouble("ecomposs"));
				point.setStepCadence((float) jsonPoint.optDouble("stepCadence"));
				point.setX(jsonPoint.optDouble("x"));
				point.setY(jsonPoint.optDouble("y"));

				points.add(point);
			}

			return points;
		}
	}

	private boolean isPlayServicesAvailable() {
		// True only when the availability check returns ConnectionResult.SUCCESS.
		return com.google.android.gms.common.d.a(this) == ConnectionResult.SUCCESS;
	}

	private boolean isWeChatInstalled() {
		// Any exception from the lookup, including NameNotFoundException when the package is
		// absent, counts as not installed.
		try {
			getPackageManager().getPackageInfo("com.tencent.mm",
					PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/** The detail pages (analytics, summary, details, steps, weather) in the pager. */
	static final class DetailPagerAdapter extends android.support.v4.view.PagerAdapter {
		private final ActivityDetailActivity activity;

		DetailPagerAdapter(ActivityDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			// Always follows whatever list refreshView built last.
			return activity.pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are the prebuilt views from pageViews, so each one must be removed by
			// destroyItem before it can be added to a container again.
			View page = activity.pageViews.get(position);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager treat every page as gone on reload, so
			// rebuilt views replace the old ones.
			return POSITION_NONE;
		}
	}

	/** Moves the selected dot to the page shown. */
	static final class DetailPageChangeListener implements ViewPager.OnPageChangeListener {
		private final ActivityDetailActivity activity;

		DetailPageChangeListener(ActivityDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageSelected(int position) {
			// selectedDot is null only before the first dot exists. The child at position exists
			// because refreshView adds one dot per page.
			if (activity.selectedDot != null) activity.selectedDot.setBackgroundResource(R.drawable.ic_more_n);
			activity.selectedDot = (Button) activity.pageIndicator.getChildAt(position);
			activity.selectedDot.setBackgroundResource(R.drawable.ic_more_y);
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/** Keeps the map once it is ready and draws the route on it. */
	static final class DetailMapReadyCallback implements OnMapReadyCallback {
		private final ActivityDetailActivity activity;

		DetailMapReadyCallback(ActivityDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onMapReady(GoogleMap map) {
			// Keeping the map lets later refreshView calls draw directly instead of requesting the
			// map again.
			activity.googleMap = map;
			activity.mapReady = true;
			activity.drawRoute();
		}
	}

	/** Once the placeholder is laid out, loads the activity's static map picture into it. */
	static final class MapLayoutListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener {
		private final ActivityDetailActivity activity;

		MapLayoutListener(ActivityDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onGlobalLayout() {
			// Removed first so the image loads once, not on every later layout pass.
			activity.mapPlaceholder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			new com.melridor.run.general.ui.common.CommentCounter(activity).displayImage(activity.photoUrl, activity.mapPlaceholder, true);
		}
	}

	/** With a fresh token, fetches the activity's details, track and comments from the cloud, saves them and refreshes. */
	static final class DetailAuthCallback implements AccountManagerCallback<Bundle> {
		private final ActivityDetailActivity activity;

		DetailAuthCallback(ActivityDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run(android.accounts.AccountManagerFuture<Bundle> future) {
			String token = null;
			try {
				// If getResult throws, the token stays null, the worker skips the fetch and the
				// handler receives arg1 = 0.
				token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
				AppConfig.token = token;
			} catch (Exception e) {
			}
			final String cookie = token;
			final Context context = activity.getApplicationContext();
			final Activity2 item = activity.activity;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// A one-element array, so the anonymous callback can set the flag. It is read
					// only after the three calls return, so only onModel calls made before then
					// count.
					final boolean[] fetched = { false };
					if (cookie != null) {
						try {
							com.melridor.api.client.FitApiClient api = new com.melridor.api.client.FitApiClient(context);
							api.setCookie(cookie);
							com.melridor.ble.callback.DataCallbacks.ModelCallback done = new com.melridor.ble.callback.DataCallbacks.ModelCallback() {
								@Override
								public void onModel(Activity2 model) {
									fetched[0] = true;
								}

								@Override
								public void onError(int code, String msg) {
								}
							};
							// All three requests share one callback, so any single success marks
							// the activity as fetched.
							api.getActivityDetail(item, done);
							api.getGpsDataSample(item, done);
							api.getActivityComments(context, item, done);
						} catch (Exception e) {
						}
					}
					// The activity is saved only when at least one request reported a model.
					if (fetched[0]) ActivityRepository.DeviceStore.saveActivity(item);
					// arg1 carries 1 when data arrived and 0 otherwise; what is always 0.
					activity.shareHandler.sendMessage(activity.shareHandler.obtainMessage(0, fetched[0] ? 1 : 0, 0));
				}
			}).start();
		}
	}

	/** Refreshes the screen on the main thread; arg1 = 1 when new data came. */
	static final class ShareHandler extends Handler {
		private final ActivityDetailActivity activity;

		ShareHandler(ActivityDetailActivity activity) {
			// Bound to the main looper, so handleMessage touches the views on the UI thread even
			// though the worker thread sent the message.
			super(android.os.Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			// Passes newData=true after a successful fetch. A failed fetch passes false, which
			// also lets a pending share failure show.
			activity.refreshView(true, msg.arg1 == 1);
		}
	}

	/** Nothing posts it. */
	static final class DetailRunnable implements Runnable {
		DetailRunnable(ActivityDetailActivity activity) {
		}

		@Override
		public void run() {
		}
	}

	/** Nothing sends to it. */
	static final class DetailHandler extends Handler {
		DetailHandler(ActivityDetailActivity activity) {
			super(android.os.Looper.getMainLooper());
		}
	}

	/** A WeChat share that does not end with status 200 is reported on the next refresh. */
	static final class ShareListener implements com.umeng.socialize.b.f.PostListener {
		private final ActivityDetailActivity activity;

		ShareListener(ActivityDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(com.umeng.socialize.bean.q platform, int status) {
			// Any status other than 200 sets shareFailed and rebuilds with refreshOnly=true and
			// newData=false, which makes refreshView call showShareFailed.
			if (status != 200) {
				activity.shareFailed = true;
				activity.refreshView(true, false);
			}
		}
	}
}
