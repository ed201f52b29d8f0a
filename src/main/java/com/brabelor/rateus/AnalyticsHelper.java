package com.brabelor.rateus;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class will be used as GoogleAnalyticsHelper for
 * entire app and use these methods for start/stop activity
 * and tracking event using Google analytics. 
 */
public class AnalyticsHelper {
	Context context;
	Activity activity;

	/**
	 * A single shared instance serves the whole app.
	 */
	static AnalyticsHelper analyticsHelper;
	
	String strGoogle_Analytics_ID;
	
	/**
	 * This method will create single instance of {@link AnalyticsHelper}
	 * @param context
	 * @return singleton instance of {@link AnalyticsHelper}
	 */
	public static AnalyticsHelper getInstance(Activity context){
		// Each call points the shared instance at the latest activity. That activity stays
		// referenced until the next call.
		if(analyticsHelper != null){
			analyticsHelper.activity = context;
			analyticsHelper.context = context;
			return analyticsHelper;
		}else{
			analyticsHelper = new AnalyticsHelper(context);
			return analyticsHelper;
		}
	}
	
	private AnalyticsHelper(Activity context){
		this.context = context;
		this.activity = context;
	}
	
	/**
	 * This method will contain code for tracking google analytics events,
	 * @param Category
	 * @param Action
	 * @param Label
	 * @param Value
	 */
	public void TrackEvent(String Category, String Action, String Label, Long Value){
		// Flurry always receives 0 as the value. Only Google Analytics receives Value, which may
		// be null, as every caller here passes.
		FlurryHelper.getInstance(analyticsHelper.activity).logUIEvent(Category, Action, Label, 0);
		
		if(analyticsHelper != null)
		{
			EasyTracker easyTracker = EasyTracker.getInstance(analyticsHelper.context);
			easyTracker.send(MapBuilder.createEvent(Category, Action, Label, Value).build());
		}
	}
	/**
	 * This method is used to track screen name when activity start, supports google analytics
	 * @param Screenname
	 */
	public void TrackScreenStarted(String Screenname){
		
		FlurryHelper.getInstance(analyticsHelper.activity).logScreenStarted(Screenname, getCurrentTimeStamp());
		
		// Both set method and tracking screen name should required to track screen properly using google analytics
		EasyTracker easyTracker = EasyTracker.getInstance(activity);
		// This screen name value will remain set on the tracker and
		// sent with
		// hits until it is set to a new value or to null.
		easyTracker.set("&cd",Screenname + " Screen Started");
		easyTracker.send(MapBuilder
				.createAppView()
				.build()
				);
	}
	
	/**
	 * This method is used to track screen name when activity stop, supports google analytics
	 * @param Screenname
	 */
	public void TrackScreenStopped(String Screenname){
		
		FlurryHelper.getInstance(analyticsHelper.activity).logScreenStopped(Screenname, getCurrentTimeStamp());
		
		// Both set method and tracking screen name should required to track screen properly using google analytics
		EasyTracker easyTracker = EasyTracker.getInstance(activity);
		// This screen name value will remain set on the tracker and
		// sent with
		// hits until it is set to a new value or to null.
		easyTracker.set("&cd",Screenname + " Screen Stopped");
		easyTracker.send(MapBuilder
				.createAppView()
				.build()
				);
	}
	
	/**
	 * This method is use to call every time on activity's onStart event
	 * @param strTrackerId 
	 * @param Screenname
	 */
	public void onStart(String strTrackerId, String Screenname){
		analyticsHelper.strGoogle_Analytics_ID = strTrackerId;
		
		// Tracker for google Analytics with the given tracking ID
		GoogleAnalytics.getInstance(analyticsHelper.context).getTracker(strTrackerId);
		
		// Track screen start
		TrackScreenStarted(Screenname);
	}
	
	/**
	 * This method is use to call every time on activity's onStop event
	 */
	public void onStop(String Screenname){
		// Track screen stop
		TrackScreenStopped(Screenname);
	}
	
	/**
	 * This method returns currentTimeStamp in given format
	 * @return currentTimeStamp if sucessed, else return 0
	 */
	public String getCurrentTimeStamp(){
		// A new formatter is built on every call because SimpleDateFormat is not thread-safe. It
		// uses the default locale and time zone, with hours first and then day-month-year.
		SimpleDateFormat defaultDateFormatter = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
		String strCurrentTimeStamp = defaultDateFormatter.format(new Date()) ;
		if(strCurrentTimeStamp != null)
			return strCurrentTimeStamp;
		else
			return String.valueOf(0);
	}
}
