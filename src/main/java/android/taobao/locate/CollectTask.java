/*
 * Runs one location attempt on its own thread: it collects cell and Wi-Fi strings through the
 * owner's static helpers, sends them with an optional report to the location service, and passes
 * the parsed result back through the owner and LocateStatus. The owner's mRunning stays true for
 * the whole run and is cleared on every exit path.
 */
package android.taobao.locate;

import android.location.LocationManager;

import com.data.carrier.CollectorManager;
import com.data.carrier.WrapData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class CollectTask extends Thread {
	private CellIdAndWifiLocater owner;

	CollectTask(CellIdAndWifiLocater owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.mRunning = true;
		ArrayList cellInfos = CellIdAndWifiLocater.collectCells(owner.context);
		String cells = CellIdAndWifiLocater.buildCellString(cellInfos);
		ArrayList macInfos = CellIdAndWifiLocater.collectWifi(owner.context);
		String wifiStr = CellIdAndWifiLocater.buildWifiString(macInfos);

		// When both strings are null, no request is sent and neither success nor failure is
		// notified; only mRunning is cleared.
		if (cells != null || wifiStr != null) {
			Map request = new HashMap();

			if (cells != null && cells.length() > 0) {
				request.put("cellInfos", cells);
			}
			if (wifiStr != null && wifiStr.length() > 0) {
				request.put("macInfos", wifiStr);
			}
			request.put("action", "getLocation");

			byte[] encryptRes = null;

			WrapData wrapData = CollectorManager.getInstance(owner.context)
					.getWrapData();
			if (wrapData != null) {
				encryptRes = wrapData.getReport();
			}
			if (encryptRes != null) {
				request.put("report", encryptRes);
			}

			String response = LocateRequester.instance.request(request);

			// The wrap data and the response are handed back even when wrapData is null.
			CollectorManager.getInstance(owner.context).callBackWrapData(
					wrapData, response);

			LocationInfo info = owner.parseResponse(response);

			if (info != null) {
				LocateStatus.getInstance().setCellIdAndWifiStatus(
						LocateStatus.SUCCEED);
				if (owner.locationManager != null) {
					boolean enabled = false;
					// A failing provider query leaves enabled false.
					try {
						enabled = owner.locationManager
								.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					} catch (Exception e) {
						e.printStackTrace();
					}
					info.setProviderEnabled(enabled);
				}
				owner.notifySuccess(info);
				owner.mRunning = false;
				return;
			}
			owner.notifyFailure();
		}
		owner.mRunning = false;
	}
}
