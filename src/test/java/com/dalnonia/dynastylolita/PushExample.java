/*
 * Runs the whole path once and prints each step. ShowNotification schedules an alarm, firing it
 * posts a notification, tapping that notification starts the game activity, and ClearNotification
 * leaves the count that is printed last.
 */
package com.dalnonia.dynastylolita;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The game's and the phone's part, once: see the README. */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
	@Test
	public void run() throws Exception {
		Robolectric.buildActivity(DynastyLolitaInitActivity.class).setup();
		var app = RuntimeEnvironment.getApplication();
		// The -Dcontent, -Dhour and -Drepeat properties override the defaults. Repeat is on only
		// for the text true, in any letter case, and a non-numeric hour makes parseInt throw.
		DynastyLolitaPush.ShowNotification(1, System.getProperty("content", "Come back"),
				Integer.parseInt(System.getProperty("hour", "21")), Boolean.getBoolean("repeat"));
		var alarms = shadowOf(app.getSystemService(AlarmManager.class));
		var alarm = alarms.peekNextScheduledAlarm();
		System.out.println("alarm at " + new Date(alarm.triggerAtTime) + ", repeats every " + alarm.interval + " ms");

		// Idling the looper after firing lets the alarm's broadcast post before index 0 is read.
		// With nothing posted, get(0) would throw.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		var notifications = shadowOf(app.getSystemService(NotificationManager.class));
		Notification n = notifications.getAllNotifications().get(0);
		System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT));

		n.contentIntent.send();
		System.out.println("tap starts " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		DynastyLolitaPush.ClearNotification();
		System.out.println("left after clear: " + notifications.size());
	}
}
