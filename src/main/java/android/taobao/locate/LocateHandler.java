/*
 * Handler bound to the main looper that runs the location server's network check for
 * LocateManagerImpl. If the lookup does not succeed, the pending DNS_UNSTABLE is left to fire, and
 * it broadcasts LOCATE_NETWORK_UNSTABLE only while LocateStatus says a request is in progress.
 */
package android.taobao.locate;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.InetAddress;

/**
 * Takes the messages of LocateManagerImpl.checkDns on the main looper. DNS_CHECK resolves the
 * server's host on another thread and, once it resolves, removes the pending DNS_UNSTABLE.
 */
final class LocateHandler extends Handler {

	private LocateManagerImpl mManager;

	LocateHandler(LocateManagerImpl manager) {
		super(Looper.getMainLooper());
		mManager = manager;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == LocateManagerImpl.DNS_CHECK) {
			// The host is read when the message is handled, so the URL in force at that moment is
			// the one checked.
			final String host = LocateRequester.instance.mUrl == null ? null
					: Uri.parse(LocateRequester.instance.mUrl).getHost();
			// getByName blocks, so it runs on a fresh thread rather than on the main looper this
			// handler serves.
			new Thread() {
				@Override
				public void run() {
					try {
						// getByName(null) would answer the loopback address: no URL counts as unresolved.
						if (host != null) {
							InetAddress.getByName(host);
							// Handler.removeMessages may be called from any thread. A successful
							// lookup cancels the unstable report before it comes due.
							removeMessages(LocateManagerImpl.DNS_UNSTABLE);
						}
					} catch (Exception e) {
						// Unresolved: DNS_UNSTABLE stays pending.
					}
				}
			}.start();
		} else if (msg.what == LocateManagerImpl.DNS_UNSTABLE && LocateStatus.getInstance().isLocating()) {
			// The broadcast carries only the status, with no LocationInfo.
			Intent intent = new Intent(LocateManager.LOCATION_NOTIFY_URI);
			intent.putExtra(LocateManager.LOCATION_STATUS, LocateStatus.LOCATE_NETWORK_UNSTABLE);
			mManager.mContext.sendBroadcast(intent);
		}
	}
}
