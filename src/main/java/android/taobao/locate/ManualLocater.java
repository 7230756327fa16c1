/*
 * Locater with nothing to request or stop. The app pushes a Location into onLocationChanged, which
 * tags it with the manual module name and current time, stores it as the manager's latest and
 * broadcasts it.
 */
package android.taobao.locate;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

/**
 * Takes a location that the app gives, stores it and broadcasts it on MANUAL_LOCATION_NOTIFY_URI.
 */
public final class ManualLocater extends LocateProvider {

	public ManualLocater(Context context) {
		super(context);
	}

	@Override
	public void requestUpdates(long minTime, float minDistance) {
	}

	@Override
	public void stopUpdates() {
	}

	@Override
	public String getModuleName() {
		return LocateManager.MANUAL_LOCATION_PROVEDER;
	}

	/**
	 * Unlike notifySuccess, this neither checks mCanceled nor tells LocateStatus. A manual fix is
	 * stored and broadcast even after cancel.
	 */
	@Override
	public void onLocationChanged(Location location) {
		LocationInfo info = toLocationInfo(location);
		info.setLocationModule(getModuleName());
		info.setTime(System.currentTimeMillis());
		LocateManagerImpl.getInstance(context).updateLocationInfo(info);
		Intent intent = new Intent(LocateManager.MANUAL_LOCATION_NOTIFY_URI);
		intent.putExtra(LocateManager.LOCATION_INFO, info);
		context.sendBroadcast(intent);
	}
}
