/*
 * Gives each test a fresh library and a receiver for its broadcasts. reset clears the private
 * static singletons by reflection, cancels the old timer and clears the stored location and URL.
 * It then rebuilds the manager and registers on both notify actions. await pumps the main looper
 * until a broadcast arrives, and status and info read its extras.
 */
package android.taobao.locate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.data.carrier.CollectorManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Resets the process-wide singletons between tests and collects the library's broadcasts.
 */
final class LocateTestSupport extends BroadcastReceiver {

	final List<Intent> received = new ArrayList<Intent>();

	/** Forgets the singletons of an earlier test and listens on both notify actions. */
	static LocateTestSupport reset() throws Exception {
		// sInstance is private, so reflection is the only way to clear it.
		Field status = LocateStatus.class.getDeclaredField("sInstance");
		status.setAccessible(true);
		// The old timer is cancelled so its pending timeout cannot fire during the next test.
		if (status.get(null) != null) {
			((LocateStatus) status.get(null)).timer.cancel();
		}
		// With the field null, the next getInstance builds a fresh LocateStatus.
		status.set(null, null);
		for (Field field : new Field[] { LocateManagerImpl.class.getDeclaredField("sLocateManager"),
				CollectorManager.class.getDeclaredField("sInstance") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
		// This static field outlives the manager instance, so it is cleared separately.
		LocateManagerImpl.mLocationInfo = null;
		// No URL means requests send nothing until a test sets a server.
		LocateRequester.instance.setUrl(null);
		Application app = RuntimeEnvironment.getApplication();
		LocateManagerImpl.getInstance(app);
		LocateTestSupport receiver = new LocateTestSupport();
		IntentFilter filter = new IntentFilter(LocateManager.LOCATION_NOTIFY_URI);
		filter.addAction(LocateManager.MANUAL_LOCATION_NOTIFY_URI);
		// Runtime receivers must state whether they are exported on newer SDKs. Not exported still
		// receives the app's own broadcasts.
		app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		return receiver;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/** Runs the main looper until a broadcast arrives or ten seconds pass; returns it or null. */
	Intent await() throws InterruptedException {
		// Robolectric's clock stands still here, so the wait is counted in steps.
		for (int step = 0; received.isEmpty() && step < 500; step++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Removing the head lets successive await calls return broadcasts in arrival order.
		return received.isEmpty() ? null : received.remove(0);
	}

	static int status(Intent intent) {
		// A missing status reads as 0.
		return intent.getIntExtra(LocateManager.LOCATION_STATUS, 0);
	}

	static LocationInfo info(Intent intent) {
		return (LocationInfo) intent.getParcelableExtra(LocateManager.LOCATION_INFO);
	}
}
