package com.melridor.run.general.tracker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that hands the activity tracker binder to bound clients
 */
public class ActivityTrackerService extends Service{

	private TrackerBinder binder;
	
	TrackerListener tracker;

	
	/**
	 * When a client binds, create a new tracker binder
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind replaces the stored binder, so only the most recent one is released on
		// unbind.
		binder = new TrackerBinder(this);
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
			binder.release();
		}
		return super.onUnbind(intent);
	}
	
}
