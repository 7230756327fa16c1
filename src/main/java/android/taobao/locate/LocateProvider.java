/*
 * Shared state and reporting for every locater. Each holds the context and the system
 * LocationManager, and receives fixes as a LocationListener. notifySuccess stamps the module name
 * and time, stores the info in LocateManagerImpl, then tells LocateStatus. notifyFailure marks the
 * failure slot chosen by the subclass type. Both return at once while mCanceled is set.
 */
package android.taobao.locate;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every locater. After cancel() results are not reported until resume(), because a
 * running CollectTask cannot be stopped.
 */
public abstract class LocateProvider implements LocationListener {

	Context context;

	LocationManager locationManager;

	/**
	 * Set by cancel and cleared by resume. It gates only the notify methods, not the work that
	 * produces a result.
	 */
	boolean mCanceled = false;

	public LocateProvider(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public abstract void requestUpdates(long minTime, float minDistance);

	public abstract void stopUpdates();

	public abstract String getModuleName();

	public void cancel() {
		mCanceled = true;
	}

	public void resume() {
		mCanceled = false;
	}

	/**
	 * Defaults to stopUpdates. GpsLocater overrides it so that a later resume does not ask again.
	 */
	public void stop() {
		stopUpdates();
	}

	public void onLocationChanged(Location location) {
	}

	/**
	 * Returns null for no answer or an answer that is not a JSON object.
	 */
	protected LocationInfo parseResponse(String response) {
		if (response == null) {
			return null;
		}
		try {
			// Any JSON parse error, including a non-object answer such as "[1]", yields null
			// rather than an exception.
			return new LocationInfo(new JSONObject(response));
		} catch (JSONException e) {
			return null;
		}
	}

	protected void notifySuccess(LocationInfo info) {
		if (mCanceled) {
			return;
		}
		// Mutates the passed info, so the stored and reported object carries the module name and
		// time.
		info.setLocationModule(getModuleName());
		info.setTime(System.currentTimeMillis());
		LocateManagerImpl.getInstance(context).updateLocationInfo(info);
		LocateStatus.getInstance().notifySucceed(info);
	}

	protected void notifyFailure() {
		if (mCanceled) {
			return;
		}
		// Every locater other than CellIdAndWifiLocater, including PassiveLocater, reports its
		// failure in the GPS slot.
		if (this instanceof CellIdAndWifiLocater) {
			LocateStatus.getInstance().setCellIdAndWifiStatus(LocateStatus.FAILED);
		} else {
			LocateStatus.getInstance().setGpsStatus(LocateStatus.FAILED);
		}
	}

	/**
	 * Copies only latitude, longitude and accuracy. Module name and time are set later by the
	 * caller.
	 */
	static LocationInfo toLocationInfo(Location location) {
		LocationInfo info = new LocationInfo();
		info.LATITUDE = location.getLatitude();
		info.LONGITUDE = location.getLongitude();
		info.setAccuracy(location.getAccuracy());
		return info;
	}
}
