/*
 * Controls transmission through MyEngine: encoder configuration, start and stop, and the handing
 * over of captured video frames and audio buckets. At construction it reads every engine profile
 * from index 0 up to the first index profileExist rejects. For each one it stores the bitrate, the
 * fps and a quality index derived from the bitrate. List positions equal engine profile indices,
 * so getCurrentProfile and getSelectedProfile map the engine's index back to a Profile. Names are
 * given afterwards through setProfileName, and setProfile(String) looks a profile up by that name.
 * The list is built once, so later engine changes are not reflected.
 */
package tv.ip.myheart;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import tv.ip.myheart.core.MyEngine;

public class MyHeartTransmissor{


	private MyEngine engine;
	private List<Profile> mProfiles;

	/**
	 * Creates a new instance
	 * @param engine MyEngine to be used in this instance
	 */
	public MyHeartTransmissor(MyEngine engine)
	{
		this.engine = engine;
		this.mProfiles = new ArrayList<>();

		// The scan stops at the first missing index, so profiles after a gap are never read.
		for(int i=0; engine.profileExist(i); i++)
		{
			int bps = engine.profileBitrate(i);
			int fps = engine.profileVideoFps(i);
			int qIndex;

			// Bitrate bands: up to 128 gives 0, up to 384 gives 1, below 768 gives 2, below 1000
			// gives 3, else 4; e.g. 500 gives 2 and 768 gives 3.
			if(bps <= 128)
				qIndex = 0;
			else if(bps <= 384)
				qIndex = 1;
			else if(bps < 768)
				qIndex = 2;
			else if(bps < 1000)
				qIndex = 3;
			else
				qIndex = 4;

			mProfiles.add(new Profile(i, bps, qIndex, fps));
		}
	}

	public void configVideo(int width, int height, int bitRate, int fps)
	{
		engine.configVideoTx(width, height, bitRate, fps);
	}

	public void configAudio(int bitRate)
	{
		engine.configAudioTx( bitRate);
	}

	public void start()
	{
		engine.startTx();
	}

	public void stop()
	{
		engine.stopTx();
	}

	public boolean isRunning()
	{
		return engine.isRunningTx();
	}

	public void onVideoCaptured(VideoBucket vb)
	{
		// Raw frames go with their plane layout (strides, UV offset, dimensions); the encoded
		// variants below pass only bytes, size and the keyframe flag.
		engine.onVideoTxCaptured(vb.getBuffer(), vb.getSize(), vb.getStrideY(), vb.getStrideU(), vb.getUvOffset(), vb.getWidth(), vb.getHeight());
	}

	public void onVideoCapturedH264(VideoBucket vb)
	{
		engine.onVideoTxCapturedH264(vb.getBuffer(), vb.getSize(), vb.isKeyframe());
	}

	public void onVideoCapturedH265(VideoBucket vb)
	{
		engine.onVideoTxCapturedH265(vb.getBuffer(), vb.getSize(), vb.isKeyframe());
	}

	public void onAudioCaptured(AudioBucket ab)
	{
		// getBuffer and getSize are in bytes, even for buckets built from shorts.
		engine.onAudioCaptured(ab.getBuffer(), ab.getSize(), ab.getSampleRate(), ab.getChannels(), ab.getBytesPerSample());
	}

	public List<Profile> getProfiles()
	{
		// Returns the live list, so changes made by callers affect later lookups.
		return mProfiles;
	}

	public MyHeartTransmissor.Profile getCurrentProfile()
	{
		int curIndex = engine.currentProfile();

		// Returns null when the engine's index is past the end of the list.
		if(curIndex < mProfiles.size())
			return mProfiles.get(curIndex);
		else
			return null;
	}

	public MyHeartTransmissor.Profile getSelectedProfile()
	{
		int curIndex = engine.selectedProfile();

		// Returns null for a negative index or one past the end.
		if(curIndex < 0 || curIndex >= mProfiles.size())
			return null;
		else
			return mProfiles.get(curIndex);
	}

    public boolean setProfile(String profileName)
	{
		for(MyHeartTransmissor.Profile p : mProfiles)
		{
			// Case-insensitive match on names set through setProfileName; the first match wins,
			// and false also covers an engine refusal.
			if(profileName.equalsIgnoreCase(p.getName()))
			{
				if(!engine.selectProfile(p.getIndex()))
					return false;
				return true;
			}
		}
		return false;
	}

	public void setProfileName(int index, String name)
	{
		// Indices past the end of the list are ignored.
		if(index < mProfiles.size())
		{
			mProfiles.get(index).setName(name);
		}
	}

	public boolean setProfile(int index)
	{
		// No list check is made here; the engine decides whether the index is valid.
		return engine.selectProfile(index);
	}

	public void setAutoProfileReduction(boolean enable, double threshold)
	{
		engine.setAutoProfileReduction(enable, threshold);
	}

	public void setMaskVoicePreset(int voicePreset)
	{
		engine.setMaskVoicePreset(voicePreset);
	}

	public void setVideoCodecH264(boolean isExternal)
	{
		engine.setVideoCodecH264(isExternal);
	}

	public void setVideoCodecVP8(boolean isExternal)
	{
		engine.setVideoCodecVP8(isExternal);
	}

	public void setVideoCodecVP9(boolean isExternal)
	{
		engine.setVideoCodecVP9(isExternal);
	}

	public void setMaxPktSize(int len)
	{
		engine.setMaxPktSize(len);
	}

	public int getMaxPktSize()
	{
		return engine.getMaxPktSize();
	}

	/**
	 * Inner class holding one engine profile's index, bitrate, fps, derived quality index and an
	 * optional name.
	 */
	public class Profile{

		private String name = "";
		private int index = 0;
		private int bitrateKbps = 0;
		private int videoQualityIndex = 0;
		private int videoFps = 0;

		public Profile(int i, int bps, int qIndex, int fps)
		{
			index = i;
			bitrateKbps = bps;
			videoQualityIndex = qIndex;
			videoFps = fps;

		}

		public String description()
		{
			// e.g. "Idx: 2 (500 kbps @ 30 fps)".
			String ret = "Idx: "+index+" ("+bitrateKbps+" kbps @ "+videoFps+" fps)";
			return ret;
		}

		public void setName(String n){name = n;}
		public String getName(){return name;}
		public int getIndex(){return index;}
		public int getBitrateKbps(){return bitrateKbps;}
		public int getVideoQualityIndex(){return videoQualityIndex;}
		public int getVideoFps(){return videoFps;}

		public Point getSize(int qIndex)
		{

			// Uses the given index, not this profile's own fields; 0 to 4 match the quality bands
			// above, 5 gives 1920x1080, and any other value gives 256x144.
			switch (qIndex)
			{
				case 0:
					return new Point(320, 176);
				case 1:
					return new Point(432, 240);
				case 2:
					return new Point(864, 480);
				case 3:
					return new Point(1024, 576);
				case 4:
					return new Point(1280, 720);
				case 5:
					return new Point(1920, 1080);
				default:
					return new Point(256, 144);
			}

		}

	}
}
