/*
 * Wraps an engine with a realtime flag; resetting clears the flag and switches the engine to
 * automatic realtime mode.
 */
package app.stream;

import tv.ip.myheart.core.MyEngine;

public class EngineSender
{
	public MyEngine engine;
	public boolean realtimeEnabled;

	public void resetRealtimeMode()
	{
		realtimeEnabled = false;

		engine.setRealtimeModeAuto();
	}

	public EngineSender(MyEngine engine)
	{
		realtimeEnabled = false;
		this.engine = engine;
	}

}
