package com.melridor.run.general.ui;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.health.Activity2;
import com.melridor.run.general.ui.common.CommentCounter;
import com.melridor.run.general.ui.helper.ProgressHelper;

/**
 * All comments of an activity are displayed here
 */
public class ActivityCommentActivity extends Activity {

	/**
	 * Activity object
	 */
	Activity2 activity;
	
	/**
	 * Comment helper
	 */
	CommentCounter counter;

	/**
	 * Comment list view adapter
	 */
	private CommentListAdapter adapter;
	
	/**
	 * Progress dialog
	 */
	private ProgressHelper titleBar = new ProgressHelper(this);
	
	/**
	 * Comment list view
	 */
	private ListView commentList;
	
	/**
	 * Auth token callback used when sending a comment
	 */
	private AccountManagerCallback<Bundle> authCallback = new CommentAuthCallback(this);
	
	/**
	 * Handler for comment list updates
	 */
	Handler handler = new CommentHandler(this);
	
	/**
	 * Main screen
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_activitycomment);
		
		//Activity object
		int activityID = getIntent().getIntExtra("ActivityID", 0);
		// A missing extra falls back to ID 0; later calls use the returned activity without a null
		// check.
		this.activity = ActivityRepository.DeviceStore.getActivityById(activityID);
		
		//Comment view of this activity
		this.counter = new CommentCounter(this);
		
		//Init list view
		this.adapter = new CommentListAdapter(this, this);
		this.commentList = (ListView)this.findViewById(R.id.lv_activitycomment);
		
		//Refresh view
		this.refreshView(false, true);
	}
	
	final void refreshView(boolean refreshOnly, boolean newData)
	{
		// Reloads the activity from the store by its ID so the list shows comments added since the
		// last load.
		this.activity = ActivityRepository.DeviceStore.getActivityById(activity.getActivityId());
	
		if(refreshOnly)
		{
			// Later refreshes keep the adapter and only notify it; the adapter is set only on
			// first display.
			this.adapter.notifyDataSetChanged();
			
			// Scrolling is skipped when there are no comments, since position 0 would not exist.
			if(activity.getComments().size() != 0)
			{
				//Scroll to position 0
				this.commentList.setSelection(0);
			}
		}
		else
		{
			//First-time display
			this.commentList.setAdapter(this.adapter);
		}
		
		//Activity name
		TextView tv = (TextView)this.findViewById(R.id.tv_activitycomment_title);
		tv.setText(activity.getTitle());
		
		//Clear user input
		EditText et = (EditText)this.findViewById(R.id.et_activitycomment);
		et.setText("");
		
		// Closes the progress shown while sending, so a posted comment's send flow ends here.
		this.titleBar.hide();
	}
	
	/**
	 * Back button
	 * @param v
	 */
	public void onBackClicked(View v)
	{
		this.onBackPressed();
	}

	/**
	 * Send a new comment
	 * @param v
	 */
	public void onMessageClicked(View v)
	{
		// Progress stays up until refreshView dismisses it.
		this.titleBar.show(false);
		
		//Invalidate auth token
		AccountManager.get(this).invalidateAuthToken("com.quaravel.wsfms", AccountManager.get(this).peekAuthToken(AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0], ""));
		
		//Try to obtain new token
		AccountManager.get(this).getAuthToken(AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0], "", null, false, this.authCallback, null);
	}


	/** The activity's comments: who wrote each, when, and what. */
	static final class CommentListAdapter extends android.widget.BaseAdapter {
		private final android.content.Context context;
		private final ActivityCommentActivity activity;

		CommentListAdapter(android.content.Context context, ActivityCommentActivity activity) {
			this.context = context;
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return activity.activity.getComments().size();
		}

		@Override
		public Object getItem(int position) {
			return activity.activity.getComments().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View row, android.view.ViewGroup parent) {
			if (row == null) row = android.view.LayoutInflater.from(context).inflate(R.layout.item_activitycomment, parent, false);
			com.melridor.customizeclass.data.ActivityComment comment = activity.activity.getComments().get(position);
			((TextView) row.findViewById(R.id.tv_activitycomment_name)).setText(comment.getPosterProfile().getProfile().getFullname());
			((TextView) row.findViewById(R.id.tv_activitycomment_time)).setText(comment.getPostTime());
			((TextView) row.findViewById(R.id.tv_activitycomment_content)).setText(comment.getContent());
			activity.counter.displayImage(comment.getPosterProfile().getShowPhotoUrl(), (android.widget.ImageView) row.findViewById(R.id.img_activitycomment_photo), true);
			return row;
		}
	}

	/** With a fresh token, posts the typed comment, reloads the activity's comments into the store and refreshes. */
	static final class CommentAuthCallback implements AccountManagerCallback<Bundle> {
		private final ActivityCommentActivity activity;

		CommentAuthCallback(ActivityCommentActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run(android.accounts.AccountManagerFuture<Bundle> future) {
			String token = null;
			try {
				token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
				com.melridor.run.general.common.AppConfig.token = token;
			} catch (Exception e) {
			}
			final String cookie = token;
			final String text = ((EditText) activity.findViewById(R.id.et_activitycomment)).getText().toString();
			final Activity2 item = activity.activity;
			final android.content.Context context = activity.getApplicationContext();
			new Thread(new Runnable() {
				@Override
				public void run() {
					final boolean[] posted = { false };
					if (cookie != null) {
						try {
							com.melridor.api.client.FitnessApi api = new com.melridor.api.client.FitnessApi(context);
							api.setCookie(cookie);
							api.postComment(item.getActivityId(), new org.json.JSONObject().put("content", text), new com.melridor.ble.callback.SyncCallbacks.SyncDoneCallback() {
								@Override
								public void onSuccess() {
									posted[0] = true;
								}

								@Override
								public void onError(int code, String msg) {
								}
							});
							if (posted[0]) {
								com.melridor.api.client.FitApiClient client = new com.melridor.api.client.FitApiClient(context);
								client.setCookie(cookie);
								client.getActivityComments(context, item, new com.melridor.ble.callback.DataCallbacks.ModelCallback() {
									@Override
									public void onModel(Activity2 model) {
										ActivityRepository.DeviceStore.saveActivity(model);
									}

									@Override
									public void onError(int code, String msg) {
									}
								});
							}
						} catch (Exception e) {
						}
					}
					activity.handler.sendEmptyMessage(posted[0] ? 1 : 0);
				}
			}).start();
		}
	}

	/** Shows the list again on the main thread. */
	static final class CommentHandler extends Handler {
		private final ActivityCommentActivity activity;

		CommentHandler(ActivityCommentActivity activity) {
			super(android.os.Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			// A comment that was not posted stays in the box, and the user is told.
			if (msg.what == 0) {
				activity.titleBar.hide();
				Toast.makeText(activity, R.string.STRING_M1_2_COMMENT_FAIL, Toast.LENGTH_SHORT).show();
				return;
			}
			activity.refreshView(true, true);
		}
	}
}
