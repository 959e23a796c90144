/*
 * Ties the permission screen to the shared AppController: it marks the app active while the screen
 * exists and keeps an empty listener registered.
 */
package tv.ip.my.activities;

import android.os.Bundle;

import app.call.audio.AppController;
import app.call.audio.EmptyCallbackListener;

public class PermissionActivity extends tv.ip.permission.PermissionActivity
{
	public AppController app;
	public EmptyCallbackListener listener;
	public boolean registered = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = AppController.instance;
		listener = new EmptyCallbackListener()
		{
		};
		app.active = true;
	}

	@Override
	public void onDestroy()
	{
		app.unregisterListener(listener);
		app.active = false;
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The flag makes resume register the listener only once, however often the screen resumes;
		// onDestroy unregisters it.
		if(!registered)
		{
			app.registerListener(listener);
			registered = true;
		}
	}
}
