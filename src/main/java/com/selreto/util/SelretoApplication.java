/*
 * Builds the Selreto instance at process start, but not inside Azure Engagement's dedicated
 * process, where the app's services are not needed.
 */
package com.selreto.util;

import android.support.multidex.MultiDexApplication;

import com.microsoft.azure.engagement.EngagementAgentUtils;

public class SelretoApplication extends MultiDexApplication
{

	@Override
	public void onCreate()
	{
		super.onCreate();

		if (!EngagementAgentUtils.isInDedicatedEngagementProcess(this))
		{
			Selreto.get(this);
		}
	}

}
