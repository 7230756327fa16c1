/*
 * Runs the library end to end inside Robolectric, which plays the device. It seeds the telephony
 * and Wi-Fi shadows, registers a receiver for LOCATION_NOTIFY_URI and points the requester at the
 * URL from the locate.url system property. It then asks for a cell and Wi-Fi fix. Results reach
 * the receiver only when the main looper is run, so the method pumps it and then prints the status
 * and location that the broadcast carried.
 */
package locateexample;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.taobao.locate.LocateManager;
import android.taobao.locate.LocateManagerImpl;
import android.taobao.locate.LocateStatus;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The library as an app uses it, with Robolectric as the app's host. Start the location server
 * stand-in, then: mvn -q test -Dtest=LocateExample -Dlocate.url=http://localhost:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class LocateExample {

	@Test
	public void locate() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		// The device's part, which the host does: one GSM cell and two Wi-Fi scan results.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		GsmCellLocation cell = new GsmCellLocation();
		// LAC 4660 and CID 1234. With operator "46000", the serving cell is reported with MCC 460
		// and MNC 00, as the cell strings in CellIdAndWifiLocaterTest show.
		cell.setLacAndCid(4660, 1234);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCellLocation(cell);
		shadowOf(telephony).setNetworkOperator("46000");
		ScanResult first = new ScanResult();
		first.BSSID = "00:11:22:33:44:55";
		first.level = -55;
		ScanResult second = new ScanResult();
		second.BSSID = "00:11:22:33:44:66";
		second.level = -70;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(first, second));

		// The app's part.
		LocateManager manager = LocateManagerImpl.getInstance(app);
		// A one-element array lets the anonymous receiver hand the intent back, because a captured
		// local must be effectively final.
		final Intent[] result = new Intent[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = intent;
			}
		}, new IntentFilter(LocateManager.LOCATION_NOTIFY_URI), Context.RECEIVER_NOT_EXPORTED);
		// The server address comes only from the locate.url property; the library has no built-in
		// one.
		manager.changeLocationServerUrlIfNeed(System.getProperty("locate.url"));
		manager.requestLocationUpdates(LocateManager.CELLID_WIFI_LOCATER);

		// The receiver runs on the main looper, so idle() delivers the broadcast. 500 steps of 20
		// ms sleep give the 10 s named in the message below.
		for (int step = 0; result[0] == null && step < 500; step++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		if (result[0] == null) {
			System.out.println("LocateStatus: no broadcast within 10 s");
			return;
		}
		// A missing status extra reads as 0, which matches none of the named statuses and is
		// printed as the number.
		int status = result[0].getIntExtra(LocateManager.LOCATION_STATUS, 0);
		System.out.println("LocateStatus: " + (status == LocateStatus.LOCATE_SUCCEED ? "LOCATE_SUCCEED"
				: status == LocateStatus.LOCATE_FAILED ? "LOCATE_FAILED"
				: status == LocateStatus.LOCATE_NETWORK_UNSTABLE ? "LOCATE_NETWORK_UNSTABLE" : String.valueOf(status)));
		// String concatenation prints "null" when the broadcast carries no LocationInfo.
		System.out.println("LocationInfo: " + result[0].getParcelableExtra(LocateManager.LOCATION_INFO));
	}
}
