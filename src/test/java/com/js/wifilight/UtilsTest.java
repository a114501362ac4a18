/*
 * Checks Utils.getCurrentProgress against the real clock for modes 1, 4 and 2, and
 * Utils.generateLightingFreqencyTime across midnight. The expected levels depend on the current
 * minute. progress() returns null when the minute changed between reading now() and computing, and
 * the tests loop until a pass lands within one minute. setUp gives the shared application a fresh
 * Profile, so each test edits only the schedules and effects it sets itself. In the checks, p[6],
 * p[7] and p[11] are the UV, DB and CW levels that mark() sets.
 */
package com.js.wifilight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.js.wifilight.bean.Effect;
import com.js.wifilight.bean.Profile;
import com.js.wifilight.bean.Schedule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/** The levels the dashboard shows for the current minute. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private WifiLightApplication app;

	@Before
	public void setUp() {
		app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		// Replaces the profile the application built at start-up, so each test begins from
		// Profile's defaults.
		app.setProfile(new Profile());
	}

	/**
	 * Minutes since local midnight, 0 to 1439; 13:45 gives 825.
	 */
	private static int now() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	/**
	 * DB mirrors UV and CW is half of it: mark(t, 80) gives UV 80, DB 20, CW 40.
	 */
	private static Schedule mark(int time, int level) {
		Schedule s = new Schedule();
		s.setTime(time);
		s.setUV(level);
		s.setDB(100 - level);
		s.setCW(level / 2);
		return s;
	}

	/** Runs the check again if the minute turned meanwhile. */
	private int[] progress(int mode, int minute) throws Exception {
		// Computed between two readings of the minute; null tells the caller to retry.
		int[] p = Utils.getCurrentProgress(app, mode);
		return minute == now() ? p : null;
	}

	@Test
	public void autoModeInterpolatesBetweenMarks() throws Exception {
		int[] p = null;
		while (p == null) {
			int t = now();
			// Normally the first mark is 30 minutes back: at t=600 the marks are 570 and 630,
			// passed is 30, and the levels are UV 50, DB 50, CW 25. The clamps keep both marks
			// inside the day: t=1430 gives start 1378.
			int start = Math.min(Math.max(t - 30, 1), 1438 - 60);
			app.getProfile().getAutoSchedules().clear();
			// The later mark is added first; the expected values still interpolate from the
			// earlier mark to the later one.
			app.getProfile().addSchedule(mark(start + 60, 80));
			app.getProfile().addSchedule(mark(start, 20));
			p = progress(1, t);
			if (p != null) {
				int passed = t - start;
				// rising UV from 20 to 80, falling DB from 80 to 20, over 60 minutes
				assertEquals(80, p[0]);
				assertEquals(20 + passed * 60 / 60, p[6]);
				assertEquals(20 + (60 - passed) * 60 / 60, p[7]);
				assertEquals(10 + passed * 30 / 60, p[11]);
			}
		}
	}

	@Test
	public void aclmRampsUpAndDown() throws Exception {
		// Ramp 1 gives a 60-minute ramp in the expected values; the window runs 600 minutes from
		// start.
		Effect aclm = app.getProfile().getACLMEfect();
		aclm.setRamp(1);
		aclm.setUV(100);
		aclm.setCW(60);
		int[] p = null;
		while (p == null) {
			int t = now();
			// Usually 30 minutes into the ramp-up, so p[6] is 100*30/60 = 50; before 00:30 start
			// is 0 and t itself is the elapsed time.
			int start = Math.max(t - 30, 0);
			aclm.setStartTime(start);
			aclm.setEndTime(start + 600);
			p = progress(4, t);
			if (p != null) {
				assertEquals(100, p[0]);
				assertEquals((int) (100 * (float) (t - start) / 60f), p[6]);
			}
		}
		p = null;
		while (p == null) {
			int t = now();
			// Usually 15 minutes before the end, so CW is 60*15/60 = 15 on the way down.
			int end = Math.min(t + 15, 1439);
			aclm.setStartTime(end - 600);
			aclm.setEndTime(end);
			p = progress(4, t);
			if (p != null) {
				assertEquals((int) (60 * (float) (end - t) / 60f), p[11]);
			}
		}
		// A window starting two minutes ahead leaves all six levels at zero; from 23:50 on it
		// would wrap past midnight, so the check is skipped.
		aclm.setStartTime(now() + 2);
		aclm.setEndTime(now() + 3);
		if (now() < 1430) {
			assertArrayEquals(new int[6], Arrays.copyOfRange(Utils.getCurrentProgress(app, 4), 6, 12));
		}
	}

	@Test
	public void flashTimesThroughMidnightAreEvenlySpaced() {
		// 23:00..01:00, 4 flashes: every 30 minutes, the second at midnight
		assertArrayEquals(new int[] {1410, 0, 30, 60}, Utils.generateLightingFreqencyTime(1380, 60, 4));
	}

	@Test
	public void lunarAndCloudyThroughMidnightApplyAfterIt() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The offset makes the local hour 1 whatever the UTC hour: UTC 10 gives GMT+15, and 10+15
		// is 25, which is 01:00.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// a zone where it is now 01:xx, inside 22:00..06:00
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (25 - utcHour) % 24));
		try {
			app.getProfile().initEffects(app);
			Effect lunar = app.getProfile().getEffect(0), cloudy = app.getProfile().getEffect(2);
			for (Effect e : new Effect[] {lunar, cloudy}) {
				// 1320 is 22:00 and 360 is 06:00; an end before the start makes the window cross
				// midnight.
				e.setStartTime(1320);
				e.setEndTime(360);
				e.setIntensity(30);
			}
			// With only lunar on (action 2), DB alone carries the intensity.
			lunar.setAction(2);
			assertEquals(30, Utils.getCurrentProgress(app, 2)[7]);
			lunar.setAction(1);
			cloudy.setAction(2);
			int[] p = Utils.getCurrentProgress(app, 2);
			// blue and white take turns at the intensity
			assertEquals(30, p[6] + p[7]);
		} finally {
			// The default time zone is shared by the whole JVM, so it is restored even when an
			// assertion fails.
			TimeZone.setDefault(zone);
		}
	}
}
