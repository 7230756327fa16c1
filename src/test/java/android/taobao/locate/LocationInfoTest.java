/*
 * Checks how LocationInfo reads a server answer from JSON, including partial or empty answers, and
 * that it survives a round trip through a Parcel.
 */
package android.taobao.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationInfoTest {

	/**
	 * posx and posy are read as longitude and latitude, as the assertions below show.
	 */
	private static final String ANSWER = "{\"posx\":120.15,\"posy\":30.28,\"offsetPosx\":120.155,"
			+ "\"offsetPosy\":30.277,\"accuracy\":800,\"cityName\":\"杭州\",\"cityCode\":\"330106\",\"poi\":\"西湖\"}";

	@Test
	public void readsTheServerAnswer() throws Exception {
		LocationInfo info = new LocationInfo(new JSONObject(ANSWER));
		assertEquals(120.15, info.getLongitude(), 0);
		assertEquals(30.28, info.getLatitude(), 0);
		assertEquals(120.155, info.getOffsetLongitude(), 0);
		assertEquals(30.277, info.getOffsetLatitude(), 0);
		assertEquals(800, info.getAccuracy(), 0);
		// "市" is appended to the city name: "杭州" becomes "杭州市".
		assertEquals("杭州市", info.getCityName());
		// The six-digit code is kept as the area code. The city code replaces its last two digits
		// with 00: "330106" gives "330100".
		assertEquals("330106", info.getAreaCode());
		assertEquals("330100", info.getCityCode());
		assertEquals("西湖", info.getPoi());

		LocationInfo partial = new LocationInfo(new JSONObject("{\"cityName\":\"杭州市\",\"cityCode\":\"0571\"}"));
		assertEquals("杭州市", partial.getCityName());
		// A code like "0571" comes back unchanged as the city code.
		assertEquals("0571", partial.getCityCode());
		// Missing numeric fields read as NaN, not 0.
		assertTrue(Double.isNaN(partial.getLatitude()));
		assertTrue(Double.isNaN(partial.getAccuracy()));
		// The suffix is added even when no name is given.
		assertEquals("市", new LocationInfo(new JSONObject("{}")).getCityName());
	}

	@Test
	public void travelsThroughAParcel() throws Exception {
		LocationInfo info = new LocationInfo(new JSONObject(ANSWER));
		info.setLocationModule("Gps");
		info.setProviderEnabled(false);
		info.setTime(1234L);
		Parcel parcel = Parcel.obtain();
		info.writeToParcel(parcel, 0);
		// The parcel is rewound so reading starts at the first written field.
		parcel.setDataPosition(0);

		LocationInfo copy = (LocationInfo) LocationInfo.CREATOR.createFromParcel(parcel);
		// Whole-object equality is checked through toString, with accuracy and area code checked
		// on their own.
		assertEquals(info.toString(), copy.toString());
		assertEquals(800, copy.getAccuracy(), 0);
		assertEquals("330106", copy.getAreaCode());
	}
}
