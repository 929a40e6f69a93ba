/*
 * Lets the user pick one of five moods and write a note for the date passed as SelectDate, then
 * saves the result. onCreate loads that date's record from the shared store, or builds a new one
 * from the user id, the date and the unit of the previous record. moodIndex drives the icon,
 * background and label shown, and buttons and vertical swipes step it around the five entries.
 * Confirm copies the choice into moodRecord and asks AccountManager for a fresh token.
 * SubmitAuthCallback then uploads and saves on a worker thread, and MoodHandler, on the main
 * looper, leaves the screen or shows the failure message.
 */
package com.melridor.run.general.ui;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.run.general.ui.customized.BitmapUtils;

import com.melridor.api.client.FitnessApi;
import com.melridor.ble.callback.SyncCallbacks;
import com.melridor.health.MoodRecord;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.AppConfig;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetMoodActivity extends Activity {
	/**
	 * Covers the screen while the upload runs; onBackClicked and showExitDialog both hide it
	 * before leaving or reporting.
	 */
	private com.melridor.run.general.ui.helper.ProgressHelper loadingHelper = new com.melridor.run.general.ui.helper.ProgressHelper(this);
	
	private LinearLayout fullLayout;
	private ImageView moodImage;
	private TextView moodText;
	EditText noteEdit;
	
	private String[] moodNames;
	/**
	 * The text, icon and background arrays are indexed in parallel by moodIndex; onConfirmClicked
	 * stores moodNames[moodIndex], so the saved name is whichever resource entry shares the index
	 * on screen.
	 */
	private final int[] moodTextIds = {
		R.string.STRING_M1_14_MOOD_1,
		R.string.STRING_M1_14_MOOD_2,
		R.string.STRING_M1_14_MOOD_3,
		R.string.STRING_M1_14_MOOD_4,
		R.string.STRING_M1_14_MOOD_5
	};
	private final int[] moodIconIds = {
		R.drawable.ic_mood_b_5, 
		R.drawable.ic_mood_b_4, 
		R.drawable.ic_mood_b_3, 
		R.drawable.ic_mood_b_2, 
		R.drawable.ic_mood_b_1};
	private final int[] moodBackgroundIds = {R.drawable.bg_mood_5, R.drawable.bg_mood_4, R.drawable.bg_mood_3, R.drawable.bg_mood_2, R.drawable.bg_mood_1};
	
	/**
	 * Starts at 3; for a new record, the changeMood(true) at the end of onCreate moves it to 4,
	 * the last entry.
	 */
	private int moodIndex = moodTextIds.length - 2;
	
	/**
	 * A touchStartY of 0 means no press is recorded; touchMoved marks a MOVE between DOWN and UP,
	 * so a plain tap never changes the mood.
	 */
	private float touchStartY = 0.0f;
	private float swipeThreshold = 0.0f;
	private boolean touchMoved = false;
	
	/**
	 * The record edited on this screen and later read by SubmitAuthCallback on its worker thread.
	 */
	MoodRecord moodRecord = null;
	
    // MOOD Submit
    private AccountManagerCallback<Bundle> authCallback = new SubmitAuthCallback(this);
	/**
	 * Bound to the main looper, so the worker thread's result is handled on the UI thread.
	 */
	Handler handler = new MoodHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// A swipe must travel more than a tenth of the screen height, truncated to whole pixels;
		// for example, 1920 px gives 192.
		swipeThreshold = (int) (metrics.heightPixels / 10.0f);
		setContentView(R.layout.activity_setmood);
		
		fullLayout = (LinearLayout) findViewById(R.id.ll_setmood_full);
		moodImage = (ImageView) findViewById(R.id.img_setmood_mood);
		moodText = (TextView) findViewById(R.id.tv_setmood);
		noteEdit = (EditText) findViewById(R.id.ed_setmood);
		noteEdit.setOnEditorActionListener(new MoodEditorActionListener(this));
		
		moodNames = getResources().getStringArray(R.array.string_mood);
		
		Bundle extras = getIntent().getExtras();
        // The caller must supply SelectDate as milliseconds since the epoch.
        Date d = new Date(extras.getLong("SelectDate"));
		
		moodRecord = com.melridor.run.general.common.ActivityRepository.DeviceStore.getMoodRecord(d);
        if (null != moodRecord) {
        	String mood = moodRecord.getMood();
	    	// This local shadows the field; the field changes only when the stored name matches an
	    	// entry of moodNames, ignoring case.
	    	int moodIndex = -1;
	    	if (mood.length() != 0) {
	    		for (int i = 0; i < moodNames.length; i++) {
	    			if (mood.equalsIgnoreCase(moodNames[i])) {
	    				moodIndex = i;
	    				break;
	    			}
	    		}
	    	}
	    	// An empty or unknown stored mood keeps the initial layout and leaves the note field
	    	// unfilled.
	    	if (moodIndex != -1) {
	    		this.moodIndex = moodIndex;
	    		moodImage.setImageResource(moodIconIds[this.moodIndex]);
	    		fullLayout.setBackground(new BitmapDrawable(getResources(), BitmapUtils.loadBitmap(getApplicationContext(), moodBackgroundIds[this.moodIndex], Bitmap.Config.ARGB_8888, 1)));
	    		moodText.setText(getString(moodTextIds[this.moodIndex]));
	    		noteEdit.setText(moodRecord.getComment());
	    	}
	    } else {
	    	// The previous record only supplies the unit; when there is none, the current unit
	    	// setting is used.
	    	com.melridor.health.MoodRecord r = com.melridor.run.general.common.ActivityRepository.DeviceStore.findPreviousMood(d);
	    	moodRecord = new com.melridor.health.MoodRecord();
	    	// userId must be numeric for parseInt; SplashAuthCallback fills it from the account's
	    	// gid.
	    	moodRecord.setGid(Integer.parseInt(com.melridor.run.general.common.AppConfig.userId));
	    	moodRecord.setTimestamp(d);
	    	moodRecord.setUnit(r != null ? r.getUnit() : com.melridor.run.general.common.ActivityRepository.UnitSettings.getUnit());
	    	moodRecord.setComment("");
	    	moodRecord.setMood(moodNames[moodNames.length - 1]);
	    	changeMood(true);
	    }
	}
	
	private void changeMood(boolean isNext) {
		// Steps one place and wraps around: next from 4 gives 0, and previous from 0 gives 4.
		moodIndex = isNext ? moodIndex + 1 : moodIndex - 1;
		if (moodIndex < 0)
			moodIndex = moodTextIds.length - 1;
		else if (moodIndex >= moodTextIds.length)
			moodIndex = 0;
		
		moodImage.setImageResource(moodIconIds[moodIndex]);
		// The background bitmap is decoded again on every step.
		fullLayout.setBackground(new BitmapDrawable(getResources(), BitmapUtils.loadBitmap(getApplicationContext(), moodBackgroundIds[moodIndex], Bitmap.Config.ARGB_8888, 1)));
		moodText.setText(getString(moodTextIds[moodIndex]));
	}
	
	public void onMoodBeforeClicked(View v) {
		// Steps to index + 1, the same direction as an upward swipe.
		changeMood(true);
	}
	
	public void onMoodNextClicked(View v) {
		// Steps to index - 1, the same direction as a downward swipe.
		changeMood(false);
	}
	
	public void onBackClicked(View v) {
		loadingHelper.hide();
		onBackPressed();
	}
	
	final void showExitDialog() {
		loadingHelper.hide();
		// Only a message with no buttons, so the user stays on this screen and may confirm again.
		AlertDialog d = new AlertDialog.Builder(this).setMessage(R.string.STRING_M0_4_MSG13)
				                                     .setOnCancelListener(null)
				                                     .show();
	}
	
	public void onConfirmClicked(View v) {
    	loadingHelper.show(true);
        moodRecord.setInputSource("Sample Tracker App Android manual");
        moodRecord.setComment(noteEdit.getText().toString());
        moodRecord.setMood(moodNames[moodIndex]);
        
        // Drops the cached token of the first account of this type so the request below returns a
        // fresh one; at least one such account must exist, or the [0] access throws.
        AccountManager.get(this).invalidateAuthToken("com.quaravel.wsfms", AccountManager.get(this).peekAuthToken(AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0], ""));
		// With a null handler, AccountManager calls authCallback on the main thread.
		AccountManager.get(this).getAuthToken(AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0], "", null, false, authCallback, null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	onBackClicked(null);
	        handled = true;
	    }
	    // The back key is consumed so that it always goes through onBackClicked, which hides the
	    // progress first.
	    return handled ? true : super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStartY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (touchMoved) {
				// A press starting at exactly y = 0 counts as no recorded start.
				if (touchStartY != 0) {
					float delta = event.getY() - touchStartY;
					// delta is negative when the finger moved up, and that steps forward; for
					// example, a start of 900 and an end of 600 give -300, which passes a 192 px
					// threshold.
					if (Math.abs(delta) > swipeThreshold)
						changeMood(delta < 0);
				}
			}
			touchStartY = 0.0f;
			touchMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			touchMoved = true;
			break;
		}
		// Every event still reaches the views, so the buttons and the note field keep working
		// during swipes.
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Message codes sent from the upload thread to MoodHandler.
	 */
	static final int MOOD_SAVED = 1;
	static final int MOOD_FAILED = 2;

	/**
	 * The fresh token: uploads the mood to the cloud (off the UI thread), then keeps it in the store,
	 * marked committed when the cloud took it.
	 */
	static final class SubmitAuthCallback implements AccountManagerCallback<Bundle> {
		private final SetMoodActivity activity;

		SubmitAuthCallback(SetMoodActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			final MoodRecord mood = activity.moodRecord;
			final Context context = activity.getApplicationContext();
			String token = null;
			try {
				// If the token request fails, token stays null, so nothing is uploaded and the
				// record is saved uncommitted.
				token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
				AppConfig.token = token;
			} catch (Exception e) {
			}
			final String cookie = token;
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean uploaded = false;
					if (cookie != null) {
						try {
							// The request body wraps the single record in an inputdata array.
							JSONObject body = new JSONObject().put("inputdata", new JSONArray().put(mood.toServerJSON()));
							final boolean[] ok = { false };
							FitnessApi api = new FitnessApi(context);
							api.setCookie(cookie);
							api.uploadMood(AppConfig.userId, body.toString(), new SyncCallbacks.SyncDoneCallback() {
								@Override
								public void onSuccess() {
									ok[0] = true;
								}

								@Override
								public void onError(int code, String msg) {
								}
							});
							// ok[0] is read as soon as uploadMood returns, so it is true only if
							// onSuccess had run by then.
							uploaded = ok[0];
						} catch (Exception e) {
						}
					}
					// The record is stored locally whether or not the upload worked, and committed
					// records which case happened.
					mood.setCommitted(uploaded);
					ArrayList<MoodRecord> moods = new ArrayList<MoodRecord>();
					moods.add(mood);
					ActivityRepository.DeviceStore.saveMoods(moods);
					activity.handler.sendEmptyMessage(uploaded ? MOOD_SAVED : MOOD_FAILED);
				}
			}).start();
		}
	}

	/** Saved and uploaded: back to My Daily; else the failure dialog. */
	static final class MoodHandler extends Handler {
		private final SetMoodActivity activity;

		MoodHandler(SetMoodActivity activity) {
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MOOD_SAVED) {
				activity.onBackClicked(null);
			} else {
				activity.showExitDialog();
			}
		}
	}

	/** "Done" on the note's keyboard closes the keyboard. */
	static final class MoodEditorActionListener implements TextView.OnEditorActionListener {
		private final SetMoodActivity activity;

		MoodEditorActionListener(SetMoodActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
				return true;
			}
			return false;
		}
	}
}
