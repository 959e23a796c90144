/*
 * Reacts to time-change broadcasts by recomputing AppController's server time offset. It then
 * clears every entry in the notification API client's HTTP cache, so later requests go to the
 * network instead of reusing responses stored under the old clock.
 */
package tv.ip.my.controller;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.io.IOException;

import app.call.audio.ApiClient;
import app.call.audio.AppController;

public
class TimeChangeReceiver
extends WakefulBroadcastReceiver
{
	@Override
	public
	void onReceive(Context context, Intent intent)
	{
		Log.d("TSLOG", "TimeChangeReceiver - ServerTsDiff: " + AppController.instance.getServerTimeOffset());

		/*
		 * Update ts diff:
		 */
		AppController.instance.updateServerTsDiff();

		/*
		 * Also force a time sync with server:
		 */
		final ApiClient apiClient = AppController.instance.notificationController;
		// The client may not exist yet; then only the offset is updated.
		if (apiClient != null) {
			try {
				apiClient.httpClient.cache().evictAll();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
