/*
 * Keeps a label and hardware decoder name per media id and uses them to annotate the statistics
 * text from the channel core. getStatsText splits that text into dashed-separator blocks and keeps
 * those with a MEDIAID line, optionally only one id. For each kept block with an entry it appends
 * the label after the id and rewrites the resolution and fps part to say hw or sw decoding.
 */
package app.model;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.call.audio.AppController;

public class StatisticsLog
{
	/**
	 * Keyed by media id; putEntry replaces any earlier entry for the same id.
	 */
	public Map<Long, Entry> statsEntries = Collections.synchronizedMap(new TreeMap<Long, Entry>());

	public StatisticsLog(Context context)
	{
	}

	public class Entry
	{
		public String hwDecoder = "";
		public String label = "";

		public Entry(String hwDecoder, String label)
		{
			this.hwDecoder = hwDecoder;
			this.label = label;
		}
	}

	public void reset()
	{
	}

	public void putEntry(Long mediaId, String hwDecoder, String label)
	{
		statsEntries.put(mediaId, new Entry(hwDecoder, label));
	}

	public String getStatsText(Long fillMediaId)
	{
		String strResult="";
		String strStats="";
		try
		{
			strStats = AppController.instance.channelCore().stats();
			// With no entries the raw text is returned unfiltered, even when fillMediaId names one
			// item.
			if (statsEntries.isEmpty()) return strStats;
			
			// Blocks without a MEDIAID line are skipped, which also drops any text after the last
			// separator.
			for(String strStatsMediaItem : strStats.split("--------------------------------------"))
			{
				Matcher mediaMatcher = Pattern.compile("MEDIAID: (\\d+)").matcher(strStatsMediaItem);
				if(mediaMatcher.find())
				{
					String strMediaID = mediaMatcher.group();
					// Pulls the digits out of the match, so "MEDIAID: 42" yields 42.
					Matcher idMatcher = Pattern.compile("(\\d+)").matcher(strMediaID);
					if(idMatcher.find())
					{
						String strId = idMatcher.group();
						Long mediaId = Long.parseLong(strId);
						
						// A fillMediaId of zero or less keeps every block; a positive value keeps
						// only the matching one.
						if(fillMediaId <= 0 || fillMediaId.longValue() == mediaId.longValue())
						{
							Entry statsEntry = statsEntries.get(mediaId);
							if (statsEntry != null)
							{
								// Every occurrence of the digit string in the block is replaced,
								// so id 42 with label cam reads "42 (cam)".
								strStatsMediaItem = strStatsMediaItem.replace(strId, strId+" (" + statsEntry.label + ")");
								if(!statsEntry.hwDecoder.isEmpty())
								{
									// The parenthesized codec, size and fps part, such as "(h264
									// 1280x720@30 fps)", is replaced by ", hw dec, " and the
									// decoder name.
									Matcher fpsMatcher = Pattern.compile("(\\([\\w]+ [\\d]+x[\\d]+@[\\d]+ fps\\))").matcher(strStatsMediaItem);
									if(fpsMatcher.find())
										strStatsMediaItem = strStatsMediaItem.replace(fpsMatcher.group(), ", hw dec, "+statsEntry.hwDecoder);
								}
								else
								{
									// Software decoding keeps that part and prefixes it with ", sw
									// dec, ".
									Matcher fpsMatcher = Pattern.compile("(\\([\\w]+ [\\d]+x[\\d]+@[\\d]+ fps\\))").matcher(strStatsMediaItem);
									if(fpsMatcher.find())
										strStatsMediaItem = strStatsMediaItem.replace(fpsMatcher.group(), ", sw dec, "+fpsMatcher.group());
								}
							}
							// Each kept block is closed with the separator and a blank line.
							strResult+=strStatsMediaItem+"--------------------------------------\n\n";
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// On any failure it logs and returns the blocks built so far.
			Log.e("MyIPTVStatistics", "getStatsText: Exception: getMessage: " + e.getMessage());
		}
		return strResult;
	}
}
