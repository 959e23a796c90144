/*
 * Runs a bound and started service for the app. On Android 8.0+ each start command promotes it to
 * a foreground service with notification id 3. onCreate cancels notification 3, so a notification
 * left under that id does not linger before promotion. Removing the app's task only raises the
 * task-removed flag on AppController. The service asks not to be recreated after the system kills
 * it.
 */
package tv.ip.my.controller;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import app.call.audio.AppController;
import app.util.Logger2;

public
class MyMainService
extends Service
{
	public
	class LocalBinder
	extends Binder
	{
	}

	/**
	 * Returned from every onBind, so all clients share this one binder instance.
	 */
	public final IBinder binder = new LocalBinder();

	@Override
	public
	void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		Logger2.log("DESTROYLOG", "MyMainService onTaskRemoved(): rootIntent " + rootIntent);
		AppController.instance.setTaskRemoved(true);
	}

	@Override
	public
	IBinder onBind(Intent intent)
	{
		Logger2.log("DESTROYLOG", "MyMainService onBind");
		return binder;
	}

	@Override
	public
	void onCreate()
	{
		Logger2.log("DESTROYLOG", "MyMainService onCreate");
		super.onCreate();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(3);
	}

	@Override
	public
	void onDestroy()
	{
		Logger2.log("DESTROYLOG", "MyMainService onDestroy");
		super.onDestroy();
	}

	@Override
	public
	int onStartCommand(final Intent intent, int flags, int startId)
	{
		Logger2.log("DESTROYLOG", "MyMainService onStarCommand(): Received id " + startId + ": " + intent);
		// The superclass result is only logged; START_NOT_STICKY is what is actually returned.
		int ret = super.onStartCommand(intent, flags, startId);
		Logger2.log("DESTROYLOG", "MyMainService onStarCommand(): ret " + ret);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			// Uses id 3, the same id that onCreate cancels.
			startForeground(3, AppController.buildServiceNotification(this));
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public
	boolean onUnbind(Intent intent)
	{
		Logger2.log("DESTROYLOG", "MyMainService onUnbind");
		return super.onUnbind(intent);
	}
}
