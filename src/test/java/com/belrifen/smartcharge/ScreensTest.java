/*
 * Robolectric tests for the screens that need no charger: the guide pager and its redirect on a
 * second launch, the battery settings screen's mode dialog and steppers, and the system settings
 * steppers. Each test sets static Config fields before building its activity. It then clicks or
 * touches views and checks both the shown text and Config. The paused main looper is advanced with
 * idle so that delayed posts run.
 */
package com.belrifen.smartcharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** What needs no charger: the first-run guide, battery settings, system settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The view must be a TextView or a subclass, or the cast throws ClassCastException.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Advances the main looper's clock by ms and runs every task due in that time, including
	 * delayed posts such as the repeat of a held button.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void guideShowsFivePagesOnceThenOpensTheStartPage() {
		GuidePageActivity guide = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
		assertEquals(guide.getString(R.string.stepOneSkyrc), text(guide, R.id.stepOne_tv));
		((ViewPager) guide.findViewById(R.id.guidePages)).setCurrentItem(4);
		// Gives the pager's posted work time to run before the fifth page's views are read.
		idle(100);
		assertEquals(guide.getString(R.string.stepFiveSkyrc), text(guide, R.id.stepFive_tv));
		assertEquals(guide.getString(R.string.afterstepSkyrc), text(guide, R.id.afterstep_btn));
		guide.findViewById(R.id.afterstep_btn).performClick();
		assertEquals(StartPage.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

		// A second build within the same test must finish at once and forward straight to
		// StartPage, because the first run's click carries over.
		GuidePageActivity again = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
		assertTrue(again.isFinishing());
		assertEquals(StartPage.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void batterySettingsStepAndHoldWithinTheLimits() {
		// Config is static and shared by all tests, so each test sets every field it reads before
		// building the activity.
		Config.modeid = 0;
		Config.cycletimes = 11;
		Config.setToAll = false;
		BatterysetActivity set = Robolectric.buildActivity(BatterysetActivity.class).setup().get();
		assertEquals(View.VISIBLE, set.findViewById(R.id.chargemode_layout).getVisibility());

		set.findViewById(R.id.battery_mode_value).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertEquals("Cycle", text(set, R.id.battery_mode_value));
		assertEquals(4, Config.modeid);
		assertEquals(View.GONE, set.findViewById(R.id.chargemode_layout).getVisibility());
		assertEquals(View.VISIBLE, set.findViewById(R.id.cyclemode_layout3).getVisibility());

		// From 11, two clicks give 12, so the second click is held at a limit.
		View plus = set.findViewById(R.id.cyclemode_cycle_plus_btn);
		plus.performClick();
		plus.performClick();
		assertEquals("12", text(set, R.id.cyclemode_cycle_value));
		assertEquals(12, Config.cycletimes);

		// held down: one step every repeatTime ms until released, never below the minimum
		View minus = set.findViewById(R.id.cyclemode_cycle_minus_btn);
		long down = SystemClock.uptimeMillis();
		minus.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Covers one second plus five repeat periods; 12 must fall below 10, at least three steps.
		idle(1000 + 5 * SystemsetActivity.repeatTime);
		int held = Config.cycletimes;
		assertTrue(held < 10);
		// The up event reuses the down time. The extra second that follows must leave the value
		// unchanged, so the repeat stops on release.
		minus.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		idle(1000);
		assertEquals(held, Config.cycletimes);
		assertEquals(String.valueOf(held), text(set, R.id.cyclemode_cycle_value));
		// Fifteen clicks are more than enough to reach the minimum and then press against it.
		for (int i = 0; i < 15; i++)
			minus.performClick();
		assertEquals(Config.cycletimes_min, Config.cycletimes);

		set.findViewById(R.id.batterysettoall_btn).performClick();
		assertTrue(Config.setToAll);
		assertEquals(R.drawable.checkbox1,
				shadowOf(set.findViewById(R.id.batterysettoall_btn).getBackground()).getCreatedFromResId());
		set.findViewById(R.id.batterysettoall_btn).performClick();
		assertEquals(false, Config.setToAll);
	}

	@Test
	public void systemSettingsStepWithinLimitsAndShowOff() {
		Config.system_cutv = 1410;
		Config.system_trickle = 10;
		Config.system_temp = 69;
		SystemsetActivity sys = Robolectric.buildActivity(SystemsetActivity.class).setup().get();
		// 1410 is shown as volts with two decimals.
		assertEquals("1.41V", text(sys, R.id.system_cutv_value));

		sys.findViewById(R.id.system_cutv_minus_btn).performClick();
		sys.findViewById(R.id.system_cutv_minus_btn).performClick();
		assertEquals("OFF", text(sys, R.id.system_cutv_value));
		assertEquals(0, Config.system_cutv);
		// Two steps down from 1410 reach OFF, stored as 0. One step up from OFF lands on 1.40V.
		sys.findViewById(R.id.system_cutv_plus_btn).performClick();
		assertEquals("1.40V", text(sys, R.id.system_cutv_value));

		// A trickle of 10 steps straight to OFF, and a further minus keeps it at 0.
		sys.findViewById(R.id.system_trickle_minus_btn).performClick();
		assertEquals("OFF", text(sys, R.id.system_trickle_value));
		sys.findViewById(R.id.system_trickle_minus_btn).performClick();
		assertEquals(0, Config.system_trickle);
		sys.findViewById(R.id.system_trickle_plus_btn).performClick();
		assertEquals("10mA", text(sys, R.id.system_trickle_value));

		// From 69, the second click is held at the 70℃ maximum.
		sys.findViewById(R.id.system_temp_plus_btn).performClick();
		sys.findViewById(R.id.system_temp_plus_btn).performClick();
		assertEquals("70\u2103", text(sys, R.id.system_temp_value));
		assertEquals(Config.system_temp_max, Config.system_temp);
	}
}
