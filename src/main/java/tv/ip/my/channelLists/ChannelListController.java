/*
 * Keeps a paged channel list for each category and fills it by exchanging text commands with the
 * server through AppController. getChannelList advances the category's offset, builds a
 * ChannelListRequest and sends it. Each sent request is tracked by its sequence id until
 * handleResponse matches a reply, strips the id and passes the JSON payload to the request's
 * listener, which merges the page into the model with parseResponse. A Handler timer sweeps
 * pending requests every second, resending stale ones and dropping them after six retries. init
 * must run before anything else, because it sets the AppController, realm and Handler that every
 * other method uses.
 */
package tv.ip.my.channelLists;

import android.os.Handler;
import android.support.v4.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.cloudStream.CloudStreamError;
import tv.ip.my.cloudStream.SimpleResponseListener;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChannelDescription;
import tv.ip.my.model.chatAttachments.ChannelCategory;
import tv.ip.my.util.Logger;
import tv.ip.myheart.RemoteMessage;

public class ChannelListController {

    private final String TAG = "ChannelListController";
    /**
     * Last issued sequence id; getNextReqId pre-increments, so the first id is 1 and 0 never names
     * a request, which handleResponse relies on to spot an unparsed id.
     */
    private long mReqid = 0;
    private AppController mAppController;
    private String mRealm;
    /**
     * Milliseconds between sweeps of pending requests, and the delay before the first sweep after
     * a send.
     */
    private final int REFRESH_REQUESTS_TIMER = 1000;
    /**
     * A pending request whose ts is more than 6000 ms in the past is resent or dropped at the next
     * sweep.
     */
    private final int REQUEST_TIMEOUT = 1000*6;
    private Handler mPendingRequestHandler;
    private Runnable mPendingRequestRunnable;
    /**
     * One model per category id, created on first lookup and kept for the life of the controller.
     */
    private final Map<String, ChannelListModel> mChannelMap = new TreeMap<>();
    /**
     * Requests sent but not yet answered, keyed by seq; sendCommand and refreshPendingRequests
     * synchronize on this object while changing it.
     */
    private final LongSparseArray<ChannelListRequest> mRequestList = new LongSparseArray<>();

    public ChannelListController() {

    }

    /**
     * Drops any tracked requests. The Handler is created with the calling thread's Looper, so
     * sweeps and the 300 ms resends all run on that thread.
     */
    public void init(String realm) {
        mAppController = AppController.getInstance();
        mRealm = realm;
        mRequestList.clear();
        mPendingRequestHandler = new Handler();
        mPendingRequestRunnable = new Runnable() {
            @Override
            public void run() {
                // Each send posts this runnable again, so queued duplicates are removed first; the
                // sweep reposts it only while requests remain pending.
                mPendingRequestHandler.removeCallbacks(mPendingRequestRunnable);
                refreshPendingRequests();
            }
        };
    }

    public long getNextReqId() {
        return ++mReqid;
    }

    public String getRealm() {
        return mRealm;
    }

    public ChannelListModel getChannelListModel() {
        // Resolves to the category last stored in AppController, which getChannelList sets on
        // every call.
        return getChannelListModel(mAppController.getSelectedChannelCategoryId());
    }

    /**
     * Lazily creates a model with offset 0 and the current time as its timestamp; that timestamp
     * becomes the ts of every request for the category until clearChannelList renews it.
     */
    public ChannelListModel getChannelListModel(final String categoryId) {

        if (mChannelMap.containsKey(categoryId)) {
            return mChannelMap.get(categoryId);
        } else {
            ChannelListModel model = new ChannelListModel();
            model.setOffset(0);
            model.setTimestamp(mAppController.getCurrentTimeMillis());
            mChannelMap.put(categoryId, model);
            return model;
        }
    }

    /**
     * Resets a category to its first page and forgets its saved UI state, creating the model if it
     * did not exist.
     */
    public void clearChannelList(final String categoryId) {
        ChannelListModel model = getChannelListModel(categoryId);
        model.getList().clear();
        model.setOffset(0);
        model.setSavedInstance(null);
        model.setTimestamp(mAppController.getCurrentTimeMillis());
    }

    /**
     * Returns only whether the first send was accepted; after a refusal the same request keeps
     * being resent every 300 ms, so the listener can still be called later.
     */
    public boolean getChannelList(final String categoryId, final String filter, final SimpleResponseListener<Void> listener) {
        Logger.log("CHANNELLISTLOG", "getChannelList: " + categoryId);

        mAppController.setSelectedChannelCategoryId(categoryId);
        ChannelListModel model = getChannelListModel(categoryId);
        // The next page starts after the highest loaded rank, e.g. a list whose last rank is 19
        // asks from offset 20; an empty list keeps its offset (0 when new or cleared).
        model.nextOffset();
        // Featured takes precedence over activity; an unknown category, or one with neither flag,
        // uses the realm command.
        ChannelListCmdType cmdType = ChannelListCmdType.REALM_CHANNELS;
        ChannelCategory channelCategory = mAppController.getChannelCategory(categoryId);
        if ((channelCategory != null) && (channelCategory.isFeatured())) {
            cmdType = ChannelListCmdType.FEATURED_CHANNELS;
        } else if ((channelCategory != null) && (channelCategory.isActivity())) {
            cmdType = ChannelListCmdType.ACTIVITY_CHANNELS;
        }

        ChannelListRequest request = new ChannelListRequest.Builder()
                .setCmdType(cmdType)
                .setRealm(getRealm())
                .setCategory(categoryId)
                .setFilter(filter)
                .setSeq(getNextReqId())
                .setTs(model.getTimestamp())
                .setLimit(model.getLimit())
                .setOffset(model.getOffset())
                .setListener(new ChannelListResponseListener() {
                    @Override
                    public void onResponse(ChannelListRequest request, final String val) {
                        // The base call logs the elapsed time since the request's ts.
                        super.onResponse(request, val);
                        // A malformed payload is reported as an error with a null argument, unlike
                        // a server error, which carries a CloudStreamError.
                        if (parseResponse(request, val)) {
                            listener.onSuccess(null);
                        } else {
                            listener.onError(null);
                        }
                    }

                    @Override
                    public void onResponseError(ChannelListRequest request, final CloudStreamError error) {
                        super.onResponseError(request, error);
                        listener.onError(error);
                    }

                    @Override
                    public void onTimeOut() {
                        super.onTimeOut();
                        // Reached only when refreshPendingRequests gives up after the retry limit.
                        listener.onError(null);
                    }
                })
                .build();

        return sendCommand(request);
    }

    /**
     * A request is tracked only once AppController accepts it; registering it under its seq lets
     * handleResponse find it, and the scheduled sweep retries it if no reply arrives.
     */
    private boolean sendCommand(final ChannelListRequest request) {
        Logger.log("CHANNELLISTLOG", "sendCommand (" + request.getSeq() + ") " + request.getCommand());
        synchronized (mRequestList) {
            boolean isSendS = mAppController.sendChannelListCmd(request);
            if (isSendS) {
                mRequestList.append(request.getSeq(), request);
                mPendingRequestHandler.postDelayed(mPendingRequestRunnable, REFRESH_REQUESTS_TIMER);
            }else {
                Logger.log("CHANNELLISTLOG", "sendCommand (" + request.getSeq() + ") FAILED");


                // A refused request is not tracked; it is retried after 300 ms on this thread,
                // repeating until a send succeeds.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(request);
                    }
                }, 300);

            }
            return isSendS;
        }
    }

    /**
     * Expects "<command> <seq> <payload>", e.g. "REALM_CHANNELS 42 {...}" gives seq 42 and payload
     * "{...}".
     */
    public void handleResponse(String msg) {
        Logger.log("CHANNELLISTLOG", "handleResponse: " + msg);

        String data[] = msg.split(" ");
        long reqid = 0;
        String cmdTemplate = data[0];

        try {
            reqid = Long.parseLong(data[1],10);
        } catch (NumberFormatException ne) {
            Logger.log("CHANNELLISTLOG", "handleResponse " + ne.getMessage());
        }

        // A seq that fails to parse leaves 0, which no request uses, so the message is ignored.
        if (reqid == 0) {
            return;
        } else {
            ChannelListRequest request;
            request = mRequestList.get(reqid);
            // Removing before dispatch means a duplicate or late reply with the same seq finds
            // nothing and is ignored.
            mRequestList.remove(reqid);
            if (request == null) {
                return;
            }
            // The command and seq tokens are cut off by length rather than by rejoining the split
            // parts, so spaces inside the payload are kept.
            msg = msg.substring(data[0].length()).trim();
            msg = msg.substring(data[1].length()).trim();
            request.getListener().onResponse(request, msg);
        }
    }

    /**
     * Each expired request has its retry count raised: it is resent while numRetries is at most 6,
     * so up to six resends, and on the seventh expiry it is dropped and its listener's onTimeOut
     * is called. The sweep reschedules itself only while requests remain, so the timer stops once
     * the map is empty.
     */
    private void refreshPendingRequests() {
        synchronized (mRequestList) {
            Logger.log("CHANNELLISTLOG", "refreshPendingRequests");
            if (mRequestList.size() > 0){
                List<Long> forDeletion = new ArrayList<>();
                long curTs = System.currentTimeMillis();
                long reqId;
                ChannelListRequest req;

                for (int i = 0; i < mRequestList.size(); i++) {
                    reqId = mRequestList.keyAt(i);
                    req = mRequestList.get(reqId);
                    Logger.log("CHANNELLISTLOG", "refreshPendingRequests: " + reqId + ": " + req.getCommand() + "req.getTs(): " + req.getTs() + " - curTs: " + curTs);
                    // ts is the category model's timestamp copied when the request was built;
                    // resending does not change it.
                    if ((req != null) && (req.getTs() + REQUEST_TIMEOUT < curTs ))
                    {
                        req.incNumRetries();
                        if (req.getNumRetries() <= 6) {
                            Logger.log("CHANNELLISTLOG", "refreshPendingRequests: TRY AGAIN: " + reqId + ": " + req.getCommand());
                            sendCommand(req);
                        } else {
                            Logger.log("CHANNELLISTLOG", "refreshPendingRequests: REMOVE: " + reqId + ": " + req.getCommand());
                            // Removal is deferred until after the loop so the keyAt indices stay
                            // aligned during iteration.
                            forDeletion.add(reqId);

                            try {
                                // A throwing listener is caught so the remaining requests are
                                // still processed and the sweep is rescheduled.
                                req.getListener().onTimeOut();
                            } catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    }
                }
                for (Long r : forDeletion) {
                    Logger.log("CHANNELLISTLOG", "timeout command (" + r + ")");
                    mRequestList.remove(r);
                }

                mPendingRequestHandler.postDelayed(mPendingRequestRunnable, REFRESH_REQUESTS_TIMER);
            }
        }
    }

    /**
     * Binary search over a list ordered by rank, where rank 0 (unranked) counts as larger than any
     * rank and so belongs at the end. On a match, dir < 0 walks back to the first index with that
     * rank, dir > 0 forward to the last, and dir 0 returns -1. Without a match it returns the
     * insertion point. For ranks [1,2,2,5]: rank 2 with dir -1 gives 1, with dir 1 gives 2, and
     * rank 3 gives 3.
     */
    private int searchChannelRankIndex(List<ChannelDescription> list, int rank, int dir) {
        int low = 0;
        int high = list.size() - 1;

        while (low <= high) {
            int mid = (low + high) / 2;
            long midRank = list.get(mid).getRank();
            if (midRank == 0) {
                midRank = Long.MAX_VALUE;
            }
            Long midVal = Long.valueOf(midRank); // get the rank
            int cmp = midVal.compareTo(Long.valueOf(rank));
            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                if (dir < 0) {
                    while (mid > 0 && list.get(mid - 1).getRank() == rank) {
                        mid--;
                    }
                    return mid;
                } else if (dir > 0) {
                    while (mid < list.size() - 1 && list.get(mid + 1).getRank() == rank) {
                        mid++;
                    }
                    return mid;
                }
                return -1;
            }
        }
        // No match: low is where the rank would be inserted, possibly list.size().
        return low;
    }

    /**
     * Parses one page and splices it into the category's list. The new list is built before the
     * model is touched, so a JSONException returns false and leaves the model unchanged; an empty
     * channels array returns true and changes nothing.
     */
    private boolean parseResponse(final ChannelListRequest request, final String response){
        ChannelListModel model = getChannelListModel(request.getCategory());
        try {
            JSONObject temp = new JSONObject(response);
            List<ChannelDescription> newList = new ArrayList<>();

            JSONArray channelArray = temp.getJSONArray("channels");
            for (int i = 0; i < channelArray.length(); i++) {
                String channelName = channelArray.getJSONObject(i).getString("name");
                // Only name is required; defaults are topic = name, audience 0, class 4, rank 0
                // (sorted as unranked) and category null.
                String channelTopic = ( channelArray.getJSONObject(i).has("topic")) ? channelArray.getJSONObject(i).getString("topic") : channelArray.getJSONObject(i).getString("name");
                int channelAudience = ( channelArray.getJSONObject(i).has("audience")) ? channelArray.getJSONObject(i).getInt("audience") : 0;
                int channelClass = ( channelArray.getJSONObject(i).has("class")) ? channelArray.getJSONObject(i).getInt("class") : 4;
                int channelRank = ( channelArray.getJSONObject(i).has("rank")) ? channelArray.getJSONObject(i).getInt("rank") : 0;
                String channelCategory = ( channelArray.getJSONObject(i).has("category")) ? channelArray.getJSONObject(i).getString("category") : null;
                ChannelDescription cd = new ChannelDescription(
                        channelName,
                        channelTopic,
                        channelAudience,
                        channelClass,
                        channelRank,
                        channelCategory);

                if ( channelArray.getJSONObject(i).has("avatar_id"))
                    cd.setAvatar(channelArray.getJSONObject(i).getString("avatar_id"));

                if ( channelArray.getJSONObject(i).has("featured_id"))
                    cd.setFeaturedImage(channelArray.getJSONObject(i).getString("featured_id"));

                if ( channelArray.getJSONObject(i).has("active_at"))
                    cd.setActiveAt(channelArray.getJSONObject(i).getLong("active_at"));

                if ( channelArray.getJSONObject(i).has("unread"))
                    cd.setUnread(channelArray.getJSONObject(i).getBoolean("unread"));

                if ( channelArray.getJSONObject(i).has("followers"))
                    cd.setFollowers(channelArray.getJSONObject(i).getInt("followers"));

                newList.add(cd);
            }

            // Trace: current ranks [1,2,3,4] and page [3,4,5] give start index 2 and end index 4
            // (the insertion point for 5), so [3,4] is removed and the page is inserted at 2,
            // giving [1,2,3,4,5].
            if (!newList.isEmpty()) {

                // Find the new header rank range
                int startRank = newList.get(0).getRank();
                int endRank = newList.get(newList.size()-1).getRank();

                // Find the index range of that rank range in the current list
                int currentStartRank = searchChannelRankIndex(model.getList(), startRank, -1);
                int currentEndRank = searchChannelRankIndex(model.getList(), endRank, 1);

                // Find channels in the current rank range
                List<ChannelDescription> oldList = new ArrayList<>();
                // The end bound is capped at the list size because an end rank that is not found
                // returns an insertion point, which can equal the size.
                oldList.addAll(model.getList().subList(currentStartRank, (currentEndRank + 1) <= model.getList().size() ? currentEndRank + 1 : currentEndRank));

                // Remove those channels
                model.getList().removeAll(oldList);

                // Add all new channels
                model.getList().addAll(currentStartRank, newList);
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces the selected category's list with channels from a pushed message, reading name from
     * "c", topic from "to" and audience from "us", with class and rank 0. The channels are sorted
     * by name, ignoring case. A null data array clears the list; a JSONException leaves the list
     * as it was, since clearing happens only after all entries parse.
     */
    public void handleSrvResponse(RemoteMessage msg) {

        try {
            JSONArray list = msg.getDataArray();
            List<ChannelDescription> newList = new ArrayList<>();
            ChannelListModel model = getChannelListModel();
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    ChannelDescription cd = new ChannelDescription(
                            list.getJSONObject(i).getString("c"),
                            list.getJSONObject(i).getString("to"),
                            list.getJSONObject(i).getInt("us"), 0, 0, null);
                    newList.add(cd);
                }
            }

            //sort by name
            Collections.sort(newList, new Comparator<ChannelDescription>() {
                @Override
                public int compare(ChannelDescription c1, ChannelDescription c2) {
                    return c1.getName().toLowerCase().compareTo(c2.getName().toLowerCase());
                }
            });

            model.getList().clear();
            model.getList().addAll(newList);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
