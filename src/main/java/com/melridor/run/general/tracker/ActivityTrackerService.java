package com.melridor.run.general.tracker;

import android.content.Intent;
import android.os.IBinder;

/**
 * Service that hands the activity tracker binder (the tracker service's) to bound clients
 */
public class ActivityTrackerService extends com.melridor.service.ActivityTrackerService{

	private TrackerBinder binder;
	
	TrackerCallback tracker;

	
	/**
	 * When a client binds, create a new tracker binder
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind replaces the stored binder, so only the most recent one is released on
		// unbind.
		binder = new TrackerBinder();
		return binder;
	}
	
	/**
	 * When a client unbinds, release the tracker binder too
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		
		if(binder != null)
		{
			// Release only when a binder was created; an unbind before any bind has nothing to
			// free.
			binder.onDestroy();
		}
		return super.onUnbind(intent);
	}
	
}
