/*
 * Robolectric tests that call DynastyLolitaPush only through its static ShowNotification and
 * ClearNotification methods and its receiver's onReceive. Each test starts from launchGame, so the
 * game activity exists and UnityPlayer.currentActivity is set. A test then either checks the alarm
 * that was scheduled or fires the alarms and reads the notifications posted. The receiver must
 * handle the broadcast before the NotificationManager shadow is read.
 */
package com.dalnonia.dynastylolita;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import czk.jdws.cn.R;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DynastyLolitaPushTest {
	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void launchGame() {
		Robolectric.buildActivity(DynastyLolitaInitActivity.class).setup();
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
	}

	private List<Notification> fireAllAndGetPosted() {
		// Every scheduled alarm is fired, not only the next one, and the main looper is then idled
		// so queued work runs before the notifications are read.
		for (var alarm : alarms.getScheduledAlarms()) alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	@Test
	public void scheduleSetsAlarmAtNextOccurrenceOfHour() {
		DynastyLolitaPush.ShowNotification(1, "Come back", 0, false);
		var alarm = alarms.getNextScheduledAlarm();
		// With 0 as the third argument, today's 00:00 has already passed, so the alarm falls on
		// tomorrow's start of day. Dividing triggerAtTime by 1000 drops the milliseconds before
		// the comparison.
		long tomorrow = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(tomorrow, alarm.triggerAtTime / 1000);
		assertEquals(0, alarm.interval);
		Intent sent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("UNITY_NOTIFICATOR", sent.getAction());
		assertEquals("Come back", sent.getStringExtra("content"));
	}

	@Test
	public void deliverPostsNotificationFromAlarm() {
		DynastyLolitaPush.ShowNotification(1, "Come back", 9, false);
		List<Notification> posted = fireAllAndGetPosted();
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals("Come back", n.extras.get(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.smallicon, n.getSmallIcon().getResId());
		// A set FLAG_AUTO_CANCEL bit means a tap also removes the notification.
		assertNotEquals(0, n.flags & Notification.FLAG_AUTO_CANCEL);
	}

	@Test
	public void rescheduleUnderSameIdShowsNewText() {
		DynastyLolitaPush.ShowNotification(1, "A", 9, false);
		DynastyLolitaPush.ShowNotification(1, "B", 9, false);
		// Both calls use id 1, so the test passes only if the later text is the one that gets
		// posted.
		assertEquals("B", fireAllAndGetPosted().get(0).extras.get(Notification.EXTRA_TEXT));
	}

	@Test
	public void tapOpensGame() throws Exception {
		DynastyLolitaPush.ShowNotification(1, "Come back", 9, false);
		fireAllAndGetPosted().get(0).contentIntent.send();
		assertEquals(DynastyLolitaInitActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void clearCancelsAllPosted() {
		DynastyLolitaPush.ShowNotification(1, "One", 9, false);
		DynastyLolitaPush.ShowNotification(2, "Two", 10, false);
		assertEquals(2, fireAllAndGetPosted().size());
		// The next call fires whatever alarms are still scheduled. Zero posted means the clear
		// keeps those alarms from posting as well as removing the shown notifications.
		DynastyLolitaPush.ClearNotification();
		assertEquals(0, fireAllAndGetPosted().size());
	}

	@Test
	public void negativeValueIsRefusedAndSetsNoAlarm() {
		// The refusal must come before any alarm is set, or the list below would hold one.
		assertThrows(IllegalArgumentException.class, () -> DynastyLolitaPush.ShowNotification(1, "A", -1, false));
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void repeatSetsDailyInterval() {
		DynastyLolitaPush.ShowNotification(1, "Come back", 9, true);
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.getNextScheduledAlarm().interval);
	}

	@Test
	public void postedOnlyWhileGameNotInFront() {
		RunningTaskInfo task = new RunningTaskInfo();
		task.topActivity = new ComponentName(app, DynastyLolitaInitActivity.class);
		var manager = app.getSystemService(ActivityManager.class);
		// The game's activity is now the top task, so the first fired alarm posts nothing.
		shadowOf(manager).setTasks(List.of(task));
		DynastyLolitaPush.ShowNotification(1, "Come back", 9, false);
		assertEquals(0, fireAllAndGetPosted().size());
		// The task stays on top but the process is marked cached, and the second alarm posts. So
		// the top task alone does not count as in front.
		manager.getRunningAppProcesses().get(0).importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		DynastyLolitaPush.ShowNotification(1, "Come back", 9, false);
		assertEquals(1, fireAllAndGetPosted().size());
	}

	@Test
	public void nothingPostedForAnotherAction() {
		// No alarm is scheduled here, so the helper only idles and reads whatever the unknown
		// action may have posted.
		new DynastyLolitaPush().onReceive(app, new Intent("OTHER"));
		assertEquals(0, fireAllAndGetPosted().size());
	}
}
