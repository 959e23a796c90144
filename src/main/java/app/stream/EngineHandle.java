/*
 * Pairs an engine with a ready flag that starts false.
 */
package app.stream;

import tv.ip.myheart.core.MyEngine;

public class EngineHandle
{
	public MyEngine engine;
	public boolean ready;

	public EngineHandle(MyEngine engine)
	{
		this.ready = false;
		this.engine = engine;
	}
}
