/*
 * A callback interface for engine lifecycle, connection, status, messages, media payloads,
 * timeouts, logs and progress. It also has three queries for paused state, mode and readiness.
 */
package app.stream;

public interface EngineListener
{
	boolean isPaused();
	int getMode();
	void onMyHeartEngineStarted();

	void onMyHeartEngineStateChanged(int a, int b);
	void onMyHeartEngineStartFail(int state);

	boolean isReady();
	void onMyHeartEngineStatus(int state, int errorCode, boolean b);

	void onMyHeartEngineConnecting();
	void onMyHeartEngineStopped();

	void onMyHeartEngineConnected();
	void onMyHeartEngineDisconnected();

	void onMyHeartEngineMessage(EngineMessage message);

	/**
	 * The parameter type is the base class, so AudioEncoder and ChatMessage payloads can both be
	 * passed here.
	 */
	void onMyHeartEngineCallback(EngineCallbackInfo callbackInfo);
	void onMyHeartEngineEvent(ChatMessage event);
	void onMyHeartEngineTimeout();
	void onMyHeartEngineLog(String message, int level);

	void onMyHeartEngineProgress(int a, long b);
}
