package app.stream;

public interface EngineListener
{
	boolean isMuted();
	int getState();
	void release();

	void setResolution(int width, int height);
	void setBitrate(int value);

	boolean isActive();
	void setProfile(int id, int bitrate, boolean lowLatency);

	void start();
	void stop();

	void onConnected();
	void onDisconnected();

	void onMessage(EngineMessage msg);

	void onAudioData(EngineCallbackInfo data);
	void onVideoFrame(ChatMessage msg);
	void flush();
	void onError(String error, int error_code);

	void onTimestamp(int id, long timestamp);
}
