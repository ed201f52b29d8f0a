package com.brabelor.rateus;

import android.app.Application;

/**
 * Application class of the app.
 */
public class MyApplication extends Application
{
	@Override
	public void onCreate()
	{
		// No app-wide setup is done beyond the framework default.
		super.onCreate();
	}
}
