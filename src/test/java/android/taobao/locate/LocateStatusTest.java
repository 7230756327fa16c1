/*
 * Checks LocateStatus's rules for ending a request. One locater failing leaves it locating, and a
 * success from either finishes it. cancelAll silences every later report, including failure,
 * success and timeout. Running the timeout task broadcasts LOCATE_TIMEOUT and stops the GPS
 * request.
 */
package android.taobao.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocateStatusTest {

	private LocateStatus status;

	private LocateTestSupport broadcasts;

	@Before
	public void setUp() throws Exception {
		broadcasts = LocateTestSupport.reset();
		status = LocateStatus.getInstance();
	}

	@Test
	public void bothLocatersNeedToFailAndEitherSuccessIsDone() {
		// Starts tracking a request, so both locater slots begin unset.
		status.initStatus();
		status.setGpsStatus(LocateStatus.FAILED);
		// Idling first shows that one failure alone queues no broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(broadcasts.received.isEmpty());
		assertTrue(status.isLocating());

		status.setCellIdAndWifiStatus(LocateStatus.SUCCEED);
		assertTrue(status.locateDone());
		assertFalse(status.isLocating());
	}

	@Test
	public void nothingIsBroadcastAfterCancelAll() {
		status.initStatus();
		status.cancelAll();
		assertFalse(status.isLocating());

		status.setGpsStatus(LocateStatus.FAILED);
		status.setCellIdAndWifiStatus(LocateStatus.FAILED);
		// A success after cancelAll is dropped just as failures and the timeout are.
		status.notifySucceed(new LocationInfo());
		status.notifyTimeout();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(broadcasts.received.isEmpty());
	}

	@Test
	public void timeoutBroadcastsAndCancelsEverything() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LocateManagerImpl.getInstance(app).requestLocationUpdates(LocateManager.GPS_LOCATER);

		// Runs the scheduled task directly instead of waiting MIN_TIME on the timer.
		status.mTimerTask.run();

		assertEquals(LocateStatus.LOCATE_TIMEOUT, LocateTestSupport.status(broadcasts.await()));
		assertFalse(status.isLocating());
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}
}
