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

import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.model.Activity2;
import com.melridor.run.general.ui.helper.CommentCounter;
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
		this.activity = ActivityRepository.DeviceStore.getActivity(activityID);
		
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
		this.activity = ActivityRepository.DeviceStore.getActivity(activity.getId());
	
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
		tv.setText(activity.getName());
		
		//Clear user input
		EditText et = (EditText)this.findViewById(R.id.et_activitycomment);
		et.setText("");
		
		// Closes the progress shown while sending, so each send flow ends here.
		this.titleBar.dismiss();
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

}
