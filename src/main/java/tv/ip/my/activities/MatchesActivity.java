/*
 * Shows poll matches one at a time as a card with a photo and an age and distance line, and lets
 * the user like or dislike the card on screen. onCreate needs a session key extra and a poll
 * service from the controller. It then wires the buttons, starts the first match poll, sizes the
 * image to the screen and reads the user's stored location. Like and dislike each POST the current
 * match id to the poll rate endpoint and hand the reply to a callback. showMatchAt fills
 * currentMatch and the info text from the shared id, age and location collections, or shows the
 * empty dialog once the index runs past the list.
 */
package tv.ip.my.activities;

import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import okhttp3.Request;
import okhttp3.RequestBody;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import app.quiz.PollServicesController;
import app.storage.ChatDatabase;
import app.ui.listeners.EmptyMatchesDialogTask;
import app.ui.listeners.MatchesAvatarLoadCallback;
import app.ui.listeners.MatchesPollCallback;
import app.ui.listeners.MatchesPollListener;
import app.ui.listeners.MatchesViewsUpdater;
import app.ui.listeners.BaseActivity;
import app.util.ChatNotification;
import app.util.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;

public class MatchesActivity extends BaseActivity
{
    public static final int INITIAL_INDEX = 0;

    public String matchDistanceText;
    public String lastMatch;
    /**
     * Poll session key taken from the EXTRA_SKEY intent extra; it is sent as the skey query value
     * on every poll and rate request.
     */
    public String sessionKey = "";
    public List<String> matchIds = new ArrayList<>();
    public List<String> matchTitles = new ArrayList<>();
    public List<String> candidateIds = new ArrayList<>();
    /**
     * Age keyed by match id; a match without an entry simply gets no age in its info line.
     */
    public Map<String, Integer> matchAges = new TreeMap<>();
    /**
     * Each value is the text of a JSON array holding [longitude, latitude], parsed in showMatchAt;
     * a match without an entry gets no distance.
     */
    public Map<String, String> matchLocations = new TreeMap<>();
    /**
     * Id of the match on screen; like and dislike do nothing while it is null or empty.
     */
    public String currentMatch;
    public int currentIndex = 0;
    public int retryCount = 0;
    public int pageIndex = 0;

    public View tryAgainView;
    public View loaderView;
    public View matchView;
    public SimpleDraweeView imageView;
    public TextView userInfoText;
    public TextView matchNumText;
    public TextView matchCountText;
    public ImageButton closeButton;
    public ImageButton cancelButton;
    public ImageButton matchButton;
    public ImageButton matchDisabledButton;
    public PollServicesController pollService;
    /**
     * Set only when the stored poll data holds a two-element location; while it is null,
     * showMatchAt leaves the distance out.
     */
    public Location userLocation;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);

        // Without a session key there is nothing to poll, so the activity closes at once.
        if (getIntent().hasExtra("EXTRA_SKEY"))
        {
            sessionKey = getIntent().getStringExtra("EXTRA_SKEY");
        }
        else
        {
            finish();
            return;
        }

        // A failure getting the poll service is logged and closes the activity, since the buttons
        // and the first poll all use it.
        try {
            this.pollService = controller.getPollServices();
        } catch (Exception e) {
            Logger2.logException(e);
            finish();
            return;
        }

        loaderView = findViewById(R.id.loader_view);
        tryAgainView = findViewById(R.id.try_again_view);
        Button tryAgainButton = (Button) findViewById(R.id.btn_try_again);

        matchView = findViewById(R.id.match_view);
        imageView = (SimpleDraweeView) findViewById(R.id.image_view);
        closeButton = (ImageButton) findViewById(R.id.btn_close);
        cancelButton = (ImageButton) findViewById(R.id.btn_cancel);
        matchButton = (ImageButton) findViewById(R.id.btn_match);
        matchDisabledButton = (ImageButton) findViewById(R.id.btn_match_disabled);
        userInfoText = (TextView) findViewById(R.id.user_info);
        matchNumText = (TextView) findViewById(R.id.match_num);
        matchCountText = (TextView) findViewById(R.id.match_count);

        // The loader stays up until a poll reply fills the card.
        loaderView.setVisibility(View.VISIBLE);
        matchView.setVisibility(View.GONE);

        tryAgainButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Retry swaps the error view back to the loader and repeats the same poll the
                // activity started with.
                tryAgainView.setVisibility(View.GONE);
                loaderView.setVisibility(View.VISIBLE);
                pollService.pollForMatch(sessionKey, new MatchesPollCallback(MatchesActivity.this));
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                if(currentMatch != null && !currentMatch.isEmpty())
                {
                    // Dislike hides the card as well as showing the loader, so the disliked match
                    // is gone while the next one loads.
                    loaderView.setVisibility(View.VISIBLE);
                    matchView.setVisibility(View.GONE);
                    PollServicesController poll = pollService;
                    MatchesPollListener listener = new MatchesPollListener(MatchesActivity.this);
                    // While the poll service is marked finished, no request is sent.
                    if (!poll.finished) {
                        String path = "/poll/rate?skey=" + sessionKey + "&mas_token=" + poll.signature;
                        JSONObject body = new JSONObject();
                        try {
                            body.put("dislikes", currentMatch);
                            // req_id takes the current time in milliseconds, so each rating
                            // request carries a different value.
                            body.put("req_id", System.currentTimeMillis());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        RequestBody requestBody = RequestBody.create(PollServicesController.jsonMediaType(), body.toString());
                        Request.Builder builder = new Request.Builder();
                        builder.url(poll.baseUrl + path);
                        builder.headers(poll.headers);
                        builder.method("POST", requestBody);
                        // The tag marks the call as a poll request, the same tag the like request
                        // uses.
                        builder.tag(ChatNotification.NotificationType.NOTIFICATION_POLL);
                        Request request = builder.build();
                        // the request URL carries the session key and token, so only the endpoint is logged
                        Log.d("POLLLOG", "POST " + poll.baseUrl + "/poll/rate");
                        poll.client.newCall(request).enqueue(listener);
                    }
                }
            }
        });

        matchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                if(currentMatch != null && !currentMatch.isEmpty())
                {
                    // Unlike dislike, the card stays visible under the loader, and the reply goes
                    // to an avatar load callback rather than the poll listener.
                    loaderView.setVisibility(View.VISIBLE);
                    PollServicesController poll = pollService;
                    MatchesAvatarLoadCallback callback = new MatchesAvatarLoadCallback(MatchesActivity.this);
                    if (!poll.finished) {
                        String path = "/poll/rate?skey=" + sessionKey + "&mas_token=" + poll.signature;
                        JSONObject body = new JSONObject();
                        try {
                            body.put("likes", currentMatch);
                            body.put("req_id", System.currentTimeMillis());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        RequestBody requestBody = RequestBody.create(PollServicesController.jsonMediaType(), body.toString());
                        Request.Builder builder = new Request.Builder();
                        builder.url(poll.baseUrl + path);
                        builder.headers(poll.headers);
                        builder.method("POST", requestBody);
                        builder.tag(ChatNotification.NotificationType.NOTIFICATION_POLL);
                        Request request = builder.build();
                        // the request URL carries the session key and token, so only the endpoint is logged
                        Log.d("POLLLOG", "POST " + poll.baseUrl + "/poll/rate");
                        poll.client.newCall(request).enqueue(callback);
                    }
                }
            }
        });

        // First poll; the callback holds this activity, which is how the results reach it.
        pollService.pollForMatch(sessionKey, new MatchesPollCallback(this));

        float marginSize = getResources().getDimension(R.dimen.card_match_margin);
        DisplayMetrics metrics = getResources().getDisplayMetrics();


        // Margin on both sides of the card.
        float totalPadding = marginSize * 2.0f;

        int imageWidth;
        int imageHeight;

        // 150 dp converted to pixels; this height is kept out of the image size.
        int extraHeight = (int)(metrics.density * 150);

        // Portrait: the image takes the full width less margins, and its height is that width
        // times the multiplier, capped at 1 so it is never taller than wide. With density 2, 16 px
        // margins and 1080x1600, extra is 300 and (1300/1080)/1.2277 is about 0.98, giving 1048 by
        // 1028. On 1080x1920 the ratio is about 1.22 and is capped, giving 1048 by 1048.
        if (metrics.heightPixels > metrics.widthPixels) {
            float h = metrics.heightPixels;
            float w = metrics.widthPixels;
            float multiplier = ((h - extraHeight) / w) / (1.2277f);
            Logger2.log("POLLLOG", "multiplier: " + multiplier);
            if (multiplier > 1) {
                multiplier = 1;
            }
            float baseSize = metrics.widthPixels - totalPadding;
            imageHeight = Math.round(multiplier * baseSize);
            imageWidth = Math.round(baseSize);
        } else {
            // Landscape: a square whose side is the screen height less both margins and the
            // reserved 150 dp.
            float size = metrics.heightPixels - totalPadding - extraHeight;
            imageHeight = Math.round(size);
            imageWidth = Math.round(size);
        }

        Logger2.log("POLLLOG", "imageWidth: " + imageWidth + " - imageHeight: " + imageHeight);

        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.height =  imageHeight;
        layoutParams.width = imageWidth;
        imageView.setLayoutParams(layoutParams);


        // Restores the user's location from the poll data stored for this channel. The
        // data.location value is read as [longitude, latitude], and any missing or malformed part
        // leaves userLocation null.
        String previousPollData = ChatDatabase.instance.getChannelPollData(controller.channelName);
        if(previousPollData != null && !previousPollData.isEmpty()) {
            try {
                Logger2.log("POLLLOG", "DB.getChannelPoll: " + previousPollData);
                JSONObject pollJson = new JSONObject(previousPollData);
                try {
                    JSONArray locationArray = new JSONArray(pollJson.getJSONObject("data").optString("location", "[]"));
                    if(locationArray.length() == 2) {
                        double lng = locationArray.getDouble(0);
                        double lat = locationArray.getDouble(1);
                        userLocation = new Location("my_location");
                        userLocation.setLatitude(lat);
                        userLocation.setLongitude(lng);
                    }
                } catch (Exception e) {

                }
            } catch (Exception e) { }
        }
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    /**
     * Static, with its UI work posted through runOnUiThread, so it can be called from a network
     * callback thread.
     */
    public static void showMatchAt(final MatchesActivity self, int index) {

        // An index at or past the end means the list is used up. The channel's stored poll is
        // reset to 0 and an empty string, and the empty matches dialog is shown instead of a card.
        if (self.matchIds.size() <= index) {

            ChatDatabase.instance.setChannelPoll(self.controller.channelName, 0, "");
            self.runOnUiThread(new EmptyMatchesDialogTask(self));

        }
        else {

            self.currentIndex = index;
            self.currentMatch = self.matchIds.get(index);

            String userInfo = "";
            if (self.matchAges.containsKey(self.currentMatch))
            {
                // For example, an age of 25 gives "25 " followed by the localized years string.
                userInfo = String.format(Locale.ENGLISH, "%d %s", self.matchAges.get(self.currentMatch), self.getString(R.string.years));
            }
            if(self.userLocation != null && self.matchLocations.containsKey(self.currentMatch)) {
                try {
                    JSONArray locationArray = new JSONArray(self.matchLocations.get(self.currentMatch));
                    if(locationArray.length() == 2) {
                        double lng = locationArray.getDouble(0);
                        double lat = locationArray.getDouble(1);
                        Location matchLocation = new Location("match_location");
                        matchLocation.setLatitude(lat);
                        matchLocation.setLongitude(lng);
                        // distanceTo gives metres; dividing by 1000 and rounding up yields whole
                        // kilometres, so 2500 m becomes 3.
                        int distanceInMeters = (int)Math.ceil(self.userLocation.distanceTo(matchLocation) / 1000);
                        // A comma joins age and distance when both are present, as in "25 years, 3
                        // km".
                        if (!userInfo.isEmpty()) {
                            userInfo += ", ";
                        }
                        // The value is an int, so the pattern only adds the default locale's
                        // grouping separators; 1234 becomes "1,234" in an English locale.
                        String distanceString = new DecimalFormat("#,###,###.#").format(distanceInMeters);
                        if(distanceString == null) {
                            distanceString = String.valueOf(distanceInMeters);
                        }
                        userInfo = String.format(Locale.ENGLISH, "%s%s km", userInfo, distanceString);
                    }
                } catch (Exception e) {

                }
            }

            // A match with neither an age nor a usable distance gets an empty string; the activity
            // then goes to MatchesViewsUpdater on the UI thread.
            self.matchDistanceText = userInfo;
            self.runOnUiThread(new MatchesViewsUpdater(self));
        }
    }
}
