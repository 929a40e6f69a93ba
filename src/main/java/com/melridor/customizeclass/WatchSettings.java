/*
 * Holds a single int setting that uses -1 when there is no data. The default constructor always
 * sets -1. The context constructor reads the value from the database. The setter can overwrite it
 * afterwards.
 */
package com.melridor.customizeclass;

import android.content.Context;

import com.melridor.contract.DeviceContract.DeviceModel;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.StepRecord2;

public class WatchSettings {

	private int maxHeartRate;
	
	public WatchSettings()
	{
		maxHeartRate = -1;
	}
	
	public WatchSettings(Context context,DeviceModel device)
	{
		boolean hasData = false;
		if(context != null)
		{
			String deviceType = MelridorUtils.getDeviceTypeName(device);
			if(MelridorUtils.getDatabase(context).getDeviceInfo(deviceType) != null)
			{
				try
				{
					StepRecord2 data = MelridorUtils.getDatabase(context).getLatestStepGoal();
					// 10000 is kept when no step record exists; otherwise the record's own goal
					// replaces it.
					int stepGoal = 10000;
					if(data != null)
					{
						stepGoal = data.getStepGoal();
					}
					maxHeartRate = stepGoal;
					// hasData turns true only after the value is stored. A null context, no device
					// info for the type name, or an exception inside the try therefore ends in the
					// -1 fallback below.
					hasData = true;
				}
				catch(Exception ex)
				{
					
				}
			}
		}
		if(!hasData)
		{
			maxHeartRate = -1;
		}
	}

	public int getMaxHeartRate() {
		return maxHeartRate;
	}

	public void setMaxHeartRate(int maxHeartRate) {
		this.maxHeartRate = maxHeartRate;
	}
	
}
