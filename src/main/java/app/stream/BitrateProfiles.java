/*
 * Builds a cached list of the engine's bitrate profiles and looks up the engine's current or
 * selected profile in it. Profiles are read by index from 0 until the engine reports none at an
 * index, and each gets a quality level from its bitrate. The list is filled only while it is
 * empty, so the audio-only flag of the first load fixes the levels for all later calls. Transmit
 * state and profile selection go straight to the engine.
 */
package app.stream;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import tv.ip.myheart.core.MyEngine;

public class BitrateProfiles
{
	public MyEngine engine;
	public List<BitrateProfile> profiles;


	/**
	 * This is an inner, non-static class, so each instance belongs to an enclosing
	 * BitrateProfiles.
	 */
	public class BitrateProfile
	{
		public int index;
		public String label;
		public int bitrate;
		public int qualityLevel;
		public int fps;

		public int getIndex() { return index; }
		public int getBitrate() { return bitrate; }
		public int getQualityLevel() { return qualityLevel; }

		/**
		 * The argument, not the field, picks the size. Levels 0 to 6 map to sizes rising from
		 * 320x176 to 1920x1080; any other value, negatives included, gives 256x144.
		 */
		public Point getResolution(int qualityLevel)
		{
			Point res;

			switch (qualityLevel)
			{
				case 0:
					res = new Point(320, 176);
					break;

				case 1:
					res = new Point(432, 240);
					break;

				case 2:
					res = new Point(640, 360);
					break;

				case 3:
					res = new Point(864, 480);
					break;

				case 4:
					res = new Point(1024, 576);
					break;

				case 5:
					res = new Point(1280, 720);
					break;

				case 6:
					res = new Point(1920, 1080);
					break;

				default:
					res = new Point(256, 144);
			}

			return res;
		}

		public int getFps() { return fps; }

		public BitrateProfile(int index, int bitrate, int qualityLevel, int fps)
		{
			// These defaults are overwritten just below, except label, which stays empty because
			// nothing else writes it.
			this.index = 0;
			this.label = "";
			this.bitrate = 0;
			this.qualityLevel = 0;
			this.fps = 0;

			this.index = index;
			this.bitrate = bitrate;
			this.qualityLevel = qualityLevel;
			this.fps = fps;
		}
	}

	public BitrateProfile getCurrentProfile(boolean is_audio_only)
	{
		BitrateProfile res = null;

		if (profiles.isEmpty())
		{
			loadProfiles(is_audio_only);
		}

		// The engine's index is used directly as a list position, which relies on the list holding
		// profiles in engine index order from 0. A negative or too-large index yields null.
		final int index = engine.currentProfile();
		if ((index >= 0) && (index < profiles.size()))
		{
			res = profiles.get(index);
		}

		return res;
	}

	public List<BitrateProfile> loadProfiles(boolean availible_for_audio_only_mode)
	{
		// When the list is not empty, the cached list is returned as is and the flag is ignored.
		if (profiles.isEmpty())
		{
			int index = 0;

			// The loop stops at the first missing index, so no profile after a gap is loaded.
			while (engine.profileExist(index))
			{
				final int bitrate = engine.profileBitrate(index);
				final int fps = engine.profileVideoFps(index);
				int qualityLevel = 0;

				// Example: bitrate 300 falls in the 384 band and gets 2 with the flag or 1 without
				// it. Exactly 128 gives 1 or 0, and above 2048 gives 6 or 5. The flag raises the
				// level by one in every band except below 128, 129 to 192 and 1537 to 2048.
				if (bitrate < 128)
				{
					qualityLevel = 0;
				}
				else if (bitrate <= 128)
				{
					qualityLevel = availible_for_audio_only_mode ? 1 : 0;
				}
				else if (bitrate <= 192)
				{
					qualityLevel = 1;
				}
				else if (bitrate <= 256)
				{
					qualityLevel = availible_for_audio_only_mode ? 2 : 1;
				}
				else if (bitrate <= 384)
				{
					qualityLevel = availible_for_audio_only_mode ? 2 : 1;
				}
				else if (bitrate <= 512)
				{
					qualityLevel = availible_for_audio_only_mode ? 3 : 2;
				}
				else if (bitrate <= 768)
				{
					qualityLevel = availible_for_audio_only_mode ? 4 : 3;
				}
				else if (bitrate <= 1024)
				{
					qualityLevel = availible_for_audio_only_mode ? 5 : 4;
				}
				else if (bitrate <= 1536)
				{
					qualityLevel = availible_for_audio_only_mode ? 5 : 4;
				}
				else if (bitrate <= 2048)
				{
					qualityLevel = 5;
				}
				else
				{
					qualityLevel = availible_for_audio_only_mode ? 6 : 5;
				}

				final BitrateProfile profile = new BitrateProfile(index, bitrate, qualityLevel, fps);
				profiles.add(profile);

				++index;
			}
		}

		return profiles;
	}

	public BitrateProfile getSelectedProfile(boolean is_audio_only)
	{
		BitrateProfile res = null;

		if (profiles.isEmpty())
		{
			loadProfiles(is_audio_only);
		}

		// This is the same lookup as getCurrentProfile, but it uses the engine's selected index
		// instead of its current one.
		final int index = engine.selectedProfile();
		if ((index >= 0) && (index < profiles.size()))
		{
			res = profiles.get(index);
		}

		return res;
	}

	public boolean isTransmitting()
	{
		return engine.isRunningTx();
	}

	public boolean selectProfile(int profile_id)
	{
		return engine.selectProfile(profile_id);
	}

	public BitrateProfiles(MyEngine engine)
	{
		this.engine = engine;
		profiles = new ArrayList<BitrateProfile>();
	}
}
