/*
 * A TimerTask that keeps the LocateStatus it was built with and calls its notifyTimeout when the
 * timer fires it.
 */
package android.taobao.locate;

import java.util.TimerTask;

/**
 * Scheduled by LocateStatus MIN_TIME after a request; reports the timeout when it runs.
 */
final class LocateTimeoutTask extends TimerTask {

	private LocateStatus mStatus;

	LocateTimeoutTask(LocateStatus status) {
		mStatus = status;
	}

	@Override
	public void run() {
		mStatus.notifyTimeout();
	}
}
