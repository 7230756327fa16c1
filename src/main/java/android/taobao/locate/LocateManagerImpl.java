/*
 * Singleton that owns the cell/Wi-Fi and GPS locaters in a two-slot Vector plus a manual locater,
 * and drives them together or by index. Construction wires shared services to the application
 * context, renames the broadcast actions after the package and starts the CollectorManager.
 * Starting updates resets LocateStatus, which arms a 90-second timeout, and queues a DNS check;
 * cancelling stops every locater and marks the status cancelled. The last location is kept in a
 * static field through updateLocationInfo.
 */
package android.taobao.locate;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.telephony.NeighboringCellInfo;

import com.data.carrier.CollectorManager;

import java.lang.reflect.Method;
import java.util.Vector;

public class LocateManagerImpl extends LocateManager {
	
	public static final String TAG = "LocateManagerImpl";
	
	/**
	 * mMinTime, in milliseconds, and mMinDistance are passed to every locater's requestUpdates;
	 * setGpsRefreshInterval changes them for later starts only.
	 */
	public long mMinTime = 1000L;
	
	public float mMinDistance = 1.0f;

	Context mContext;
	
	LocateProvider mManualLocater;
	
	private static LocateManagerImpl sLocateManager;

	/**
	 * Slot 0 holds the cell/Wi-Fi locater and slot 1 the GPS or passive locater, addressed by the
	 * service constants.
	 */
	private Vector mLocaters;
	
	/**
	 * Static, so the last saved location is shared process-wide; null until updateLocationInfo is
	 * called.
	 */
	static LocationInfo mLocationInfo;

	public static LocateManagerImpl getInstance(Context context) {
		// The instance keeps the application context, never the caller's.
		if (null == sLocateManager) {
			sLocateManager = new LocateManagerImpl(context.getApplicationContext());
		}
		return sLocateManager;
	}

	
	private LocateManagerImpl(Context context) {
		mContext = context.getApplicationContext();
		mLocaters = new Vector(2);

		// Adding at explicit indexes only works in this order, since Vector.add(index) requires an
		// index no larger than the current size.
		mLocaters.add(CELLID_WIFI_LOCATER, new CellIdAndWifiLocater(mContext));
		mLocaters.add(GPS_LOCATER, new GpsLocater(mContext));
		
		mManualLocater = new ManualLocater(mContext);

		DeviceInfo.init(mContext);
		LocateRequester.instance.setContext(mContext);

		LocateStatus.getInstance().init(mContext);

		LOCATION_NOTIFY_URI = mContext.getPackageName() + ".locate.notify";
		MANUAL_LOCATION_NOTIFY_URI = mContext.getPackageName() + ".locate.manualy";
		
		CollectorManager.getInstance(mContext).start();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.taobao.locate.LocateManager#usePassiveProvider()
	 */
	public void usePassiveProvider() {
		// GPS_LOCATER is an int, so this removes by index, and the passive locater then takes slot
		// 1.
		mLocaters.remove(GPS_LOCATER);
		mLocaters.add(GPS_LOCATER, new PassiveLocater(mContext));
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.taobao.locate.LocateManager#setGpsRefreshInterval(long, float)
	 */
	public void setGpsRefreshInterval(long minTime, float minDistance) {
		mMinTime = minTime;
		mMinDistance = minDistance;
	}
	
	/**
	 * 通过反射获取邻区的LAC，SDK版本低于7或获取失败时返回-1
	 * @param neighboringCellInfo 邻区信息
	 * @return LAC
	 */
    public static Integer getLac(NeighboringCellInfo neighboringCellInfo) {
    	// Reflection keeps this callable where NeighboringCellInfo lacks getLac; getMethod throws
    	// rather than returning null, so a missing method ends in the catch and -1.
    	if (DeviceInfo.sdkVersion < 7) {
    		return -1;
    	}
    	try {
    		Method m = NeighboringCellInfo.class.getMethod("getLac");
    		if (m == null) {
    			return -1;
    		}
    		return (Integer) m.invoke(neighboringCellInfo);
    	} catch (Exception e) {
    	}
    	return -1;
    }
    
    /*
     * (non-Javadoc)
     * @see android.taobao.locate.LocateManager#requestLocationUpdates()
     */
    public void requestLocationUpdates() {
    	for (int i=0; mLocaters!=null && i < mLocaters.size(); i++) {
    		((LocateProvider)mLocaters.elementAt(i)).requestUpdates(mMinTime, mMinDistance);
    		((LocateProvider)mLocaters.elementAt(i)).resume();
    	}
		// Locaters are started first, then the status is reset, which arms a new 90-second
		// timeout.
		LocateStatus.getInstance().initStatus();
		CollectorManager.getInstance(mContext).start();
		
    	checkDns();
    }
    
    /*
     * (non-Javadoc)
     * @see android.taobao.locate.LocateManager#requestLocationUpdates(int)
     */
    public void requestLocationUpdates(int service) {
    	// Only the requested service is set to LOCATING; the other is preset to FAILED before its
    	// locater is started.
    	LocateStatus.getInstance().initStatus(service);
    	((LocateProvider)mLocaters.elementAt(service)).requestUpdates(mMinTime, mMinDistance);
    	((LocateProvider)mLocaters.elementAt(service)).resume();
    	checkDns();
    }
    
    /*
     * (non-Javadoc)
     * @see android.taobao.locate.LocateManager#cancelAll()
     */
    public void cancelAll() {
    	for (int i=0; i < mLocaters.size(); i++) {
    		((LocateProvider)mLocaters.elementAt(i)).stopUpdates();
    	}
		LocateStatus.getInstance().cancelAll();
    }
    
    /*
     * (non-Javadoc)
     * @see android.taobao.locate.LocateManager#cancelLocater(int)
     */
    public void cancelLocater(int service) {
    	((LocateProvider)mLocaters.elementAt(service)).stopUpdates();
    }
    
    /*
     * (non-Javadoc)
     * @see android.taobao.locate.LocateManager#getLocationInfo()
     */
    public LocationInfo getLocationInfo() {
    	return mLocationInfo;
    }
    
    /*
     * (non-Javadoc)
     * @see android.taobao.locate.LocateManager#requestUpdateLocation(android.location.Location)
     */
	public void requestUpdateLocation(Location location) {
		mManualLocater.onLocationChanged(location);
	}

	/*
	 * (non-Javadoc)
	 * @see android.taobao.locate.LocateManager#changeLocationServerUrlIfNeed(java.lang.String)
	 */
	public void changeLocationServerUrlIfNeed(String urlString) {
		LocateRequester.instance.setUrl(urlString);
	}

	/*
	 * (non-Javadoc)
	 * @see android.taobao.locate.LocateManager#updateLocationInfo(android.taobao.locate.LocationInfo)
	 */
	public void updateLocationInfo(LocationInfo locationInfo) {
		mLocationInfo = locationInfo;
	}

	/*
	 * (non-Javadoc)
	 * @see android.taobao.locate.LocateManager#resume()
	 */
	public void resume() {
    	for (int i=0; mLocaters!=null && i < mLocaters.size(); i++) {
    		((LocateProvider)mLocaters.elementAt(i)).resume();
    	}
	}

	static final int DNS_UNSTABLE = 1;

	static final int DNS_CHECK = 2;

	Handler mDnsCheckHandler = new LocateHandler(this);

	public void checkDns() {
		// Dropping the pending DNS_UNSTABLE first means each call restarts the 6-second window
		// instead of stacking messages; DNS_CHECK is sent at once.
		mDnsCheckHandler.removeMessages(DNS_UNSTABLE);
		mDnsCheckHandler.sendEmptyMessage(DNS_CHECK);
		mDnsCheckHandler.sendEmptyMessageDelayed(DNS_UNSTABLE,
				6000L);
	}

	/*
	 * (non-Javadoc)
	 * @see android.taobao.locate.LocateManager#release()
	 */
	public void release() {
    	// Each locater is stopped, then the collector is destroyed; requestLocationUpdates starts
    	// the collector again.
    	for (int i=0; mLocaters!=null && i < mLocaters.size(); i++) {
    		((LocateProvider)mLocaters.elementAt(i)).stop();
    	}
    	
    	CollectorManager.getInstance(mContext).destroy();
    }

	public String getVersion() {
		return "2.1.2";
	}
}
