/*
 * Stand-in for the outside collector SDK's CollectorManager, which no registry serves. It holds only
 * the members the library calls: the telephony service's current cell location and, while started,
 * a report of it that goes with each request and takes the server's answer back.
 */
package com.data.carrier;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;

public class CollectorManager {

	private static CollectorManager sInstance;

	private final Context mContext;

	private boolean mStarted = false;

	private CollectorManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized CollectorManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CollectorManager(context);
		}
		return sInstance;
	}

	public void start() {
		mStarted = true;
	}

	public void destroy() {
		mStarted = false;
	}

	public CellLocation getCellLocation() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? null : tm.getCellLocation();
	}

	/**
	 * Null unless started; else a report of the cell location collected now.
	 */
	public WrapData getWrapData() {
		if (!mStarted) {
			return null;
		}
		return new WrapData(String.valueOf(getCellLocation()).getBytes(StandardCharsets.UTF_8));
	}

	public void callBackWrapData(WrapData wrapData, String response) {
		if (wrapData != null) {
			wrapData.mResponse = response;
		}
	}
}
