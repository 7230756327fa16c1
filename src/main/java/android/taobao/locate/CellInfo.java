/*
 * Holds one cell's identity and signal; isValid rejects the cell when cell id or LAC is -1 or MCC
 * or MNC is null or "-1", while signal is never checked.
 */
package android.taobao.locate;

public class CellInfo {
	public int cellId = -1;

	public int lac = -1;

	public String mcc = "-1";

	public String mnc = "-1";

	public int signal = -1;

	protected CellInfo() {
	}

	public final boolean isValid() {
		if (this.cellId == -1) {
			return false;
		}
		if (this.lac == -1) {
			return false;
		}
		if ((this.mcc == null) || (this.mcc.equals("-1"))) {
			return false;
		}
		if ((this.mnc == null) || (this.mnc.equals("-1"))) {
			return false;
		}
		return true;
	}
}
