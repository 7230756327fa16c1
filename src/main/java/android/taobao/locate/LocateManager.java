/*
 * Declares the public location API and the constants shared by its implementation and
 * LocateStatus; the two service constants double as indexes into LocateManagerImpl's locater list.
 */
package android.taobao.locate;

import android.location.Location;

public abstract class LocateManager {
	
	/**
	 * Not final: LocateManagerImpl's constructor replaces both notify actions with ones prefixed
	 * by the app's package name, so these values only hold before the first getInstance.
	 */
	public static String LOCATION_NOTIFY_URI = "com.taobao.wireless.locate.notify";
	
	public static String MANUAL_LOCATION_NOTIFY_URI = "com.taobao.wireless.life.locate.manualy";
	
	/**
	 * CELLID_WIFI_LOCATER and GPS_LOCATER are list positions in LocateManagerImpl, so they must
	 * stay 0 and 1.
	 */
	public static final int CELLID_WIFI_LOCATER = 0;
	
	public static final int GPS_LOCATER = 1;
	
	public static final int MANNUAL_LOCATER = 2;
	
	public static final String LOCATION_MODULE = "locater";
	
	/**
	 * LOCATION_STATUS and LOCATION_INFO are the extra keys of the broadcasts LocateStatus sends.
	 */
	public static final String LOCATION_STATUS = "location_status";

	public static final String LOCATION_INFO = "location_info";
	

	public static final String MANUAL_LOCATION_PROVEDER = "mannual_locate";

	/**
	 * 使用LocationManager的passive provider获取GPS位置信息
	 */
	public abstract void usePassiveProvider();
	
	/**
	 * 设置GPS定位提供者刷新间隔
	 * 
	 * @param minTime 最短时间间隔
	 * @param minDistance 最短距离间隔
	 */
	public abstract void setGpsRefreshInterval(long minTime,
			float minDistance);
	
	/**
	 * 启动定位服务（GPS、基站位置服务）
	 */
	public abstract void requestLocationUpdates();
	
	/**
	 * 启动定位服务
	 * @param service CELLID_WIFI_LOCATER, GPS_LOCATER
	 */
	public abstract void requestLocationUpdates(int service);
	
	/**
	 * 取消所有定位服务（GPS、基站位置服务）
	 */
	public abstract void cancelAll();
	
	/**
	 * 恢复所有定位服务
	 */
	public abstract void resume();
	
	/**
	 * 释放所有服务
	 */
	public abstract void release();
	
	/**
	 * 取消指定的定位服务
	 * @param service CELLID_WIFI_LOCATER, GPS_LOCATER
	 */
	public abstract void cancelLocater(int service);
	
	/**
	 * 保存位置信息
	 */
	public abstract void updateLocationInfo(LocationInfo info);
	
	/**
	 * 获取位置信息
	 */
	public abstract LocationInfo getLocationInfo();
	
	/**
	 * 手动更新位置信息
	 * 
	 * @param location 定位信息
	 */
	public abstract void requestUpdateLocation(Location location);
	
	/**
	 * 切换服务器地址
	 * 
	 * @param url 服务器地址
	 */
	public abstract void changeLocationServerUrlIfNeed(String url);

}
