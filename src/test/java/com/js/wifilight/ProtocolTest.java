/*
 * Feeds raw light replies to the static Protocol.parse and reads the results back from the
 * application's profile, then builds outgoing messages with the Protocol.merge methods. setUp
 * gives every test a fresh Profile and wires Protocol to the application, so nothing carries over
 * between tests; within a test, later parses replace earlier results.
 */
package com.js.wifilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.js.wifilight.bean.Effect;
import com.js.wifilight.bean.Profile;
import com.js.wifilight.bean.Schedule;
import com.js.wifilight.net.Protocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A light's [RP,..] reply parsed into the profile, and the messages built from it. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	private WifiLightApplication app;

	@Before
	public void setUp() {
		app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		app.setProfile(new Profile());
		new Protocol(app).setContext(app);
	}

	/**
	 * After RP come 6 lights, the mode bits and 4 schedule blocks (manual, ACLM, two auto points),
	 * then the lunar, lighting, cloudy and fan blocks. A point is a time followed by UV, DB, B, G,
	 * DR, CW, as mergePreviewMsg below shows.
	 */
	private static String profile(int timeconf) {
		return "[RP,6," + timeconf + ",4,{2,10,20,30,40,50,60},{480,1200,2,90,80,70,60,50,40},"
				+ "{480,0,10,20,30,40,50},{1080,60,50,40,30,20,10},"
				+ "{2,1200,360,15},{1,720,780,3,2,80},{1,600,660,70,40},{2,0,1439,55}]";
	}

	@Test
	public void profileReplyFillsSchedulesAndEffects() {
		// 0x08|0x40 is 72; the mode comes from bit 0x08 and is 2.
		Protocol.parse(profile(0x08 | 0x40));
		Profile p = app.getProfile();
		assertEquals(6, app.getTotalLights());
		assertEquals(60, p.getManualSchedule().getCW());
		assertEquals(10, p.getManualSchedule().getUV());
		Effect aclm = p.getACLMEfect();
		assertEquals(480, aclm.getStartTime());
		assertEquals(1200, aclm.getEndTime());
		assertEquals(2, aclm.getRamp());
		assertEquals(40, aclm.getCW());
		assertEquals(1, aclm.getAction());
		assertEquals(2, p.getAutoSchedules().size());
		Schedule second = p.getAutoSchedules().get(1);
		assertEquals(1080, second.getTime());
		assertEquals(10, second.getCW());
		assertEquals(2, Utils.readScheduleMode(app));
		// lunar (bit 0x40) on, lighting and cloudy off; the fourth block is the fan
		assertEquals(2, p.getEffect(0).getAction());
		assertEquals(15, p.getEffect(0).getIntensity());
		assertEquals(1, p.getEffect(1).getAction());
		assertEquals(3, p.getEffect(1).getInterval());
		assertEquals(80, p.getEffect(1).getIntensity());
		assertEquals(1, p.getEffect(2).getAction());
		assertEquals(40, p.getEffect(2).getSpeed());
		assertEquals(55, p.getEffect(5).getSpeed());
	}

	@Test
	public void modeBitsGiveTheScheduleMode() {
		// Pairs of mode bits and expected mode. 0x05 shows that 0x04 wins over 0x01 when both are
		// set, and only mode 4 gives the ACLM effect action 2.
		int[][] bitsToMode = { { 0x01, 4 }, { 0x02, 3 }, { 0x04, 1 }, { 0x08, 2 }, { 0x80, 5 }, { 0x05, 1 } };
		for (int[] c : bitsToMode) {
			Protocol.parse(profile(c[0]));
			assertEquals("bits " + c[0], c[1], Utils.readScheduleMode(app));
			assertEquals("bits " + c[0], c[1] == 4 ? 2 : 1, app.getProfile().getACLMEfect().getAction());
		}
	}

	@Test
	public void profileWithFewerThanTwoScheduleBlocks() {
		// no schedule block: the effects follow the header at once
		Protocol.parse("[RP,6,66,0,{2,0,60,5},{1,720,780,3,2,80},{1,600,660,70,40},{2,0,1439,55}]");
		assertEquals(3, Utils.readScheduleMode(app));
		assertEquals(5, app.getProfile().getEffect(0).getIntensity());
		assertEquals(55, app.getProfile().getEffect(5).getSpeed());
		// one block, the manual one
		Protocol.parse("[RP,6,66,1,{2,10,20,30,40,50,60},{2,0,60,7}]");
		assertEquals(60, app.getProfile().getManualSchedule().getCW());
		assertEquals(7, app.getProfile().getEffect(0).getIntensity());
	}

	@Test
	public void otherRepliesAndBadProfile() {
		// a reply read together with the one before it
		Protocol.parse("[LE,5,2]\r\n[TP,2575]");
		assertEquals(25, app.getTemperature());
		Protocol.parse("[VER,12]");
		assertEquals("12", app.getVersion());
		Protocol.parse(profile(0x08));
		// A header announcing 4 blocks but carrying none leaves the auto schedules empty, although
		// the parse before it filled two.
		Protocol.parse("[RP,6,8,4]");
		assertEquals(0, app.getProfile().getAutoSchedules().size());
	}

	@Test
	public void messagesBuiltPerModeAndEffect() {
		Protocol.parse(profile(0x08));
		assertEquals("[LS,1,{480,0,10,20,30,40,50},{1080,60,50,40,30,20,10}]", Protocol.mergeScheduleMsg(1));
		// Manual mode sends the manual block with its first field replaced by 0, and mode 3 is
		// fixed at 100 on every channel.
		assertEquals("[LS,2,{0,10,20,30,40,50,60}]", Protocol.mergeScheduleMsg(2));
		assertEquals("[LS,3,{0,100,100,100,100,100,100}]", Protocol.mergeScheduleMsg(3));
		assertEquals("[LS,4,{480,1200,2,90,80,70,60,50,40}]", Protocol.mergeScheduleMsg(4));
		assertEquals("[LS,4,{480,1200,2,90,80,70,60,50,40}]", Protocol.mergeEffectMsg(app.getProfile().getACLMEfect()));

		Effect lunar = app.getProfile().getEffect(0);
		lunar.setAction(2);
		// Action 2 sends the lunar block's fields; action 1 sends only the effect index and the
		// action.
		assertEquals("[LE,0,2,1200,360,15]", Protocol.mergeEffectMsg(lunar));
		lunar.setAction(1);
		assertEquals("[LE,0,1]", Protocol.mergeEffectMsg(lunar));

		Effect lighting = app.getProfile().getEffect(1);
		lighting.setAction(2);
		// generateLightingFreqencyTime(720, 780, 2) yields 750 and 780 here, appended after the
		// block's own fields.
		lighting.setFrequencyTimes(Utils.generateLightingFreqencyTime(720, 780, 2));
		assertEquals("[LE,1,2,720,780,3,2,80,750,780]", Protocol.mergeEffectMsg(lighting));

		Schedule s = new Schedule();
		s.setTime(10);
		s.setUV(1);
		s.setDB(2);
		s.setB(3);
		s.setG(4);
		s.setDR(5);
		s.setCW(6);
		assertEquals("[LP,0,{10,1,2,3,4,5,6}]", Protocol.mergePreviewMsg(s));
		assertNull(Protocol.mergePreviewMsg(null));
	}
}
