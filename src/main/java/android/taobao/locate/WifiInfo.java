/*
 * Holds one scanned access point: its BSSID and a 0-9 signal level.
 */
package android.taobao.locate;

public final class WifiInfo {
	public String bssid;

	public int signalLevel;

	protected WifiInfo() {
	}
}
