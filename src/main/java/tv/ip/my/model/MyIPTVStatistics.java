/*
 * Gathers playback statistics for display and tracks video packet loss. getStatsText annotates the
 * statistics text from AppController with per-media nick and decoder details, which setVideoStats
 * and removeVideoStats maintain. setNetworkStats describes the current network link.
 * setPktsUploadInfo is fed cumulative packet counters and turns them into per-call deltas and a
 * rolling average of the last three loss samples. init resets the start time, the network text and
 * the loss history.
 */
package tv.ip.my.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.ip.my.controller.AppController;

public class MyIPTVStatistics {

    private static final String TAG = "MyIPTVStatistics";

    private Context appCtx = null;
    private Date startTime;
    private String networkStats;
    /**
     * Keyed by media id. The synchronized wrapper makes each single put, get and remove exclusive,
     * and LinkedTreeMap keeps insertion order.
     */
    private Map<Long, MediaInfo> videoStats;
    private float lastVideoLostPercent;
    private float last10sVideoLost;
    private float last20sVideoLost;
    private float last30sVideoLost;

    private int lastAudioPkts;
    private int lastAudioPktsLost;
    private int lastVideoPkts;
    private int lastVideoPktsLost;

    /**
     * Cumulative counters from the previous setPktsUploadInfo call, kept so the next cumulative
     * values can be turned into deltas.
     */
    private int totalAudioPkts;
    private int totalAudioPktsLost;
    private int totalVideoPkts;
    private int totalVideoPktsLost;

    public MyIPTVStatistics(Context ctx) {
        appCtx = ctx;
        videoStats = Collections.synchronizedMap(new LinkedTreeMap<Long, MediaInfo>());
    }

    public void init() {
        startTime = new Date();

        setNetworkStats();

        last10sVideoLost = 0f;
        last20sVideoLost = 0f;
        last30sVideoLost = 0f;
    }

    public String getStatsText() {
        // A media id of -1 fails the mediaId > 0 test in the overload, so every media section is
        // kept.
        return getStatsText(Long.valueOf(-1));
    }

    public String getStatsText(Long mediaId) {
        String stats = "";
        try {
            String myIPTVStats = AppController.getInstance().getStats();
            // With no per-media details stored, the raw text is returned untouched and the
            // media-id filter is not applied.
            if (videoStats.isEmpty()) {
                stats = myIPTVStats;
            } else {

                // The text is split on the dashed separator. A section without a "MEDIAID: n" line
                // is dropped, and each kept section is appended again with the separator and a
                // blank line.
                String[] mStats = myIPTVStats.split("--------------------------------------");
                Pattern p = Pattern.compile("MEDIAID: (\\d+)");
                Pattern p_video = Pattern.compile("(\\([\\w]+ [\\d]+x[\\d]+@[\\d]+ fps\\))");
                Matcher m;
                for (String s : mStats) {
                    m = p.matcher(s);
                    if (m.find()) {
                        String mediaIdStr = m.group();
                        m = Pattern.compile("(\\d+)").matcher(mediaIdStr);
                        if (m.find()) {
                            mediaIdStr = m.group();
                            Long mediaIdFound = Long.parseLong(mediaIdStr);
                            if (mediaId > 0 && mediaId.longValue() != mediaIdFound.longValue()) {
                                continue;
                            }
                            MediaInfo mediaInfo = videoStats.get(mediaIdFound);
                            if (mediaInfo != null) {
                                s = s.replace(mediaIdStr, mediaIdStr + " (" + mediaInfo.nick + ")");
                                // Codec text shaped like "(h264 640x480@30 fps)" is replaced by ",
                                // hw dec, " plus the stored video info when that info is set.
                                // Otherwise the codec text stays and gets a ", sw dec, " prefix.
                                if (!mediaInfo.videoInfo.isEmpty()) {
                                    m = p_video.matcher(s);
                                    if (m.find()) {
                                        s = s.replace(m.group(), ", hw dec, " + mediaInfo.videoInfo);
                                    }
                                } else {
                                    m = p_video.matcher(s);
                                    if (m.find()) {
                                        String st = m.group();
                                        s = s.replace(st, ", sw dec, " + st);
                                    }
                                }
                            }

                            stats = stats.concat(s).concat("--------------------------------------\n\n");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and the text built so far is returned.
            Log.e(TAG, "getStatsText: Exception: getMessage: " +  e.getMessage());
        }

        return stats;
    }

    public void setVideoStats(Long mediaId, String videoInfo, String nick) {
        videoStats.put(mediaId, new MediaInfo(videoInfo, nick));
    }

    public void removeVideoStats(Long mediaId) {
        if (videoStats.containsKey(mediaId))
            videoStats.remove(mediaId);
    }

    public void setNetworkStats() {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);

            boolean mobileNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
            boolean wifiNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

            if (!mobileNetwork && !wifiNetwork) {
                networkStats = "No network found";
            } else if (mobileNetwork) {
                networkStats = "Reachable Using " + connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getSubtypeName();
            } else if (wifiNetwork) {
                networkStats = "Reachable Using WIFI " + connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getExtraInfo();
            }
        } catch (Exception e) {
            Log.e(TAG, "updateNetworkStatus - " +  e.getMessage());
        }
    }

    public void setPktsUploadInfo(int audioPkts, int audioPktsLost, int videoPkts, int videoPktsLost) {
        // The counters are cumulative, so each call subtracts the previous totals. Math.max clamps
        // a delta to zero when a new value is smaller than the stored total.
        lastAudioPkts = Math.max(audioPkts - totalAudioPkts, 0);
        lastAudioPktsLost = Math.max(audioPktsLost - totalAudioPktsLost, 0);
        lastVideoPkts = Math.max(videoPkts - totalVideoPkts, 0);
        lastVideoPktsLost = Math.max(videoPktsLost - totalVideoPktsLost, 0);

        last30sVideoLost = last20sVideoLost;
        last20sVideoLost = last10sVideoLost;
        // The +1 keeps the divisor positive when no packets arrived. Example: previous video
        // totals 1000 and 20 lost, new values 1198 and 21, give deltas 198 and 1, so 1/200*100 =
        // 0.5. With older samples 0 and 0, the average is about 0.167.
        last10sVideoLost = ((float) lastVideoPktsLost / (lastVideoPkts + lastVideoPktsLost + 1)) * 100;
        lastVideoLostPercent = (last10sVideoLost + last20sVideoLost + last30sVideoLost) / 3f;

        totalAudioPkts = audioPkts;
        totalAudioPktsLost = audioPktsLost;
        totalVideoPkts = videoPkts;
        totalVideoPktsLost = videoPktsLost;
    }

    public float getLastVideoPktsLost() {
        return lastVideoLostPercent;
    }

    public void resetLastVideoPktsLost() {
        // Only the three samples are cleared; lastVideoLostPercent and the cumulative totals keep
        // their values. getLastVideoPktsLost therefore returns the old average until the next
        // setPktsUploadInfo call.
        last30sVideoLost = 0;
        last20sVideoLost = 0;
        last10sVideoLost = 0;
    }

    private class MediaInfo {
        public String videoInfo = "";
        public String nick = "";

        public MediaInfo(String videoInfo, String nick) {
            this.videoInfo = videoInfo;
            this.nick = nick;
        }
    }
}
