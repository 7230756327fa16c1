/*
 * Gathers the serving and neighbouring cell identities and a Wi-Fi scan, and turns each into a
 * delimited string for a location request. requestUpdates starts a CollectTask thread only while
 * mRunning is false, and that thread calls collectCells, buildCellString, collectWifi and
 * buildWifiString in that order. Cell data is split by GSM or CDMA location type, with MCC and MNC
 * taken from the network operator, then the SIM operator, then the subscriber id. The static
 * telephonyManager, set by the constructor, feeds the last two sources inside the static
 * collectCells.
 */
package android.taobao.locate;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.data.carrier.CollectorManager;

import java.util.ArrayList;
import java.util.List;

public final class CellIdAndWifiLocater extends LocateProvider {

	/**
	 * Shared by every instance and overwritten by each constructor; while it is null, collectCells
	 * skips the SIM operator and subscriber id sources.
	 */
	private static TelephonyManager telephonyManager = null;

	/**
	 * Volatile so the CollectTask thread's reset to false is seen by the next requestUpdates call
	 * on another thread.
	 */
	volatile boolean mRunning = false;

	public CellIdAndWifiLocater(Context context) {
		super(context);
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
	public final synchronized void requestUpdates(long minTime, float minDistance) {
		// mRunning is set here, before the thread starts, so that a second request sees it.
		if (!mRunning) {
			mRunning = true;
			CollectTask task = new CollectTask(this);
			task.start();
		}
	}

	@Override
	public final void stopUpdates() {
		cancel();
	}

	@Override
	public final String getModuleName() {
		return "CellIdAndWifi";
	}

	/**
	 * Returns null when there is no telephony service, no cell location, a location that is
	 * neither GSM nor CDMA, or any exception; otherwise a list that may be empty when no cell
	 * passes isValid. Synchronized on the class, so concurrent collections run one at a time.
	 */
	protected static synchronized ArrayList collectCells(Context context) {
		ArrayList collectCells = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				return null;
			}
			int networkType = tm.getNetworkType();
			ArrayList cells = new ArrayList();

			CellInfo cellInfo = new CellInfo();
			CellLocation location = CollectorManager.getInstance(context).getCellLocation();
			if (location == null) {
				return null;
			}
			if (location instanceof GsmCellLocation) {
				GsmCellLocation gsmCellLocation = (GsmCellLocation) location;
				String mcc = "-1";
				String mnc = "-1";

				String operator = tm.getNetworkOperator();
				// The operator string splits after three characters: "12345" gives MCC "123" and
				// MNC "45", and "1234" gives MNC "4"; three characters or fewer leave both at
				// "-1".
				if (operator != null && operator.length() > 3) {
					mcc = operator.substring(0, 3);
					mnc = operator.substring(3, operator.length());
				}

				// Used only when the operator lookup gave nothing: first the SIM operator, then
				// the subscriber id. The SIM operator must have at least five characters and the
				// subscriber id more than five; each supplies characters 0-3 as MCC and 3-5 as MNC.
				if (mcc.equals("-1") && mnc.equals("-1") && telephonyManager != null) {
					String simOperator = telephonyManager.getSimOperator();
					if (simOperator != null && !simOperator.equalsIgnoreCase("null") && simOperator.length() >= 5) {
						mcc = simOperator.substring(0, 3);
						mnc = simOperator.substring(3, 5);
					}
				}
				if (mcc.equals("-1") && mnc.equals("-1") && telephonyManager != null) {
					String imsi = telephonyManager.getSubscriberId();
					if (imsi != null && !imsi.equalsIgnoreCase("null") && imsi.length() > 5) {
						mcc = imsi.substring(0, 3);
						mnc = imsi.substring(3, 5);
					}
				}

				cellInfo.cellId = gsmCellLocation.getCid();
				cellInfo.mcc = mcc;
				cellInfo.mnc = mnc;
				cellInfo.lac = gsmCellLocation.getLac();
				// The serving cell carries signal 0; only neighbours carry a measured RSSI.
				cellInfo.signal = 0;
				if (cellInfo.isValid()) {
					cells.add(cellInfo);
				}

				// Each neighbour reuses the serving cell's MCC and MNC; its LAC comes from getLac,
				// which yields -1 below SDK 7 or on reflection failure, so isValid then drops it.
				List neighboringCellInfoList = tm.getNeighboringCellInfo();
				if (neighboringCellInfoList != null) {
					for (int i = 0; i < neighboringCellInfoList.size(); ++i) {
						CellInfo neighboringCell = new CellInfo();
						neighboringCell.cellId = ((NeighboringCellInfo) neighboringCellInfoList.get(i)).getCid();
						neighboringCell.mcc = mcc;
						neighboringCell.mnc = mnc;
						neighboringCell.lac = LocateManagerImpl
								.getLac((NeighboringCellInfo) neighboringCellInfoList.get(i));
						neighboringCell.signal = ((NeighboringCellInfo) neighboringCellInfoList.get(i))
								.getRssi();
						if (neighboringCell.isValid()) {
							cells.add(neighboringCell);
						}
					}
				}
				collectCells = cells;
			} else if (location instanceof CdmaCellLocation) {
				// This branch reads the location again from the TelephonyManager; a null result
				// returns null, and a non-CDMA result throws a ClassCastException that the catch
				// turns into null.
				CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) tm.getCellLocation();
				if (cdmaCellLocation == null) {
					return null;
				}
				String mcc = "-1";
				String mnc = "-1";
				// Both codes were just set to "-1", so with telephonyManager present the SIM
				// operator is always tried, then the subscriber id.
				if (mcc.equals("-1") && mnc.equals("-1") && telephonyManager != null) {
					String simOperator = telephonyManager.getSimOperator();
					if (simOperator != null && !simOperator.equalsIgnoreCase("null") && simOperator.length() >= 5) {
						mcc = simOperator.substring(0, 3);
						mnc = simOperator.substring(3, 5);
					}
				}
				if (mcc.equals("-1") && mnc.equals("-1") && telephonyManager != null) {
					String imsi = telephonyManager.getSubscriberId();
					if (imsi != null && !imsi.equalsIgnoreCase("null") && imsi.length() > 5) {
						mcc = imsi.substring(0, 3);
						mnc = imsi.substring(3, 5);
					}
				}
				// When no source gave a code, MCC becomes "460" and MNC is chosen by network type;
				// for any other network type MNC stays "-1" and isValid rejects the cell.
				if (mcc.equals("-1") && mnc.equals("-1")) {
					if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
							|| networkType == TelephonyManager.NETWORK_TYPE_CDMA
							|| networkType == TelephonyManager.NETWORK_TYPE_1xRTT) {
						mnc = "03";
					} else if (networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
						mnc = "00";
					} else if (networkType == TelephonyManager.NETWORK_TYPE_GPRS) {
						mnc = "01";
					}
					mcc = "460";
				}

				// CDMA fields fill the same slots: base station id as cellId, system id as signal,
				// network id as lac.
				cellInfo.cellId = cdmaCellLocation.getBaseStationId();
				cellInfo.signal = cdmaCellLocation.getSystemId();
				cellInfo.mcc = mcc;
				cellInfo.mnc = mnc;
				cellInfo.lac = cdmaCellLocation.getNetworkId();

				if (cellInfo.isValid()) {
					cells.add(cellInfo);
				}
				collectCells = cells;
			} else {
				collectCells = null;
			}
		} catch (Exception e) {
			collectCells = null;
		}
		return collectCells;
	}

	/**
	 * Each cell becomes "cellId,lac,signal,mcc,mnc;", so cell 10, LAC 20, signal 0, MCC "123", MNC
	 * "45" gives "10,20,0,123,45;". Null or empty input returns null, never an empty string.
	 */
	protected static synchronized String buildCellString(ArrayList cellinfos) {
		String cellStringBuffer = null;
		if (cellinfos == null || cellinfos.size() <= 0) {
			return cellStringBuffer;
		}
		cellStringBuffer = new String();
		for (int i = 0; i < cellinfos.size(); i++) {
			cellStringBuffer += ((CellInfo) cellinfos.get(i)).cellId;
			cellStringBuffer += ",";
			cellStringBuffer += ((CellInfo) cellinfos.get(i)).lac;
			cellStringBuffer += ",";
			cellStringBuffer += ((CellInfo) cellinfos.get(i)).signal;
			cellStringBuffer += ",";
			cellStringBuffer += ((CellInfo) cellinfos.get(i)).mcc;
			cellStringBuffer += ",";
			cellStringBuffer += ((CellInfo) cellinfos.get(i)).mnc;
			cellStringBuffer += ";";
		}
		return cellStringBuffer;
	}

	protected static ArrayList collectWifi(Context context) {
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null) {
				return null;
			}
			// A refused scan returns null; startScan does not wait, so getScanResults returns the
			// latest completed scan's results.
			if (!wifiManager.startScan()) {
				return null;
			}
			List results = wifiManager.getScanResults();
			if (results == null) {
				return null;
			}
			ArrayList infos = new ArrayList();
			for (int i = 0; i < results.size(); i++) {
				WifiInfo wifi = new WifiInfo();
				wifi.bssid = ((ScanResult) results.get(i)).BSSID;
				// The scan's dBm level is bucketed into 10 levels, 0 to 9.
				wifi.signalLevel = WifiManager.calculateSignalLevel(((ScanResult) results.get(i)).level, 10);
				infos.add(wifi);
			}
			return infos;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Each access point becomes "bssid,level;", for example "aa:bb:cc:dd:ee:ff,7;"; null or empty
	 * input returns null.
	 */
	protected static String buildWifiString(ArrayList wifiinfos) {
		String wifiStringBuffer = null;
		if ((wifiinfos == null) || (wifiinfos.size() == 0))
			return wifiStringBuffer;
		wifiStringBuffer = new String();
		for (int i = 0; i < wifiinfos.size(); i++) {
			wifiStringBuffer += ((WifiInfo) wifiinfos.get(i)).bssid;
			wifiStringBuffer += ",";
			wifiStringBuffer += ((WifiInfo) wifiinfos.get(i)).signalLevel;
			wifiStringBuffer += ";";
		}
		return wifiStringBuffer;
	}
}
