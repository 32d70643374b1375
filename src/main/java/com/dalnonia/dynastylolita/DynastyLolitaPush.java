/*
 * Schedules local notifications with AlarmManager and shows them when the alarm broadcast arrives.
 * ShowNotification, run against Unity's current activity, puts the title and content in a
 * broadcast intent and sets a one-shot or daily wakeup alarm at the start of the given hour.
 * onReceive handles that broadcast only while the app is not the top foreground task, and posts a
 * notification that opens the launch activity. Notification ids come from the shared static
 * counter m_nLastID, which onReceive increments and ClearNotification walks back down before
 * resetting it to zero.
 */
package com.dalnonia.dynastylolita;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import czk.jdws.cn.R;

import java.util.Calendar;
import java.util.List;

public class DynastyLolitaPush extends BroadcastReceiver {
	/**
	 * Id for the next notification onReceive posts; ids 0 through m_nLastID-1 have been used since
	 * the last clear.
	 */
	private static int m_nLastID = 0;
	
	public static void ClearNotification()
	{
	    Activity activity = UnityPlayer.currentActivity;
		NotificationManager notificationManager = (NotificationManager)activity.getSystemService (Context.NOTIFICATION_SERVICE);
		// Walks from m_nLastID down to 0 inclusive; after three notifications (ids 0, 1, 2) the
		// counter is 3, so ids 3, 2, 1 and 0 are cancelled.
		for(int i = m_nLastID; i >= 0; i--)
		{
			notificationManager.cancel(i);
		}
		
		m_nLastID = 0;
	}
	
	public static void ShowNotification(int pID, String pContent,int pHour, boolean pIsRepeat) throws IllegalArgumentException
	{
	    if(pHour < 0)
	    {
	        throw new IllegalArgumentException("The param: pHour < 0"); 
	    }
		
	    Activity activity = UnityPlayer.currentActivity;
		Log.i("jdws", "ShowNotification");
		Intent intent=new Intent("UNITY_NOTIFICATOR");
		  
		intent.putExtra("appname","姬斗无双");
		intent.putExtra("title", "姬斗无双");
		intent.putExtra("content", pContent);
		intent.setAction("UNITY_NOTIFICATOR");
		// pID is the request code, so calling again with the same pID reuses this PendingIntent
		// with updated extras, and the alarm set below replaces the earlier one for that id.
		PendingIntent broadcastIntent = PendingIntent.getBroadcast(activity, pID,intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager manager=(AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

		Calendar calendar = Calendar.getInstance();
		
		// The value is applied as the hour of day, at the start of that hour
	    calendar.set(Calendar.HOUR_OF_DAY, pHour);
	    calendar.set(Calendar.MINUTE, Calendar.getInstance().getActualMinimum(Calendar.MINUTE));
	    calendar.set(Calendar.SECOND, Calendar.getInstance().getActualMinimum(Calendar.SECOND));
	    // If the hour has already passed today, for example 08:00 when it is now 09:30, the alarm
	    // moves to 08:00 tomorrow.
	    if(calendar.before(Calendar.getInstance()))
	    {
	        calendar.add(Calendar.DATE, 1);
	    }
	    long alarmTime = calendar.getTimeInMillis();
		
		Log.i("jdws", "alarmTime" + alarmTime);
		
		if(pIsRepeat)
		{
		    // Repeats every 24 hours from alarmTime.
		    manager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY, broadcastIntent);		    
		} 
		else 
		{
		    manager.set(AlarmManager.RTC_WAKEUP, alarmTime, broadcastIntent);      
		}
	}        
	  	
	@SuppressWarnings("deprecation")
	protected static boolean isTopActivity(Context context) {
		   String packageName = context.getPackageName();
	       ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		   // Only the top task is fetched; the app counts as on top only if that task's top
		   // activity is in this package and the process importance is foreground.
		   List<RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);            
		   ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
		   ActivityManager.getMyMemoryState(state);
		   if (runningTaskInfos.size() > 0) {
		            Log.d("test", "---------------包名-----------"+runningTaskInfos.get(0).topActivity.getPackageName());
		            if (packageName.equals(runningTaskInfos.get(0).topActivity.getPackageName())
		                    && state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
		                return true;
		            }
		    }
		     return false;
		}
		
	

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// No notification is posted while the player is already in the app.
		if(isTopActivity(context) == true )
		{
			return;
		}
		String action = intent.getAction();
		
		if(action.equals("UNITY_NOTIFICATOR")==false){
			return;
		}
		
		Class activityClass;
		try {
			// If this activity cannot be loaded, the broadcast is dropped and the counter is left
			// unchanged.
			activityClass = context.getClassLoader().loadClass("com.dalnonia.dynastylolita.DynastyLolitaInitActivity");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		Bundle bundle = intent.getExtras();
		NotificationManager notifyManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder  builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.smallicon);
		builder.setTicker((String)bundle.get("content"));
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.smallicon);
		
		builder.setLargeIcon(bitmap);
		builder.setContentTitle((String)bundle.get("title"));
		builder.setContentText((String)bundle.get("content"));
		builder.setAutoCancel(true);
		
		
		Intent resultIntent = new Intent(context, activityClass);
		// Uses the current id as the request code so that each notification gets its own
		// PendingIntent, and FLAG_ONE_SHOT lets it fire only once.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				context,
				m_nLastID,
			 	resultIntent,
				PendingIntent.FLAG_ONE_SHOT);
		builder.setContentIntent(resultPendingIntent);
		
		Notification notification = builder.build();
		notifyManager.notify(m_nLastID, notification);
		
		// The increment comes after notify so that the range ClearNotification cancels covers the
		// id just used.
		m_nLastID ++ ;
		
	}

}
