package tv.ip.my.controller;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import c.n.a.a;

import java.io.IOException;

import app.call.audio.ApiClient;
import app.call.audio.AppController;

public
class TimeChangeReceiver
extends a
{
	@Override
	public
	void onReceive(Context context, Intent intent)
	{
		Log.d("TSLOG", "TimeChangeReceiver - ServerTsDiff: " + AppController.instance.serverTime.tsDiff);

		/*
		 * Update ts diff:
		 */
		AppController.instance.updateServerTsDiff();

		/*
		 * Also force a time sync with server:
		 */
		final ApiClient apiClient = AppController.instance.apiClient;
		if (apiClient != null) {
			try {
				apiClient.httpClient.timeSync.sync();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
