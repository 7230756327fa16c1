/*
 * Parcelable creator for LocationInfo: createFromParcel passes the Parcel to LocationInfo's Parcel
 * constructor, and newArray makes a typed array.
 */
package android.taobao.locate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * LocationInfo.CREATOR: rebuilds a LocationInfo from a Parcel.
 */
final class LocationInfoCreator implements Parcelable.Creator {

	public Object createFromParcel(Parcel in) {
		return new LocationInfo(in);
	}

	public Object[] newArray(int size) {
		return new LocationInfo[size];
	}
}
