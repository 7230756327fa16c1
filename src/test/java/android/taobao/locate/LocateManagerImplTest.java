/*
 * Drives LocateManagerImpl through Robolectric's LocationManager shadow. Each test starts from
 * reset singletons and requests the GPS, passive, manual or both locaters, then feeds simulated
 * fixes or failures. It checks the broadcast, the stored latest location and what stays registered
 * with LocationManager. The last two tests cover the DNS check that LocateHandler runs on the main
 * looper.
 */
package android.taobao.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.data.carrier.CollectorManager;

import locateserver.LocateServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocateManagerImplTest {

	private Application app;

	private LocateManagerImpl manager;

	private ShadowLocationManager locations;

	private LocateTestSupport broadcasts;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		broadcasts = LocateTestSupport.reset();
		manager = LocateManagerImpl.getInstance(app);
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	private static Location location(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// A fixed accuracy of 15 lets the tests confirm that accuracy is carried into
		// LocationInfo.
		location.setAccuracy(15f);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void gpsLocationIsBroadcastAndStored() throws Exception {
		// The interval and distance must reach LocationManager unchanged, as the LocationRequest
		// checks below show.
		manager.setGpsRefreshInterval(5000L, 10f);
		manager.requestLocationUpdates(LocateManager.GPS_LOCATER);

		LocationRequest request = locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
		assertEquals(5000L, request.getIntervalMillis());
		assertEquals(10f, request.getMinUpdateDistanceMeters(), 0f);

		// The shadow hands the fix to the registered GpsLocater, whose onLocationChanged reports
		// it.
		locations.simulateLocation(location(LocationManager.GPS_PROVIDER, 30.25, 120.16));
		Intent intent = broadcasts.await();
		assertEquals(LocateStatus.LOCATE_SUCCEED, LocateTestSupport.status(intent));
		LocationInfo info = LocateTestSupport.info(intent);
		assertEquals(30.25, info.getLatitude(), 0);
		assertEquals(120.16, info.getLongitude(), 0);
		assertEquals(15.0, info.getAccuracy(), 0);
		assertEquals("Gps", info.getLocationModule());
		// The time is stamped by notifySuccess when the fix is reported, not copied from the
		// Location.
		assertTrue(info.getTime() > 0);
		assertEquals(30.25, manager.getLocationInfo().getLatitude(), 0);
		assertTrue(LocateStatus.getInstance().locateDone());
	}

	@Test
	public void passiveProviderReplacesGps() throws Exception {
		manager.usePassiveProvider();
		manager.requestLocationUpdates(LocateManager.GPS_LOCATER);

		// The passive locater takes GPS's place, so the GPS provider gets no request at all.
		assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		locations.simulateLocation(location(LocationManager.PASSIVE_PROVIDER, 31.23, 121.47));
		Intent intent = broadcasts.await();
		assertEquals(LocateStatus.LOCATE_SUCCEED, LocateTestSupport.status(intent));
		assertEquals("Passive", LocateTestSupport.info(intent).getLocationModule());
		assertEquals(31.23, manager.getLocationInfo().getLatitude(), 0);
	}

	@Test
	public void manualLocationIsStoredAndBroadcastOnItsOwnAction() throws Exception {
		// The module name comes from ManualLocater, whatever provider name the Location carries.
		manager.requestUpdateLocation(location("manual", 22.54, 114.06));

		Intent intent = broadcasts.await();
		assertEquals(LocateManager.MANUAL_LOCATION_NOTIFY_URI, intent.getAction());
		assertEquals(114.06, LocateTestSupport.info(intent).getLongitude(), 0);
		assertEquals(LocateManager.MANUAL_LOCATION_PROVEDER, manager.getLocationInfo().getLocationModule());
		assertEquals(22.54, manager.getLocationInfo().getLatitude(), 0);
	}

	@Test
	public void bothLocatersFailingBroadcastOneFailure() throws Exception {
		LocateServer server = new LocateServer(0, "stubs/server/locations.csv");
		try {
			GsmCellLocation cell = new GsmCellLocation();
			cell.setLacAndCid(1, 1);
			TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			shadowOf(telephony).setCellLocation(cell);
			shadowOf(telephony).setNetworkOperator("46000");
			// With GPS disabled and an unknown cell, both locaters fail.
			locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			manager.changeLocationServerUrlIfNeed("http://localhost:" + server.getPort() + "/");

			manager.requestLocationUpdates();

			assertEquals(LocateStatus.LOCATE_FAILED, LocateTestSupport.status(broadcasts.await()));
			assertFalse(LocateStatus.getInstance().isLocating());
			// Idling after the first failure shows that the second failure adds no broadcast.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(broadcasts.received.isEmpty());
		} finally {
			server.stop();
		}
	}

	@Test
	public void cancelAllSilencesAndResumeAsksAgain() throws Exception {
		manager.requestLocationUpdates(LocateManager.GPS_LOCATER);
		manager.cancelAll();

		// cancelAll unregisters GPS and ends the request in LocateStatus.
		assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertFalse(LocateStatus.getInstance().isLocating());

		// GpsLocater was only stopped, so resume registers it again with the saved interval and
		// distance.
		manager.resume();
		locations.simulateLocation(location(LocationManager.GPS_PROVIDER, 30.0, 120.0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30.0, manager.getLocationInfo().getLatitude(), 0);
		// The fix is stored, but LocateStatus, cancelled, broadcasts nothing.
		assertTrue(broadcasts.received.isEmpty());
	}

	@Test
	public void releaseStopsLocatersForGoodAndDestroysTheCollector() throws Exception {
		manager.requestLocationUpdates(LocateManager.GPS_LOCATER);
		manager.release();
		// stop() cleared mStopped, so this resume registers nothing.
		manager.resume();

		assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertNull(CollectorManager.getInstance(app).getWrapData());
	}

	@Test
	public void unresolvableServerHostBroadcastsNetworkUnstable() throws Exception {
		// Names under .invalid never resolve, so DNS_UNSTABLE stays pending.
		manager.changeLocationServerUrlIfNeed("http://locate.invalid/");
		manager.requestLocationUpdates(LocateManager.GPS_LOCATER);
		shadowOf(Looper.getMainLooper()).idle();
		// The first idle runs DNS_CHECK. The sleep gives the lookup thread time to fail, and
		// idleFor then advances the clock until the pending DNS_UNSTABLE comes due.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

		assertEquals(LocateStatus.LOCATE_NETWORK_UNSTABLE, LocateTestSupport.status(broadcasts.await()));
	}

	@Test
	public void resolvableServerHostBroadcastsNothing() throws Exception {
		// Only the host is looked up, so the port does not matter.
		manager.changeLocationServerUrlIfNeed("http://localhost:9/");
		manager.requestLocationUpdates(LocateManager.GPS_LOCATER);
		shadowOf(Looper.getMainLooper()).idle();
		// Polls for up to 100 × 50 ms = 5 s until the lookup thread removes DNS_UNSTABLE.
		for (int i = 0; i < 100 && manager.mDnsCheckHandler.hasMessages(LocateManagerImpl.DNS_UNSTABLE); i++) {
			Thread.sleep(50);
		}
		// Advancing the clock afterwards proves that no unstable report was left to fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

		assertTrue(broadcasts.received.isEmpty());
	}
}
