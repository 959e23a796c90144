/*
 * Robolectric tests of the channels tab, driven through a shadowed engine that records every
 * outgoing command as a string and can be fed incoming server messages. Setup signs in, lets the
 * core looper start the engine, opens the main screen and takes its channels fragment. Each test
 * then answers the tab's pending channel request with answer(), and checks the commands sent, the
 * listed channels, the spinners, the category chips or the started activities. Requests are found
 * in controller.pendingRequests by id, and the largest id is taken as the one just sent.
 * Time-dependent behaviour is reached by raising controller.settings.serverTimeDiff together with
 * idling the main looper.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import app.call.audio.AppController;
import app.channel.category.CategoryViewHolder;
import app.channel.list.ChannelBackupCache;
import app.channel.list.ChannelRequest;
import app.model.CachedChannel;
import tv.ip.mano.R;
import tv.ip.my.activities.ApiServer;
import tv.ip.my.activities.FavoriteChannelsActivity;
import tv.ip.my.activities.MyChannelCategoryFilterActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.myheart.core.ShadowMyEngine;

@RunWith(RobolectricTestRunner.class)
public class ChannelListFragmentTest {

    AppController controller;
    ShadowMyEngine engine;
    ActivityController<MyMainActivity> screen;
    MyMainActivity main;
    ChannelListFragment tab;

    @Before
    public void openTheChannelsTab() throws Exception {
        ApiServer.signIn("{}");
        controller = AppController.instance;
        // Runs the work that sign-in queued on the core looper, so the engine exists and has
        // started before its shadow is taken.
        shadowOf(controller.core().looper).idle();
        // The shadow keeps the list of calls made on the engine and accepts simulated incoming
        // messages.
        engine = Shadow.extract(controller.core());
        screen = Robolectric.buildActivity(MyMainActivity.class).setup();
        main = screen.get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        tab = (ChannelListFragment) main.channelsTab;
    }

    @Test
    public void channelsTabAsksTheChannelServiceAndShowsItsAnswer() throws Exception {
        // the tab's request goes to the channel service (css) and waits for its answer
        assertEquals(1, controller.pendingRequests.size());
        // The tab's first load is the only pending request.
        ChannelRequest request = controller.pendingRequests.values().iterator().next();
        // The command ends with the category, a start rank and 30; later tests see the start grow
        // to 3 after ranks 1 and 2, and the category become sports.
        String sent = "sendPrivateMessage css REALM_CHANNELS mano " + request.requestId + " " + request.timestamp + " all 0 30 :";
        assertTrue(engine.calls.toString(), engine.calls.contains(sent));

        answer(engine, request.requestId, NEWS_AND_ROCK);
        // An answered request leaves the pending map.
        assertFalse(controller.pendingRequests.containsKey(request.requestId));
        assertEquals(2, tab.channelList.size());
        // Channels keep the answer's order, so news, rank 1, comes first.
        assertEquals("news", tab.channelList.get(0).channelName);
        assertTrue(tab.channelAdapter.getItemCount() >= 1);
        // the shown tab hears the controller
        assertTrue(controller.listeners.contains(tab.listener));
    }

    /**
     * Quotes are escaped twice because the list is embedded in the "me" string of the outer JSON
     * that answer() builds, which removes one level; rock carries no topic or audience.
     */
    static final String NEWS_AND_ROCK = "{\\\"name\\\":\\\"news\\\",\\\"topic\\\":\\\"News\\\",\\\"audience\\\":12,\\\"rank\\\":1,\\\"category\\\":\\\"sports\\\"},"
            + "{\\\"name\\\":\\\"rock\\\",\\\"rank\\\":2,\\\"category\\\":\\\"music\\\"}";

    @Test
    public void theLastRowAsksForTheNextPage() throws Exception {
        answer(engine, controller.pendingRequests.keySet().iterator().next(), NEWS_AND_ROCK);
        // its last row asks for the next page, after the last rank listed
        tab.channelRecycler.scrollToPosition(1);
        // Advancing the main looper a second lets the scroll reach the last row and send the
        // next-page request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The last listed rank is 2, so the next page starts at 3.
        assertTrue(engine.calls.toString(), engine.calls.toString().contains(" all 3 30 :"));
    }

    @Test
    public void aNextPageRepeatingTheLastChannelsKeepsTheFirst() throws Exception {
        // Adds jazz as rank 3, so scrolling to position 2 reaches the last row.
        answer(engine, controller.pendingRequests.keySet().iterator().next(), NEWS_AND_ROCK + ",{\\\"name\\\":\\\"jazz\\\",\\\"rank\\\":3}");
        tab.channelRecycler.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the ranks moved meanwhile: the next page starts again at rock
        answer(engine, Collections.max(controller.pendingRequests.keySet()),
                "{\\\"name\\\":\\\"rock\\\",\\\"rank\\\":2},{\\\"name\\\":\\\"jazz\\\",\\\"rank\\\":3},{\\\"name\\\":\\\"pop\\\",\\\"rank\\\":4}");
        // Rock and jazz, already listed, are not added twice; only pop is appended after them.
        assertEquals("[news, rock, jazz, pop]", names(tab));
    }

    @Test
    public void aCategoryListsItsChannelsKeptForTheNextStart() throws Exception {
        answer(engine, controller.pendingRequests.keySet().iterator().next(), NEWS_AND_ROCK);
        // the category bar: all, the answer's categories and "more"
        CategoryViewHolder sports = chip(tab, 1);
        assertEquals("sports", sports.nameView.getText().toString());
        sports.buttonView.performClick();
        // Answers the request the sports chip just sent.
        answer(engine, Collections.max(controller.pendingRequests.keySet()), "{\\\"name\\\":\\\"news\\\",\\\"rank\\\":1,\\\"category\\\":\\\"sports\\\"}");
        // Emptying the static map and constructing a new cache only finds sports again if the
        // cache refills from what was saved.
        ChannelBackupCache.channelBackups.clear();
        new ChannelBackupCache();
        assertTrue(ChannelBackupCache.channelBackups.containsKey("sports"));
    }

    @Test
    public void aSavedCategoryChosenAgainShowsItsChannelsAndGoesOn() throws Exception {
        saveSportsAndChooseAll();

        // within 30 s of its load, sports is shown from its saved copy; its last row goes on after its last rank
        chip(tab, 1).buttonView.performClick();
        // No answer follows: within 30 s the saved copy is shown without one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("futebol", tab.channelList.get(0).channelName);
        tab.channelRecycler.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The saved sports list ends at rank 2, so the next page starts at 3.
        assertTrue(engine.calls.toString(), engine.calls.toString().contains(" sports 3 30 :"));
        // the next page adds to the first
        answer(engine, Collections.max(controller.pendingRequests.keySet()), "{\\\"name\\\":\\\"golfe\\\",\\\"rank\\\":3}");
        assertEquals("[futebol, futsal, golfe]", names(tab));
    }

    @Test
    public void aSavedCategoryChosen30SecondsLaterShowsItsCopyWhileAskedAgain() throws Exception {
        saveSportsAndChooseAll();

        // 30 s after its load, choosing it asks the channel service again, its saved copy shown meanwhile
        controller.settings.serverTimeDiff += 31000;
        chip(tab, 1).buttonView.performClick();
        // The reload starts again at rank 0.
        assertTrue(engine.calls.toString(), engine.calls.toString().contains(" sports 0 30 :"));
        // The saved copy is already listed before the reload is answered.
        assertEquals("[futebol, futsal]", names(tab));
    }

    @Test
    public void anUnansweredRequestStopsTheSpinnerAfterItsTimeout() throws Exception {
        // The first request is still unanswered, so the spinner is on.
        assertTrue(tab.swipeRefresh.isRefreshing());
        // 6 s after its sending, the tab's request is given up
        controller.settings.serverTimeDiff += 7000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(tab.swipeRefresh.isRefreshing());

        // its late answer is still shown; a load more given up the same way stops the bottom progress
        answer(engine, controller.pendingRequests.keySet().iterator().next(), NEWS_AND_ROCK);
        tab.channelRecycler.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The load-more from the last row shows the bottom progress while unanswered.
        assertEquals(View.VISIBLE, tab.bottomProgress.getVisibility());
        controller.settings.serverTimeDiff += 7000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.GONE, tab.bottomProgress.getVisibility());
    }

    // sports answered (and saved), then all categories chosen again
    void saveSportsAndChooseAll() throws Exception {
        // Each step answers the newest request so the tab ends on "all" with sports saved.
        answer(engine, controller.pendingRequests.keySet().iterator().next(), NEWS_AND_ROCK);
        chip(tab, 1).buttonView.performClick();
        answer(engine, Collections.max(controller.pendingRequests.keySet()), "{\\\"name\\\":\\\"futebol\\\",\\\"rank\\\":1,\\\"category\\\":\\\"sports\\\"},"
                + "{\\\"name\\\":\\\"futsal\\\",\\\"rank\\\":2,\\\"category\\\":\\\"sports\\\"}");
        chip(tab, 0).buttonView.performClick();
        answer(engine, Collections.max(controller.pendingRequests.keySet()), NEWS_AND_ROCK);
        // Later assertions then see only calls made after this point.
        engine.calls.clear();
    }

    // the channels the tab shows
    static String names(ChannelListFragment tab) {
        List<String> names = new ArrayList<>();
        // Names in the order the tab lists them.
        for (CachedChannel channel : tab.channelList) names.add(channel.channelName);
        return names.toString();
    }

    @Test
    public void moreOpensTheCategoryFilter() throws Exception {
        answer(engine, controller.pendingRequests.keySet().iterator().next(), NEWS_AND_ROCK);
        // With two categories in the answer, position 3 is the "more" chip.
        chip(tab, 3).buttonView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyChannelCategoryFilterActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreOpensTheCategoryFilterAgainOnceTheScreenIsBack() throws Exception {
        answer(engine, controller.pendingRequests.keySet().iterator().next(), NEWS_AND_ROCK);
        // the filter screen covers the main screen, which stops, then comes back
        screen.pause().stop().restart().start().resume();
        chip(tab, 3).buttonView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyChannelCategoryFilterActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // a chip of the category bar, as the bar binds it
    static CategoryViewHolder chip(ChannelListFragment tab, int position) {
        // The holder is created and bound through the adapter with view type 0, never attached to
        // the recycler; its click listeners come from binding.
        CategoryViewHolder chip = (CategoryViewHolder) tab.categoryAdapter.createViewHolder(tab.categoryRecycler, 0);
        tab.categoryAdapter.bindViewHolder(chip, position);
        return chip;
    }

    // the channel service's reply to a request: "<command> <request id> <json>"
    public static void answer(ShadowMyEngine engine, long requestId, String channels) throws Exception {
        // The message is sent as from "css", and "me" carries "REALM_CHANNELS", the request id and
        // the channels JSON, matching the command the tab sent.
        engine.receive("srv_privmsg", "{\"me\":\"REALM_CHANNELS " + requestId + " {\\\"channels\\\":[" + channels + "]}\",\"so\":\"css\",\"cm\":0}");
        // Lets the tab apply the answer on the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void allFavoritesButtonOfARowOpensTheFavoriteChannels() throws Exception {
        // A channel with only a name is enough to lay out one row.
        answer(engine, controller.pendingRequests.keySet().iterator().next(), "{\\\"name\\\":\\\"news\\\"}");

        // getChildAt(0) needs the answer to have been laid out as the first row.
        tab.channelRecycler.getChildAt(0).findViewById(R.id.btn_all_favorites).performClick();
        assertEquals(FavoriteChannelsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backInTheFrontTheEngineStoppedInTheBackgroundStartsAgainForTheTabsRequest() throws Exception {
        // the app left the front: the task that onPause schedules stops the engine
        screen.pause();
        // Runs the scheduled background task at once instead of waiting for it.
        controller.backgroundTask.run();
        assertTrue(engine.calls.contains("stop"));

        screen.resume();
        // Resuming queues the engine start on the core looper; idling runs it.
        shadowOf(controller.core().looper).idle();
        ShadowMyEngine started = Shadow.extract(controller.core());
        // A different shadow shows the core now holds a new engine object.
        assertNotSame(engine, started);
        // The new engine is started first, then the tab's channel request is sent through it.
        assertTrue(started.calls.toString(), started.calls.get(0).startsWith("start ")
                && started.calls.get(1).startsWith("sendPrivateMessage css REALM_CHANNELS "));
    }
}
