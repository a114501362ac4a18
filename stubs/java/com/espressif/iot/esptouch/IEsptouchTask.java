/*
 * Stand-in for the EspTouch library (not served by any registry we reach): the calls
 * AddDeviceActivity makes on a search.
 */
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
	void setPackageBroadcast(boolean broadcast);

	/**
	 * Blocks until expectCount lights answered (all that answer in time when expectCount <= 0),
	 * the timeout passed or interrupt was called. The list is never empty.
	 */
	List<IEsptouchResult> executeForResults(int expectCount);

	void interrupt();
}
