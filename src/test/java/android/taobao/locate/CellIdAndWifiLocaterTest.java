/*
 * Tests the cell and Wi-Fi locater against a local LocateServer that loads known locations from a
 * CSV. setUp grants location and phone-state permissions, resets the singletons, starts the server
 * and points the library at it. Each test seeds Robolectric's telephony and Wi-Fi shadows. It then
 * either runs a full request and reads the broadcast, or checks the strings built from
 * collectCells and collectWifi. Neighbour cells come from a custom shadow fed through a static
 * list.
 */
package android.taobao.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import locateserver.LocateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The runner installs ShadowNeighbours in place of the stock telephony shadow, so
 * getNeighboringCellInfo answers from the static list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CellIdAndWifiLocaterTest.ShadowNeighbours.class)
public class CellIdAndWifiLocaterTest {

	/** Robolectric's telephony shadow has no neighbour cells on this SDK: this one adds them. */
	@Implements(TelephonyManager.class)
	public static class ShadowNeighbours extends ShadowTelephonyManager {
		/**
		 * Static so a test can set it before the locater asks. setUp clears it so one test's
		 * neighbours never leak into the next.
		 */
		static List<NeighboringCellInfo> neighbours;

		@Implementation
		protected List<NeighboringCellInfo> getNeighboringCellInfo() {
			return neighbours;
		}
	}

	private Application app;

	private ShadowTelephonyManager telephony;

	private LocateServer server;

	private LocateTestSupport broadcasts;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE);
		telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		ShadowNeighbours.neighbours = null;
		broadcasts = LocateTestSupport.reset();
		// Port 0 lets the server pick a free port, which is read back for the URL below.
		server = new LocateServer(0, "stubs/server/locations.csv");
		LocateManagerImpl.getInstance(app).changeLocationServerUrlIfNeed(
				"http://localhost:" + server.getPort() + "/");
	}

	@After
	public void tearDown() {
		// Stops the server so each test's instance releases its port.
		server.stop();
	}

	private void setGsmCell(String operator, int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		telephony.setCellLocation(cell);
		telephony.setNetworkOperator(operator);
	}

	private void setWifi(String... bssids) {
		ArrayList<ScanResult> results = new ArrayList<ScanResult>();
		for (String bssid : bssids) {
			ScanResult result = new ScanResult();
			result.BSSID = bssid;
			// Every result gets the same level, so the Wi-Fi string test needs only one expected
			// level value.
			result.level = -60;
			results.add(result);
		}
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
	}

	@Test
	public void knownCellsAndWifiAreLocatedByTheServer() throws Exception {
		setGsmCell("46000", 4660, 1234);
		// The location string is four hex digits of LAC, then four of CID. 0x1234 is 4660 and
		// 0x04D3 is 1235, which gives the "1235,4660,-70" entry in the GSM string test.
		ShadowNeighbours.neighbours = Arrays.asList(
				new NeighboringCellInfo(-70, "123404D3", TelephonyManager.NETWORK_TYPE_GPRS));
		setWifi("00:11:22:33:44:55", "00:11:22:33:44:66");

		// Only the cell and Wi-Fi locater runs, so its outcome alone decides the broadcast.
		LocateManagerImpl.getInstance(app).requestLocationUpdates(LocateManager.CELLID_WIFI_LOCATER);

		Intent intent = broadcasts.await();
		assertEquals(LocateStatus.LOCATE_SUCCEED, LocateTestSupport.status(intent));
		LocationInfo info = LocateTestSupport.info(intent);
		assertEquals(120.154, info.getLongitude(), 1e-9);
		assertEquals(30.276, info.getLatitude(), 1e-9);
		assertEquals(1200, info.getAccuracy(), 1e-9);
		assertEquals("杭州市", info.getCityName());
		assertEquals("330100", info.getCityCode());
		assertEquals("CellIdAndWifi", info.getLocationModule());
		// The getter must return the very object held in the static field, not a copy.
		assertSame(LocateManagerImpl.mLocationInfo, LocateManagerImpl.getInstance(app).getLocationInfo());
		// Compared by toString rather than identity against the info taken from the broadcast.
		assertEquals(info.toString(), LocateManagerImpl.getInstance(app).getLocationInfo().toString());
	}

	@Test
	public void unknownCellsAndWifiBroadcastFailure() throws Exception {
		// LAC 1, CID 1 and this BSSID are chosen to match nothing the server knows.
		setGsmCell("46000", 1, 1);
		setWifi("66:55:44:33:22:11");

		LocateManagerImpl.getInstance(app).requestLocationUpdates(LocateManager.CELLID_WIFI_LOCATER);

		// GPS was not asked for, so this one failure ends the request.
		assertEquals(LocateStatus.LOCATE_FAILED, LocateTestSupport.status(broadcasts.await()));
		assertFalse(LocateStatus.getInstance().isLocating());
		// A failed lookup leaves no stored location behind.
		assertNull(LocateManagerImpl.getInstance(app).getLocationInfo());
	}

	@Test
	public void cancelledLookupDoesNotReportItsLateResult() throws Exception {
		setGsmCell("46000", 4660, 1234);
		// Built directly so the test controls its cancel state without the manager.
		CellIdAndWifiLocater locater = new CellIdAndWifiLocater(app);
		// As cancelLocater does while a task runs: the task cannot be stopped, its result is dropped.
		locater.cancel();
		// Runs the collection synchronously on the test thread, so its result path has finished
		// before the assertions.
		new CollectTask(locater).run();

		// Runs anything posted to the main looper, so a broadcast that slipped through would
		// appear in the list.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(broadcasts.received.isEmpty());
		assertNull(LocateManagerImpl.getInstance(app).getLocationInfo());
	}

	@Test
	public void gsmCellsTakeMccAndMncFromOperatorThenSimThenSubscriberId() {
		// Fields per cell are cid,lac,signal,mcc,mnc. The serving cell's signal is written as 0.
		// "46001" splits into MCC 460 and MNC 01.
		setGsmCell("46001", 4660, 1234);
		NeighboringCellInfo noLac = new NeighboringCellInfo();
		noLac.setCid(1236);
		ShadowNeighbours.neighbours = Arrays.asList(
				new NeighboringCellInfo(-70, "123404D3", TelephonyManager.NETWORK_TYPE_GPRS), noLac);
		// The neighbour without a LAC is dropped.
		assertEquals("1234,4660,0,460,01;1235,4660,-70,460,01;",
				CellIdAndWifiLocater.buildCellString(CellIdAndWifiLocater.collectCells(app)));

		ShadowNeighbours.neighbours = null;
		// With an empty network operator, the SIM operator is used. "460030" gives MCC 460 and the
		// next two digits, 03, as MNC.
		telephony.setNetworkOperator("");
		telephony.setSimOperator("460030");
		assertEquals("1234,4660,0,460,03;",
				CellIdAndWifiLocater.buildCellString(CellIdAndWifiLocater.collectCells(app)));

		telephony.setSimOperator("");
		// With no SIM operator either, the subscriber ID is used: "460021…" gives 460 and 02.
		telephony.setSubscriberId("460021234567890");
		assertEquals("1234,4660,0,460,02;",
				CellIdAndWifiLocater.buildCellString(CellIdAndWifiLocater.collectCells(app)));

		telephony.setSubscriberId(null);
		// With no source for MCC and MNC, the serving cell is not collected at all.
		assertEquals(0, CellIdAndWifiLocater.collectCells(app).size());
	}

	@Test
	public void cdmaCellsTakeMncFromNetworkTypeWithoutSim() {
		CdmaCellLocation cell = new CdmaCellLocation();
		// Base station 21, latitude and longitude 0, system ID 13824, network ID 3. The string is
		// written as base station, network ID, system ID, MCC, MNC.
		cell.setCellLocationData(21, 0, 0, 13824, 3);
		telephony.setCellLocation(cell);
		int[] types = { TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_EDGE,
				TelephonyManager.NETWORK_TYPE_GPRS };
		// With no SIM set, the MNC comes from the network type: 1xRTT gives 03, EDGE gives 00 and
		// GPRS gives 01.
		String[] expected = { "21,3,13824,460,03;", "21,3,13824,460,00;", "21,3,13824,460,01;" };
		for (int i = 0; i < types.length; i++) {
			telephony.setNetworkType(types[i]);
			assertEquals(expected[i],
					CellIdAndWifiLocater.buildCellString(CellIdAndWifiLocater.collectCells(app)));
		}
		telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		// LTE maps to no MNC on this path, so no cell string is built.
		assertNull(CellIdAndWifiLocater.buildCellString(CellIdAndWifiLocater.collectCells(app)));
	}

	@Test
	public void wifiScanIsWrittenAsBssidAndLevel() {
		setWifi("00:11:22:33:44:55", "00:11:22:33:44:66");
		// The level is written as the scan level bucketed into 10 steps by calculateSignalLevel,
		// not the raw -60.
		int level = WifiManager.calculateSignalLevel(-60, 10);
		assertEquals("00:11:22:33:44:55," + level + ";00:11:22:33:44:66," + level + ";",
				CellIdAndWifiLocater.buildWifiString(CellIdAndWifiLocater.collectWifi(app)));
		setWifi();
		// An empty scan builds null, not an empty string.
		assertNull(CellIdAndWifiLocater.buildWifiString(CellIdAndWifiLocater.collectWifi(app)));
	}
}
