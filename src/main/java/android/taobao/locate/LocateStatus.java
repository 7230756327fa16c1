/*
 * Process-wide tracker of the cell/Wi-Fi and GPS attempts that turns their states into broadcasts.
 * initStatus sets the states and arms a one-shot 90-second timer task; a SUCCEED report cancels
 * the timer, and when both states are FAILED a failure broadcast is sent. cancelAll sets
 * mCanceled, which silences every later broadcast until the next initStatus. init must be called
 * with a context before any broadcast.
 */
package android.taobao.locate;

import android.content.Context;
import android.content.Intent;

import java.util.Timer;

public class LocateStatus {

	Context mContext;

	protected static final int LOCATING = 0;

	protected static final int SUCCEED = 1;

	protected static final int FAILED = 2;

	int mCellIdAndWifiStatus = LOCATING;

	int mGpsStatus = LOCATING;

	/**
	 * 90,000 ms, the delay before the timeout task fires.
	 */
	protected static final long MIN_TIME = 90 * 1000;

	private static LocateStatus sInstance = null;

	// 定位状态：已经定位
	public static final int LOCATE_SUCCEED = 0x1;

	// 定位状态：原始GPS位置
	public static final int LOCATE_RAW_GPS = 0x2;

	//定位状态：定位失败(定位了，但定位失败了)
	public static final int LOCATE_FAILED = 0xffffffff;

	// 定位状态：定位超时
	public static final int LOCATE_TIMEOUT = 0xfffffffe;

	// 定位状态：定位异常，发生网络异常，无法定位
	public static final int LOCATE_NETWORK_UNSTABLE = 0xfffffffd;

	/**
	 * Set by cancelAll and cleared by initStatus; while true, checkFailed, notifySucceed and
	 * notifyTimeout send nothing and isLocating returns false.
	 */
	boolean mCanceled = false;

	Timer timer = new Timer();

	LocateTimeoutTask mTimerTask = new LocateTimeoutTask(this);

	protected static LocateStatus getInstance() {
		if (sInstance == null) {
			sInstance = new LocateStatus();
		}
		return sInstance;
	}

	public void cancelAll() {
		mCanceled = true;
		stopCheckTimeoutTask();
	}

	protected void initStatus() {
		mCanceled = false;
		mCellIdAndWifiStatus = LOCATING;
		mGpsStatus = LOCATING;
		
		startCheckTimeout();
	}

	protected void initStatus(int service) {
		mCanceled = false;
		if (service == LocateManager.CELLID_WIFI_LOCATER) {
			mCellIdAndWifiStatus = LOCATING;
			mGpsStatus = FAILED;
		} else if (service == LocateManager.GPS_LOCATER) {
			mCellIdAndWifiStatus = FAILED;
			mGpsStatus = LOCATING;
		} else {
			mCellIdAndWifiStatus = LOCATING;
			mGpsStatus = LOCATING;
		}
		startCheckTimeout();
	}

	private LocateStatus() {

	}

	protected void init(Context context) {
		mContext = context;
	}

	protected void setCellIdAndWifiStatus(int status) {
		mCellIdAndWifiStatus = status;
		// Any status other than SUCCEED, including LOCATING, runs the both-failed check.
		if (!checkSucceed(status)) {
			checkFailed();
		}
	}

	protected void setGpsStatus(int status) {
		mGpsStatus = status;
		if (!checkSucceed(status)) {
			checkFailed();
		}
	}

	private boolean checkSucceed(int status) {
		if (status == SUCCEED) {
			stopCheckTimeoutTask();
			return true;
		}
		return false;
	}

	private void checkFailed() {
		if (mCanceled) {
			return;
		}
		// Fires only once both sides are FAILED; initStatus(service) presets the unused side to
		// FAILED so a single-service attempt can reach this.
		if (mCellIdAndWifiStatus == FAILED && mGpsStatus == FAILED) {
			// notify failed
			Intent intent = new Intent(LocateManager.LOCATION_NOTIFY_URI);
			intent.putExtra(LocateManager.LOCATION_STATUS, LOCATE_FAILED);
			mContext.sendBroadcast(intent);
			stopCheckTimeoutTask();
		}
	}

	private void startCheckTimeout() {
		
		// Cancelling the previous task first keeps at most one timeout pending.
		stopCheckTimeoutTask();
		
		mTimerTask = new LocateTimeoutTask(this);
		timer.schedule(mTimerTask, MIN_TIME);
		
	}

	private void stopCheckTimeoutTask() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
			if (timer != null) {
				timer.purge();
			}
		}
	}

	public boolean locateDone() {
		// True once either source has succeeded.
		if (mCellIdAndWifiStatus != SUCCEED && mGpsStatus != SUCCEED) {
			return false;
		}
		return true;
	}

	public boolean isLocating() {
		if (mCellIdAndWifiStatus == LOCATING || mGpsStatus == LOCATING) {
			if (!mCanceled) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	protected void notifySucceed(LocationInfo sucRet) {
		if (mCanceled) {
			return;
		}
		Intent intent = new Intent(LocateManager.LOCATION_NOTIFY_URI);
		intent.putExtra(LocateManager.LOCATION_INFO, sucRet);
		intent.putExtra(LocateManager.LOCATION_STATUS, LocateStatus.LOCATE_SUCCEED);
		mContext.sendBroadcast(intent);
	}

	final void notifyTimeout() {
		if (mCanceled) {
			return;
		}
		Intent intent = new Intent(LocateManager.LOCATION_NOTIFY_URI);
		intent.putExtra(LocateManager.LOCATION_STATUS, LOCATE_TIMEOUT);
		mContext.sendBroadcast(intent);
		// After the timeout broadcast, cancelAll stops every locater and sets mCanceled, which
		// suppresses this class's later broadcasts.
		LocateManagerImpl.getInstance(mContext).cancelAll();
	}

}
