package net.talveren.reward.sdk;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Asks Google Play services for the advertising id off the main thread, keeps it for later
 * requests, and reports the outcome to its callback on that background thread.
 */
final class IdfaClient {
	interface IdfaCallback {
		void onRequestIDFAComplete(AdvertisingIdClient.Info info);

		void onRequestIDFAFailed();
	}

	private static String advertisingId;
	private final Context context;
	private final IdfaCallback callback;

	IdfaClient(Context context, IdfaCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	void requestAdvertisingId() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AdvertisingIdClient.Info info;
				try {
					info = AdvertisingIdClient.getAdvertisingIdInfo(context);
					advertisingId = info.getId();
				} catch (Exception e) {
					GreeRewardUtil.logError("IdfaClient", "requestAdvertisingId", e);
					callback.onRequestIDFAFailed();
					return;
				}
				callback.onRequestIDFAComplete(info);
			}
		}).start();
	}

	/**
	 * The last advertising id obtained, or null when none was.
	 */
	static String getAdvertisingId() {
		return advertisingId;
	}
}
