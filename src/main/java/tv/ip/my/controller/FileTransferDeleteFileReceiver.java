package tv.ip.my.controller;

import android.content.Context;
import android.content.Intent;

import c.n.a.a;

public
class FileTransferDeleteFileReceiver extends a
{
	@Override
	public
	void onReceive(Context context, Intent intent)
	{
	}
}
