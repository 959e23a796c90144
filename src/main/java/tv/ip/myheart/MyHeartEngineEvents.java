/*
 * Callbacks for engine lifecycle, logs, remote messages, video frames and audio session setup.
 * Some methods return values, so the implementer also answers queries such as whether audio is
 * initialized.
 */
package tv.ip.myheart;

public interface MyHeartEngineEvents {

	public void onMyHeartEngineStarted();
	public void onMyHeartEngineConnecting();
	public void onMyHeartEngineTimeout();
	public void onMyHeartEngineLog(String log, int level);
	public void onMyHeartEngineStartFail(int errorCode);
	public void onMyHeartEngineNotifyRebuffer(int playSecs, int requestSecs);
	public void onMyHeartEngineMessage(RemoteMessage msg);
	public void onMyHeartChannelLeft();
	public void onMyHeartTxProfileChanged();
	public void onMyHeartVideoData(VideoBucket mediaBucket);
	public int onMyHeartAudioSessionInit();
	public boolean isAudioInitialized();
	public int onMyHeartAudioSessionFinish();
	public void onAudioStarted(int samplerate, int channelLayout, boolean isInternal);
	public boolean usingJavaInputAudio();

}
