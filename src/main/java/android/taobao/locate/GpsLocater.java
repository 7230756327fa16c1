/*
 * Drives one LocationManager provider. requestUpdates saves the interval and distance and
 * registers on the main looper. stopUpdates silences reporting, unregisters and sets mStopped, so
 * resume can register again with the saved values. Fixes become a LocationInfo and mark the GPS
 * slot as succeeded.
 */
package android.taobao.locate;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Asks LocationManager's GPS provider for updates. stopUpdates removes them; resume asks again
 * after a stop.
 */
public class GpsLocater extends LocateProvider {

	private final String mProvider;

	private long mMinTime;

	private float mMinDistance;

	private boolean mStopped = false;

	public GpsLocater(Context context) {
		this(context, LocationManager.GPS_PROVIDER);
	}

	/**
	 * Takes the provider name so PassiveLocater can reuse this logic on another provider.
	 */
	GpsLocater(Context context, String provider) {
		super(context);
		mProvider = provider;
	}

	@Override
	public void requestUpdates(long minTime, float minDistance) {
		mMinTime = minTime;
		mMinDistance = minDistance;
		mStopped = false;
		locationManager.requestLocationUpdates(mProvider, minTime, minDistance, this, Looper.getMainLooper());
	}

	@Override
	public void stopUpdates() {
		// cancel() runs before removeUpdates so that any fix still being delivered is dropped by
		// notifySuccess.
		cancel();
		locationManager.removeUpdates(this);
		mStopped = true;
	}

	@Override
	public void resume() {
		// mCanceled is cleared before registering again, so the first new fix is reported.
		super.resume();
		if (mStopped) {
			requestUpdates(mMinTime, mMinDistance);
		}
	}

	@Override
	public void stop() {
		stopUpdates();
		// Released for good: resume() does not ask again.
		mStopped = false;
	}

	@Override
	public String getModuleName() {
		return "Gps";
	}

	@Override
	public void onLocationChanged(Location location) {
		// GPS status is marked succeeded even if notifySuccess then drops the report because the
		// locater is cancelled.
		LocateStatus.getInstance().setGpsStatus(LocateStatus.SUCCEED);
		notifySuccess(toLocationInfo(location));
	}

	@Override
	public void onProviderDisabled(String provider) {
		// notifyFailure records the failure in the GPS slot, because this is not a
		// CellIdAndWifiLocater.
		notifyFailure();
	}
}
