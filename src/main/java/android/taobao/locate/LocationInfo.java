/*
 * Carries one location result, built from the location service's JSON reply or rebuilt from a
 * Parcel so it can travel in a broadcast Intent. writeToParcel and the Parcel constructor must
 * write and read the same fields in the same order, so a new field needs adding to both.
 * Coordinates, offsets, city, area code, POI and accuracy come from the JSON; the module name,
 * provider flag and time are set afterwards through setters.
 */
package android.taobao.locate;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class LocationInfo implements Parcelable {
	double LONGITUDE = 0;

	double LATITUDE = 0;

	double OFFSET_LATITUDE = 0;

	double OFFSET_LONGITUDE = 0;

	private double mAccuracy = 0;

	String CITY_NAME = "";

	String CITY_CODE = "";

	String AREA_CODE = "";
	
	String POI = "";

	String mLocationModule;

	/**
	 * Defaults to true and stays so unless setProviderEnabled changes it; it is parcelled as a 1
	 * or 0 byte.
	 */
	boolean mProviderEnabled = true;
	
	long mTime = 0;

	public LocationInfo() {
	}

	/**
	 * Missing keys give "" for strings and NaN for doubles, since optString and optDouble do not
	 * throw; the city name gains the suffix when absent, so an empty name becomes the suffix
	 * alone.
	 */
	public LocationInfo(JSONObject json) {
		CITY_NAME = json.optString("cityName");
		
		if (!CITY_NAME.contains("市")) { 
			CITY_NAME = CITY_NAME + "市";
		}
		
		AREA_CODE = json.optString("cityCode");
		String cc = AREA_CODE;
        // A six-character area code keeps its first four characters plus "00": "123456" gives city
        // code "123400"; any other length is copied unchanged.
        if (AREA_CODE != null && AREA_CODE.length() == 6) {
        	cc = cc.substring(0, 4) + "00";
        }
        CITY_CODE = cc;
        // posy is read as latitude and posx as longitude.
        LATITUDE = json.optDouble("posy");
        LONGITUDE = json.optDouble("posx");
        OFFSET_LATITUDE = json.optDouble("offsetPosy");
        OFFSET_LONGITUDE = json.optDouble("offsetPosx");
        POI = json.optString("poi");
        setAccuracy(json.optDouble("accuracy"));
	}

	public double getLongitude() {
		return LONGITUDE;
	}
	
	public double getLatitude() {
		return LATITUDE;
	}
	
	public double getOffsetLongitude() {
		return OFFSET_LONGITUDE;
	}
	
	public double getOffsetLatitude() {
		return OFFSET_LATITUDE;
	}
	
	public String getCityName() {
		return CITY_NAME;
	}
	
	/**
	 * 城市编码：6位区号时取前4位再补"00"
	 */
	public String getCityCode() {
		return CITY_CODE;
	}
	
	public String getAreaCode() {
		return AREA_CODE;
	}
	
	public String getPoi() {
		return POI;
	}
	
	void setAccuracy(double accuracy) {
		mAccuracy = accuracy;
	}
	
	public double getAccuracy() {
		return mAccuracy;
	}
	
	public void setLocationModule(String locationModule) {
		mLocationModule = locationModule;
	}
	
	public String getLocationModule() {
		return mLocationModule;
	}
	
	public void setProviderEnabled(boolean enabled) {
		mProviderEnabled = enabled;
	}
	
	public boolean getProviderEnabled() {
		return mProviderEnabled;
	}
	
	public void setTime(long time) {
		mTime = time;
	}
	
	public long getTime() {
		return mTime;
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * Leaves out accuracy and area code.
	 */
	public String toString() {
		return new StringBuilder("LONGITUDE=").append(LONGITUDE)
				.append(" LATITUDE=").append(LATITUDE)
				.append(" OFFSET_LATITUDE=").append(OFFSET_LATITUDE)
				.append(" OFFSET_LONGITUDE=").append(OFFSET_LONGITUDE)
				.append(" CITY_NAME=").append(CITY_NAME)
				.append(" CITY_CODE=").append(CITY_CODE)
				.append(" POI=").append(POI)
				.append(" mLocationModule=").append(mLocationModule)
				.append(" mProviderEnabled=").append(mProviderEnabled)
				.append(" mTime=").append(mTime)
				.toString();
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(LONGITUDE);
		out.writeDouble(LATITUDE);
		out.writeDouble(OFFSET_LATITUDE);
		out.writeDouble(OFFSET_LONGITUDE);
		out.writeDouble(mAccuracy);
		out.writeString(CITY_NAME);
		out.writeString(CITY_CODE);
		out.writeString(AREA_CODE);
		out.writeString(POI);
		out.writeString(mLocationModule);
		out.writeByte((byte) (mProviderEnabled ? 1 : 0));
		out.writeLong(mTime);
	}

	/**
	 * Android requires this static CREATOR field to unpack the object from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new LocationInfoCreator();

	public LocationInfo(Parcel in) {
		LONGITUDE = in.readDouble();
		LATITUDE = in.readDouble();
		OFFSET_LATITUDE = in.readDouble();
		OFFSET_LONGITUDE = in.readDouble();
		mAccuracy = in.readDouble();
		CITY_NAME = in.readString();
		CITY_CODE = in.readString();
		AREA_CODE = in.readString();
		POI = in.readString();
		mLocationModule = in.readString();
		mProviderEnabled = in.readByte() == 1;
		mTime = in.readLong();
	}

}
