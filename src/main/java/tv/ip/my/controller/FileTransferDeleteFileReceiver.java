/*
 * Declares a wakeful broadcast receiver whose onReceive performs no work on the delivered intent.
 */
package tv.ip.my.controller;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public
class FileTransferDeleteFileReceiver extends WakefulBroadcastReceiver
{
	@Override
	public
	void onReceive(Context context, Intent intent)
	{
	}
}
