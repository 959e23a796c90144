/*
 * Forwards every connectivity broadcast unchanged to the shared Broadcaster for its subscribers.
 */
package tv.ip.my.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.Broadcaster;

public
class ConnectivityReceiver
extends BroadcastReceiver
{
	@Override
	public
	void onReceive(Context context, Intent intent)
	{
		Broadcaster.instance.publish(intent);
	}
}
