/*
 * Reuses all of GpsLocater's request, stop and resume logic on the passive provider, tagging
 * results "Passive" instead of "Gps".
 */
package android.taobao.locate;

import android.content.Context;
import android.location.LocationManager;

/**
 * The GPS locater on LocationManager's passive provider, which reports locations that other apps
 * asked for.
 */
public final class PassiveLocater extends GpsLocater {

	public PassiveLocater(Context context) {
		super(context, LocationManager.PASSIVE_PROVIDER);
	}

	@Override
	public String getModuleName() {
		return "Passive";
	}
}
