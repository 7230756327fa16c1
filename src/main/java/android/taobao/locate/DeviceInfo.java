/*
 * Holds the SDK level in a static field, which stays 0 until init copies Build.VERSION.SDK_INT
 * into it.
 */
package android.taobao.locate;

import android.content.Context;
import android.os.Build;

/**
 * Facts about the device that the locaters check.
 */
final class DeviceInfo {

	static int sdkVersion = 0;

	static void init(Context context) {
		sdkVersion = Build.VERSION.SDK_INT;
	}
}
