package com.melridor.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Toast;

import com.melridor.contract.MelridorUtils;
import com.melridor.run.general.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.io.GetFreeSpace;

public class ActivityTrackerService extends Service {

    /**
     * Receives the current workout stats from the activity tracker.
     */
    public interface TrackerCallback {

    	public void publish(JSONObject currentStats);
    }

    public class TrackerBinder extends Binder {

		/**
		 * Returns true if the service is currently recording.
		 */
		public boolean isRunning() {
		    return tracking;
		}

		public int[] getPaceHistory() {
			// This returns the live array that updateStats shifts every minute.
			return paceHistory;
		}

		/**
		 * Ignores the given exception.
		 */
		private void logError(Exception e) {
		}

		/**
		 * Cleans up GPS listener and TTS resources. The GPX file stays open: restore appends
		 * to it, and stop writes its footer.
		 */
		public void onDestroy() {
			try {
				((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
			}
			catch(SecurityException e) {
				logError(e);
			}

			handler.removeCallbacks(ticker);

    	    if(audioManager != null)
    	    	audioManager.abandonAudioFocus(null);

    		if(tts != null) {
				tts.stop();
    			tts.shutdown();
    		}
		}

		public void restore(TrackerCallback callback, int distanceUnit) {
			// The session comes back paused. Fixes are ignored until resume sets
			// tracking, and distance and calories are not reset here.
			lastAnnouncedDistance = 0;
			tracking = false;
			this.distanceUnit = distanceUnit;

			try {
				((LocationManager)getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, locationListener);
			}
			catch(SecurityException e) {
				logError(e);
			}

			// The callback must be set before updateStats below, which publishes to it.
			setCallback(callback);
			// Zero makes the next updateStats take the current time as the start.
			mStartTime = 0;
			elapsedSeconds = 0;
			prefs = ActivityTrackerService.this.getSharedPreferences("ActivityTracker_Status", Activity.MODE_PRIVATE);

			String tempFileName = prefs.getString("FileName", "");
    		if(tempFileName.length() != 0) {
        		fileName = tempFileName;
                updateStats();
    			// recordDate falls back to now if it was never stored.
    			startDate = new Date(prefs.getLong("recordDate", (new Date()).getTime()));
    			// The footer and the calorie table need the type and owner that start stored.
    			typeId = prefs.getString("TypeID", "");
    			gid = prefs.getString("GID", "");
    		}
		}

		/**
		 * Called when user clicks Start.
		 * Creates the GPX file, requests GPS updates, begins timer.
		 */
		public void start(TrackerCallback callback, int distanceUnit, final int GID, final int TID) {
			lastAnnouncedDistance = 0;
    		startDate = new Date();
    		//Timestamp used as session ID and timezone components.

			fileName = "ActivityTracker_" + MelridorUtils.formatDate(startDate, "yyyy-MM-dd_HH-mm-ss") + ".gpx";
			// These strings are written into the GPX footer, and typeId also selects the calorie
			// table and the announcement rule.
			gid = String.valueOf(GID);
			typeId = String.valueOf(TID);

			// fileName and startDate must already be set, because the path and the header time are
			// built from them.
			createGpxFile();

			prefs = ActivityTrackerService.this.getSharedPreferences("ActivityTracker_Status", Activity.MODE_PRIVATE);
			// This is persisted so that restore can find the open file again.
			prefs.edit().putString("FileName", fileName).apply();
			prefs.edit().putBoolean("isFinish", false).apply();
			prefs.edit().putLong("recordDate", startDate.getTime()).apply();
			prefs.edit().putString("TypeID", typeId).putString("GID", gid).apply();
			tracking = true;
			this.distanceUnit = distanceUnit;

			//min_time=0, min_dist=0 to get all GPS updates for track point storage.
			try {
				((LocationManager)getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, locationListener);
			}
			catch(SecurityException e) {
				logError(e);
			}

			setCallback(callback);
			// Removing first keeps only one ticker pending, so repeated starts do not tick twice
			// per second.
			handler.removeCallbacks(ticker);
			// Clearing this means the first fix adds no distance from an earlier position.
			lastLocation = null;
			mStartTime = System.currentTimeMillis();
			previousSeconds = 0;
			elapsedSeconds = 0;
			calories = 0;
			handler.postDelayed(ticker, tickMs);
			speak(getString(R.string.String_TTS_Start), false);
		}

		/**
		 * Pauses the timer and prevents new GPS points from being added.
		 * Previous elapsed time is preserved and added to when resumed.
		 */
		public void pause(TrackerCallback callback, boolean isFinish) {
			//Changes tracking status but does NOT remove GPS listener.
			//Pause state stored in memory only, not persisted to SharedPreferences.
			tracking = false;
			setCallback(callback);
			handler.removeCallbacks(ticker);

			//Preserves elapsed time from current session, resets current counter.
			previousSeconds += elapsedSeconds;
			elapsedSeconds = 0;

			speak(isFinish ? getString(R.string.String_TTS_Stop) : getString(R.string.String_TTS_Pause), false);
		}

		/**
		 * Continues GPS tracking from where it left off.
		 * Sets 'resumed' flag so next GPX track point will have status="resume".
		 */
		public void resume(TrackerCallback callback, int distanceUnit) {
			lastAnnouncedDistance = 0;
			tracking = true;
			// The next writeTrackPoint consumes this flag and marks its point "resume".
			resumed = true;
			this.distanceUnit = distanceUnit;
			setCallback(callback);
			handler.removeCallbacks(ticker);
			// Without this, the gap walked while paused would be counted as distance.
			lastLocation = null;
			mStartTime = System.currentTimeMillis();
			handler.postDelayed(ticker, tickMs);
			speak(getString(R.string.String_TTS_Resume), false);
		}

		/**
		 * Finalizes the GPX file, removes GPS listener, and speaks workout summary.
		 * After this call, start() must be called to begin a new session.
		 */
		public void stop(TrackerCallback callback) {
			// An empty FileName marks that no session is open, so restore will not reopen
			// this file. prefs is assigned only in restore and start, and one of
			// them must run before this.
			prefs.edit().putString("FileName", "").apply();
			prefs.edit().putBoolean("isFinish", true).apply();
			tracking = false;
			setCallback(callback);
			handler.removeCallbacks(ticker);

			try {
				((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
			}
			catch(SecurityException e) {
				logError(e);
			}

    		// The GPS listener is removed first, so no track point can be appended after the
    		// closing tags.
    		writeGpxFooter();

			// An empty string here means the pace phrase is left out of the summary.
			String avgTime = formatSpokenTime(averagePace);

    		speak(getString(R.string.String_TTS_Complete) + "." +
    		      getString(R.string.String_TTS_Workout_Summary) + "." +
    		      getString(R.string.String_TTS_Total_Time) + formatSpokenTime(previousSeconds + elapsedSeconds) + "." +
    		      getString(R.string.String_TTS_Total_Distance) +
    		      String.format(Locale.getDefault(), "%.2f", getDistanceInUnit()) + getUnitLabel() +
    		      (avgTime.length() == 0 ? "" : ("." + getString(R.string.String_TTS_AVG_Pace) + getString(R.string.String_TTS_Per) + getUnitLabel() + formatSpokenTime(averagePace))), false);
		}

		private void setCallback(TrackerCallback callback) {
			// Net effect: trackerCallback ends up equal to callback.
			if(trackerCallback == null || !trackerCallback.equals(callback)) {
	    		trackerCallback = callback;
	    	}
		}

    	class GpsListener implements LocationListener {

    	    @Override
    	    public void onLocationChanged(Location location) {
    			// The listener stays registered while paused, so fixes are dropped here instead.
    			if(!tracking || location == null)
    				return;

    			if(lastLocation != null) {
    				float meters = lastLocation.distanceTo(location);
    				distance += meters;
    				segmentDistance += meters;
    				// Integer division truncates before rounding, so a 1999 ms gap counts as 1
    				// second.
    				long seconds = Math.round((location.getTime() - lastLocation.getTime()) / 1000);
    				accumulateCalories(meters, (int) seconds);
    				// This uses the same metre scale as distance, so 1000 is one km, or one mile
    				// when distanceUnit is not 0.
    				float progress = (float) ((distanceUnit == 0) ? distance : (distance * 0.6213712f));

    				// An announcement happens only after more than 1000 units past the last one.
    				// Rounding then snaps the mark, so 2450 after a 1000 mark records 2000.
    				if(progress - lastAnnouncedDistance > 1000) {
    					//Update last announced distance rounded to nearest km (or mile).
    					lastAnnouncedDistance = Math.round(progress / 1000) * 1000;
    					announceProgress();
    				}
    			}

    			//Update last location after recording the distance.
    			lastLocation = location;
    			// Track points are written only for accepted fixes. Their own distance uses
    			// previousLocation, not lastLocation.
    			writeTrackPoint(location);
    		}

    	    @Override
    	    public void onProviderDisabled(String provider) {
    	    }

    	    @Override
    	    public void onProviderEnabled(String provider) {
    	    }

    	    @Override
    	    public void onStatusChanged(String provider, int status, Bundle extras) {
    	    }

    		//Speed thresholds in km/h.
    	    private final double[] paceTableKmh = { 0.0d,        3.218688d, 3.701491d, 4.023360d, 5.149901d,
    	    		                                5.632704d,   6.437376d, 8.046720d, 8.368589d, 9.656064d,
    	    		                                10.782600d, 11.265410d, 12.070080d, 12.874750d, 13.840360d, 
    	    		                                14.484100d, 16.093440d, 17.702780d, 19.312130d, 20.921470d,
    	    		                                22.530820d, 24.140160d, 25.749500d, 27.358850d, 28.968190d,
    	    		                                30.577540d, 32.186880d, 33.796220d, 35.405570d, 37.014910d,
    	    		                                38.624260d, 40.233600d, 41.842940d, 43.452290d, 45.061630d,
    	    		                                46.670980d, 48.280320d, 49.899660d, 51.499010d, 53.108350d,
    	    		                                54.717700d, 56.327040d, 57.936380d, 59.545730d, 61.155070d,
    	    		                                62.764420d, 64.373760d };

    	    //MET values used by default.
    	    private final float[] calorieTableA   = { 1.0f,  2.0f,  2.8f,  3.3f,  3.5f,
    	    		                                  4.3f,  6.0f,  8.3f,  9.0f,  9.8f,
    	    		                                 10.5f, 11.0f, 11.8f, 11.8f, 12.3f,
    	    		                                 12.8f, 14.5f, 16.0f, 19.0f, 19.8f,
    	    		                                 23.0f, 23.0f, 23.0f, 23.0f, 23.0f,
    	    		                                 23.0f, 23.0f, 23.0f, 23.0f, 23.0f,
    	    		                                 23.0f, 23.0f, 23.0f, 23.0f, 23.0f,
    	    		                                 23.0f, 23.0f, 23.0f, 23.0f, 23.0f,
    	    		                                 23.0f, 23.0f, 23.0f, 23.0f, 23.0f,
    	    				                         23.0f, 23.0f };

    	    //MET values used for activity type 2.
    	    private final float[] calorieTableB   = { 1.0f, 1.0f, 1.0f, 1.0f, 1.0f,
    	    		                                  1.0f, 1.0f, 1.0f, 1.89f, 1.89f,
    	    		                                  1.89f, 1.89f, 1.89f, 1.89f, 1.89f,
    	    		                                  1.89f, 4.0f, 6.0f, 6.0f, 8.0f,
    	    		                                  8.0f, 10.0f, 10.0f, 10.0f, 12.0f,
    	    		                                  12.0f, 12.0f, 12.0f, 12.0f, 12.0f,
    	    		                                  12.0f, 16.0f, 16.0f, 16.0f, 16.0f,
    	    		                                  16.0f, 16.0f, 18.0f, 18.0f, 18.0f,
    	    		                                  18.0f, 18.0f, 18.0f, 18.0f, 18.0f,
    	    		                                  18.0f, 20.0f };

    	    private void accumulateCalories(float meters, int seconds) {
    	    	// Clamping to 1 second avoids dividing by zero when two fixes share the same
    	    	// second.
    	    	if(seconds < 1)
    	    		seconds = 1;

    	    	// This converts metres per second to km/h; 5 m in 2 s gives 9 km/h.
    	    	double kmph = (3.6f * meters / seconds);
    	    	int index = 0;
    	    	// This stops at the first table speed not below kmph, but never past the last
    	    	// index.
    	    	while(index < (paceTableKmh.length - 1) && kmph > paceTableKmh[index]) {
    	    		++index;
    	    	}
    	    	//Interpolate the MET value between the two table entries around the current speed.
    	    	if(index > 0) {
    	    		// The fraction says where kmph falls between the two neighbouring table
    	    		// speeds. For example, 6.0 km/h lies between 5.632704 and 6.437376, giving
    	    		// about 0.457, so table A gives 4.3 + 0.457 × 1.7 ≈ 5.08.
    	    		double mets = (kmph - paceTableKmh[index - 1]) / (paceTableKmh[index] - paceTableKmh[index - 1]);
    	    		// Activity type "2" selects table B. The comparison is made on the string form
    	    		// of typeId.
    	    		if(typeId.equalsIgnoreCase(String.valueOf(2)))
    	    			mets = (calorieTableB[index - 1] + mets * (calorieTableB[index] - calorieTableB[index - 1]));
    	    		else
    	    			mets = (calorieTableA[index - 1] + mets * (calorieTableA[index] - calorieTableA[index - 1]));
    	    		// This spreads an hourly rate of mets × 85.4 over the interval. For example,
    	    		// 5.08 for 2 s adds 5.08 × 85.4 / 3600 × 2 ≈ 0.241.
    	    		calories += (mets * 85.4f / 3600.0d) * seconds;
    	    	}
    	    }
    	}

    	private float distance = 0;

    	//Distance covered in the current minute; zeroed at each new minute.
    	private float segmentDistance = 0;

        private final LocationListener locationListener = new GpsListener();

        private long mStartTime = 0;
        private int previousSeconds = 0;//Duration preserved when "Pause" event occurs.
        private int elapsedSeconds = 0;//Duration since last "Resume", or "Start".
        private final int splitIntervalSeconds = 60;
        //Per-minute distance history; element "0" holds the current minute.
        private final int[] paceHistory = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
        private int averagePace = 0;
        private int currentPace = 0;

        private final int tickMs = 1 * 1000;//One second.

    	private final Handler handler = new Handler();
        private final Runnable ticker = new Runnable() {

            public void run() {
                // Removing first guarantees one pending tick even if run is posted twice.
                handler.removeCallbacks(ticker);
                updateStats();
                handler.postDelayed(ticker, tickMs);
            }
        };

        /**
         * Calculates average pace in seconds per unit (km or mile).
         */
        private double estimatePaceSeconds(float distance, int seconds, int distanceUnit) {
        	float convertedDist = MelridorUtils.convertMetersToUnit(distance, distanceUnit);

        	// This returns 0 rather than dividing when either input is zero, and rounds up to
        	// whole seconds. For example, 300 s over 1.2 units gives 250.
        	return (convertedDist == 0 || seconds == 0) ? 0 : Math.ceil(seconds / convertedDist);
        }

        /**
         * Formats seconds as M:SS or H:MM:SS for display.
         */
        private String formatDuration(int seconds, boolean detail) {
        	String sec;
        	String min;
        	String hour;

        	if(seconds < 60) {
        		sec = String.valueOf(seconds);
        		if(detail && sec.length() == 1)
        			sec = "0" + sec;
        		return sec;
        	}
        	else if(seconds < 60 * 60) {
        		min = String.valueOf(seconds / 60);
        		min = (detail && min.length() == 1) ? ("0" + min) : min;
        		// This gives two-digit seconds, so 125 becomes "2:05".
        		sec = formatDuration(seconds % 60, true);//Detailed seconds here.
        		return min + ":" + sec;
        	}
        	else {
        		hour = String.valueOf(seconds / (60 * 60));
        		// A remainder under a minute would otherwise lose its minutes field. So 3605
        		// becomes "1:00:05", while 3725 becomes "1:02:05" because detail pads the minutes.
        		sec = (seconds % (60 * 60)) < 60 ? ("00:" + formatDuration(seconds % (60 * 60), true)) : formatDuration(seconds % (60 * 60), true);
        		return hour + ":" + sec;
        	}
        }

        /**
         * Calculates and publishes current workout stats to the callback.
         * Called every second while tracking is active.
         */
        private void updateStats() {
            Long now = System.currentTimeMillis();

            //Need to check because restoring a session resets this variable to zero.
            if(mStartTime == 0)
                mStartTime = now;

            //Elapsed time in seconds since last "Resume", or "Start".
            elapsedSeconds = (int) ((now - mStartTime) / 1000);
            int timeInSeconds = previousSeconds + elapsedSeconds;
            // Despite its name, this holds the seconds past the last whole minute, 0 to 59.
            int timeInMinutes = timeInSeconds % 60;

            averagePace = (int) estimatePaceSeconds(distance, timeInSeconds, distanceUnit);
            // Current pace uses only this minute's distance and seconds, so it reads 0 on each
            // whole minute.
            currentPace = (int) estimatePaceSeconds(segmentDistance, timeInMinutes, distanceUnit);

            // On each whole minute except time 0, the minute's distance restarts and the history
            // shifts right. The oldest of the 16 entries is dropped.
            if(timeInSeconds != 0 && timeInMinutes == 0) {
    	        segmentDistance = 0;
    	        System.arraycopy(paceHistory, 0, paceHistory, 1, paceHistory.length - 1);
            }

            //Time has elapsed beyond the current minute, calculate % progress of the minute.
            //If no time has elapsed beyond the current minute, assign the distance of the last minute.
	        int progress = (timeInMinutes == 0) ? paceHistory[1] : (int) ((segmentDistance * 10) / (timeInSeconds % 60)) + 1;

	        paceHistory[0] = progress;

	        JSONObject obj = new JSONObject();

	        try {
				obj.put("TotalTime", formatDuration(timeInSeconds, false));
				obj.put("AveragePace", MelridorUtils.formatMinutesSeconds(averagePace));
				obj.put("CaloriesBurned", String.valueOf((int)calories));
				obj.put("TotalDistance", String.format(Locale.getDefault(), "%.2f", MelridorUtils.convertMetersToUnit(distance, distanceUnit)));
				obj.put("CurrentPace", MelridorUtils.formatMinutesSeconds(currentPace));
				obj.put("AverageSpeed", String.format(Locale.getDefault(), "%.2f", 3.6f * distance / timeInSeconds));
				// The value is -1 when there has been no fix, or when the last fix is more than
				// 5000 ms old.
				obj.put("GPSAccuracy", lastLocation == null ? -1 : (System.currentTimeMillis() - lastLocation.getTime() > 5000 ? -1 : lastLocation.getAccuracy()));
	        }
	        catch(JSONException ignore) {
	        }

	        trackerCallback.publish(obj);
        }

        private void writeGpxHeader() {
        	appendToFile("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        				 "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"" +
        				 " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
        				 " xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"" +
        				 " xmlns:gpxdata=\"http://www.topografix.com/GPX/1/0\"" +
	             		 " version=\"1.1\" creator=\"Android MelriDor RUN App\"" +
						 " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">" +
						 "<trk><name/><desc/>" +
						 String.format("<time>%s</time>", MelridorUtils.formatDate(startDate, "yyyy-MM-dd\'T\'HH:mm:ss\'Z\'")) +//Time stamp of this header.
        				 "<trkseg>");
        }

        private float calories = 0;
        private boolean resumed = false;
        //The previous location is needed exclusively for calculation of "distance" in track segment "trkpt" element.
        private Location lastLocation = null, previousLocation = null;

        //Note this method also appends the track point's "status" element,
        //which indicates ("resume" or "normal") if this track point is
        //the first point recorded after a "pause" status occurred.
    	private void writeTrackPoint(Location location) {
			appendToFile(String.format(Locale.US, "<trkpt lon=\"%.6f\" lat=\"%.6f\">", location.getLongitude(), location.getLatitude()) +
						 String.format(Locale.US, "<ele>%.6f</ele>", location.getAltitude()) +
						 //Only seconds precision is recorded.
						 String.format("<time>%s</time>", MelridorUtils.formatDate(new Date(location.getTime()), "yyyy-MM-dd\'T\'HH:mm:ss\'Z\'")) +
						 "<extensions><gpxtpx:TrackPointExtension>" +
						 "<gpxtpx:hr>0</gpxtpx:hr>" +//BPM
						 "<gpxtpx:cad>0</gpxtpx:cad>" +//Cadence
						 String.format(Locale.US, "<gpxtpx:speed>%.6f</gpxtpx:speed>", location.getSpeed() * 3.6) +//Kilometres per hour
						 String.format(Locale.US, "<gpxtpx:distance>%.6f</gpxtpx:distance>", previousLocation == null ? 0 : previousLocation.distanceTo(location)) +//Unit: meters
						 String.format("<gpxtpx:status>%s</gpxtpx:status>", resumed ? "resume" : "normal") +
						 "</gpxtpx:TrackPointExtension></extensions></trkpt>");
			//Set this flag false in order to clear the pause/resume status.
			if(resumed)
				resumed = false;
			//Because "distance" is recorded in this method, we need to keep previous location for convenience.
			previousLocation = location;
    	}

        private void writeGpxFooter() {
        	appendToFile("</trkseg><extensions><commit>1</commit><title/><description/>" +
        				 String.format("<timezone>%s</timezone>", MelridorUtils.formatDate(startDate, "Z")) +//+0800, for example
        				 "<visibility>0</visibility>" +
        				 String.format("<typeID>%s</typeID>", typeId) +//The activity type ID
        				 String.format("<ownerID>%s</ownerID>", gid) +
        				 "<sourceName>MelriDor_RUN_App_Android</sourceName>" +
        				 String.format(Locale.getDefault(), "<sourceID>%s</sourceID>", String.valueOf((int)(startDate.getTime() / 1000))) +//Start timestamp in seconds as the session ID
        				 "<nmeaVer>2</nmeaVer>" +
        				 "<stats><avgPressure>0</avgPressure><avgHeartbeats>0</avgHeartbeats><steps>0</steps>" +
        				 String.format(Locale.US, "<distance>%f</distance>", distance) +//Unit: meters
        				 String.format(Locale.US, "<calories>%f</calories>", calories) +//Total calories
        				 String.format(Locale.getDefault(), "<duration>%d</duration>", previousSeconds + elapsedSeconds) +//Total time in seconds
        				 "<totalClimb>0</totalClimb>" +
        				 String.format(Locale.getDefault(), "<startTime>%s</startTime>", MelridorUtils.formatDate(startDate, "yyyy-MM-dd\'T\'HH:mm:ss\'Z\'")) +
        				 "<avgTemperature>0</avgTemperature></stats></extensions></trk></gpx>");
        }

        private void appendToFile(String data) {
    		// Nothing is written unless createGpxFile has already made the file. Write errors are
    		// swallowed.
    		File log = new File(GetFreeSpace.getPath_with_EnoughSpace(0, ActivityTrackerService.this) + File.separator + "ActivityTrackerActivity" + File.separator + fileName);
    		if(log.exists()) {
    			try {
    				FileOutputStream fStream = new FileOutputStream(log, true);
    				OutputStreamWriter oWriter = new OutputStreamWriter(fStream);
    				oWriter.append(data);
    				oWriter.close();
    				fStream.flush();
    				fStream.close();
    			}
    			catch(Exception ignore) {
    			}
    		}
    	}

        private void createGpxFile() {
        	try {
        		String path = GetFreeSpace.getPath_with_EnoughSpace(0, ActivityTrackerService.this);
        		if(path != null) {
        			File folder = new File(path + File.separator + "ActivityTrackerActivity");

        			// mkdir creates only the last folder level. Each step is checked again before
        			// the next one.
        			if(!folder.exists())
        				folder.mkdir();

        			if(folder.exists()) {
        				path = path + File.separator + "ActivityTrackerActivity" + File.separator + fileName;
        				File log = new File(path);

        				if(!log.exists())
        					log.createNewFile();

        				// The header is written only once the file exists.
        				if(log.exists())
        					writeGpxHeader();
        			}
        		}
        	}
        	catch (Exception ignore) {
        	}
    	}

		//For managing the flow of control of text-to-speech service.
		private AudioManager audioManager;
		private TextToSpeech tts;
		private boolean ttsReady = false;
		private boolean repeatAnnouncements = false;
		private int repeatCount = 0;
		private final int maxRepeats = 3;
		private long lastSpeechTime = 0;

		private final TextToSpeech.OnInitListener ttsInitListener = new TextToSpeech.OnInitListener() {

			private ProgressDialog progressDialog = null;
			private AlertDialog dialog = null;
			private final String apkName = "GoogleTTS.apk";

			public void onInit(int version) {
				Locale fmt;
				switch(MelridorUtils.getLocale(ActivityTrackerService.this)) {
					case zhrTW:
					case zhrCN:
						fmt = Locale.CHINESE;
						break;
					default:
						fmt = Locale.US;
				}

				// A negative result from isLanguageAvailable means the language is missing or
				// unsupported.
				if(tts == null || tts.isLanguageAvailable(fmt) < 0) {
					//Language data not available, then prompt for installing.
					showTtsInstallDialog();
				}
				else {
					ttsReady = true;
					audioManager = (AudioManager) ActivityTrackerService.this.getSystemService(Context.AUDIO_SERVICE);
					tts.setLanguage(fmt);
					tts.setSpeechRate(0.75f);

					tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

						@Override
						public void onUtteranceCompleted(String arg0) {

		    				boolean abandonAudioFocus = true;
		    				if(repeatAnnouncements) {
		    					//Stop repeating if the announcement started too long ago or was repeated enough.
		    					if(System.currentTimeMillis() - lastSpeechTime >= 4000)
		    						repeatCount = 0;
		    					else if(repeatCount >= maxRepeats)
		    						repeatCount = 0;
		    					else {
		    						++repeatCount;
		    						announceProgress();
		    						// Audio focus is kept while a repeat is still to follow, and
		    						// released only after the last one.
		    						abandonAudioFocus = false;
		    					}
		    				}

		    				if(abandonAudioFocus && audioManager != null)
		    					audioManager.abandonAudioFocus(null);
			    		}
			    	});
				}
			}

			private void showTtsInstallDialog() {
	    		// The install prompt appears only when an activity is attached.
	    		if(activity != null) {
	    			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    			builder.setCancelable(false);
	    			View v = activity.getLayoutInflater().inflate(R.layout.dialog_check_google_tts, null);
					builder.setView(v);

					dialog = builder.create();
					if(!activity.isFinishing()) {
						dialog.show();
					}

					v.findViewById(R.id.tv_checktts_notnow).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if(dialog != null) { dialog.dismiss(); dialog = null; }
						}
					});

					v.findViewById(R.id.tv_checktts_guide).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent();
							intent.setAction("com.android.settings.TTS_SETTINGS");
							// NEW_TASK is needed for the settings screen to start as its own task.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							try {
								activity.startActivity(intent);
								activity.finish();
							}
							catch (ActivityNotFoundException ex) {
								// Unsupported TTS
								Toast.makeText(getApplicationContext(), "unsupported TTS", Toast.LENGTH_SHORT).show();
							}
						}
					});

					v.findViewById(R.id.tv_checktts_download).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							startTtsDownload();
							if(dialog != null) { dialog.dismiss(); dialog = null; }
						}

						private void startTtsDownload() {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			    			builder.setCancelable(false);
			    			builder.setMessage(getString(R.string.String_Download_TTS_MSG));
			    			builder.setNeutralButton(getString(R.string.String_Download_TTS_BTN_POS), new DialogInterface.OnClickListener() {

			    				@Override
			    				public void onClick(DialogInterface dialog, int which) {
			    					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")));
			    					activity.finish();
			    				}
			    			});

			    			if(!activity.isFinishing()) {
			    				builder.show();
			    			}
			    		}
					});
	    		}
			}
		};

		private final String logTag = "ActivityTrackerActivity";

    	private String fileName = "";
    	private String gid = "";
    	private String typeId = "";
    	private Date startDate;
    	private Activity activity;
    	private int distanceUnit = 0;
    	private final int updateIntervalMs = 1 * 1000;//1 second.
    	private float lastAnnouncedDistance = 0;
        private boolean tracking = false;

        private void speak(String text, boolean doRepeat) {
        	// The repeat flag is set even when TTS is not ready yet.
        	repeatAnnouncements = doRepeat;
        	if(ttsReady && tts != null) {
        		HashMap<String, String> myHashAlarm = new HashMap<String, String>();
        		// Without an utterance ID, the utterance-completed listener is not called, and
        		// repeats would never run.
        		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "SOME MESSAGE");
        		if(audioManager != null)
        			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        		lastSpeechTime = System.currentTimeMillis();
        		// QUEUE_FLUSH drops any utterance still queued, so a pause or stop cuts off an
        		// announcement in progress.
        		tts.speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        	}
        }

        private SharedPreferences prefs;

        //To help announce the shorter version format of Time under some standard period.
        private String formatSpokenTime(int timeInSeconds) {
        	int hour, minute, second;
			hour = minute = second = 0;
			// Both thresholds are strict comparisons. Exactly 3600 is spoken as 60 minutes, and
			// exactly 60 as 60 seconds.
			if(timeInSeconds > 60 * 60) {
				hour = timeInSeconds / (60 * 60);
				timeInSeconds -= hour * 60 * 60;
			}
			if(timeInSeconds > 60) {
				minute = timeInSeconds / 60;
				timeInSeconds -= minute * 60;
			}
			second = timeInSeconds;

			String timeSpeakingText = "";
			if(hour > 0) {
				timeSpeakingText += "" + String.valueOf(hour) + ((hour < 2) ? getString(R.string.String_TTS_Hour) : getString(R.string.String_TTS_Hours));
			}
			if(minute > 0) {
				timeSpeakingText += String.valueOf(minute) + ((minute < 2) ? getString(R.string.String_TTS_Min) : getString(R.string.String_TTS_Minutes));
			}
			if(second > 0) {
				timeSpeakingText += String.valueOf(second) + ((second < 2) ? getString(R.string.String_TTS_Sec) : getString(R.string.String_TTS_Secs));
			}

			// Zero seconds yields an empty string. stop relies on this to leave out the
			// average-pace phrase.
			return timeSpeakingText;
        }

        private float getDistanceInUnit() {
        	// Distance is in metres. For example, 5000 m gives 5.00 km, or 3.11 miles using
        	// 0.6213712.
        	return (float) ((distanceUnit == 0) ? (distance / 1000) : ((distance * 0.6213712f) / 1000));
        }

        private String getUnitLabel() {
        	// Any value below 2 takes the singular label, so 1.50 km is spoken as "km".
        	return (distanceUnit == 0) ? ((getDistanceInUnit() < 2) ? getString(R.string.String_TTS_KM) : getString(R.string.String_TTS_KMS)) : ((getDistanceInUnit() < 2) ? getString(R.string.String_TTS_Mile) : getString(R.string.String_TTS_Miles));
        }

        private void announceProgress() {
        	String announcement =
        					getString(R.string.String_TTS_Time) + formatSpokenTime(previousSeconds + elapsedSeconds) + "." +
				    		getString(R.string.String_TTS_Distance) +
				    		String.format(Locale.getDefault(), "%.2f", getDistanceInUnit()) +
				    		getUnitLabel() + "." +
				    		getString(R.string.String_TTS_AVG_Pace) + getString(R.string.String_TTS_Per) + getUnitLabel() + formatSpokenTime(averagePace);
        	if(!typeId.equals(String.valueOf(32)))//Activity type 32 is not announced.
        		speak(announcement, true);
        }

        public void attach(Activity activity) {
        	this.activity = activity;
        	// TTS initialises asynchronously. Until onInit sets ttsReady, speak does nothing.
        	tts = new TextToSpeech(ActivityTrackerService.this, ttsInitListener);//This is the context.
        }
    }

    private TrackerCallback trackerCallback;
    private TrackerBinder binder;

    /**
     * Called when an activity binds to this service.
     * Creates and returns a new TrackerBinder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
		// Each bind replaces the binder, and onUnbind cleans up only the latest one.
		return (binder = new TrackerBinder());
	}

    /**
     * Called when all clients unbind from this service.
     * Cleans up resources via binder.onDestroy().
     */
    @Override
    public boolean onUnbind(Intent intent) {
    	if(binder != null)
    		binder.onDestroy();

        return super.onUnbind(intent);
    }
}
