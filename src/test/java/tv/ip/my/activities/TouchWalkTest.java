/*
 * Walks an app's screens from a fresh start, using Robolectric with real drawing and touches
 * dispatched at each control's centre. After each step, faults and collect walk the window's view
 * tree. Every shown control must have a size, and outside scrolling containers its centre must be
 * on the screen. tap first uses touched and within to check that nothing else would take the
 * touch, then dispatches a down and an up and runs the main looper frame by frame. next builds the
 * screen that the last tap started, so each tap that opens a screen is followed by next.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.call.audio.AppController;
import app.chat.ui.ChannelListFragment;
import app.chat.ui.ChannelListFragmentTest;
import app.ui.listeners.BaseVideoActivity;
import tv.ip.mano.R;

/** The screens within a few touches of the start, on a phone of 360 by 740 dp, reached by touches at the controls' centres. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class TouchWalkTest {

    // every shown control (clickable, editable or a text with words) that is 0 px or, outside a scrolling list, off the screen
    static List<String> faults(View window) {
        // pending layout and posted work run first, so sizes are read after the last change and
        // not from before it
        shadowOf(Looper.getMainLooper()).idle();
        List<String> faults = new ArrayList<>();
        collect(window, false, faults);
        return faults;
    }

    /**
     * once any ancestor scrolls, scrolls stays true for the whole subtree, and those controls are
     * checked only for size, as they may be scrolled out of sight
     */
    static void collect(View view, boolean scrolls, List<String> faults) {
        // a view that is not VISIBLE returns before the recursion, so nothing inside it is checked
        // either
        if (view.getVisibility() != View.VISIBLE) return;
        // an EditText counts even when empty, but any other TextView with no text counts only if
        // it is clickable
        boolean control = view.isClickable() || view instanceof EditText
                || (view instanceof TextView && ((TextView) view).getText().length() > 0);
        if (control) {
            // views without an id are named by their class, so several faults may carry the same
            // name
            String name = view.getId() == View.NO_ID ? view.getClass().getSimpleName() : view.getResources().getResourceEntryName(view.getId());
            // size is checked first, so a 0 px view gets one fault only and centreShown never
            // measures an empty view
            if (view.getWidth() == 0 || view.getHeight() == 0) faults.add(name + " is 0 px");
            else if (!scrolls && !centreShown(view)) faults.add(name + " is off the screen");
        }
        if (view instanceof ViewGroup) {
            // the container itself was judged with its parent's scrolls; only its children get
            // inner
            boolean inner = scrolls || view instanceof ScrollView || view instanceof HorizontalScrollView
                    || view instanceof AbsListView || view instanceof RecyclerView || view instanceof ViewPager;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), inner, faults);
        }
    }

    // the centre of the view, where a finger taps it, lies in the part of it that the screen shows
    static boolean centreShown(View view) {
        Rect shown = new Rect();
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // getGlobalVisibleRect is false when no part shows, and Rect.contains leaves out the right
        // and bottom edges; a 100 px wide view at x 300 has its centre at 350, so if the shown
        // part ends at 350 it counts as off the screen
        return view.getGlobalVisibleRect(shown) && shown.contains(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    static void assertUsable(Activity screen) {
        // the expected list is empty, so a failure prints the activity's name with every fault
        // found
        assertEquals(screen.getLocalClassName(), new ArrayList<String>(), faults(screen.getWindow().getDecorView()));
    }

    // the view that a touch at this point of the screen goes to: the topmost clickable one there
    static View touched(View view, int x, int y) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // bounds are half-open: a view at x 0 that is 100 px wide takes x 0 to 99, and x 100 goes
        // to whatever lies there next
        if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) return null;
        if (view instanceof ViewGroup) {
            // children are tried from the last to the first, the later one being drawn on top;
            // order is by child index only
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View child = touched(((ViewGroup) view).getChildAt(i), x, y);
                if (child != null) return child;
            }
        }
        // a hit view that is not clickable gives null, so its parent goes on to the siblings
        // beneath it and then to itself
        return view.isClickable() ? view : null;
    }

    static boolean within(View view, View ancestor) {
        // the walk ends at the first parent that is not a View, and a view counts as within itself
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) if (v == ancestor) return true;
        return false;
    }

    // a finger's tap at the centre of the view, given to the view's window; nothing may cover the view there
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        View target = touched(view.getRootView(), at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
        // the touch may land on the view, on a clickable view inside it, or on a clickable
        // ancestor when the view itself does not take clicks; null means nothing clickable is
        // there
        assertTrue(view + " is covered by " + target, target != null && (within(target, view) || within(view, target)));
        // the cover check used screen coordinates, but the event goes to the root view and so
        // needs window coordinates
        view.getLocationInWindow(at);
        // the event uses the exact centre, so a 41 px wide view is touched at 20.5, while the
        // cover check used 20
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // the up comes 50 ms after the down, well under the long-press delay, so the touch is a
        // plain tap
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // half a second of frames, each drawn (a drawer slides as it is drawn)
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // 30 frames of 16 ms make 480 ms
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(new Canvas(frame));
        }
    }

    // the screen that the last touch started, as the app starts it
    static Activity next(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity takes the intent off the queue, so each started screen is
        // returned once; null when the tap started nothing
        Intent next = shadowOf(from).getNextStartedActivity();
        // the same intent is passed on, so its extras reach the new screen, and setup runs it up
        // to resumed
        return next == null ? null : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    @Test
    public void aFreshInstallPicksItsCountryAndTurnsToTheLogIn() throws Exception {
        // setting up the init screen is enough to start the registration
        MyInitActivity init = Robolectric.buildActivity(MyInitActivity.class).setup().get();
        Activity registration = next(init);
        assertEquals(MyRegistrationActivity.class, registration.getClass());
        assertUsable(registration);
        tap(registration.findViewById(R.id.btn_select_country));
        Activity countries = next(registration);
        assertEquals(MyCountryListActivity.class, countries.getClass());
        assertUsable(countries);
        // the registration's own window is tapped again; building the country list did not end it
        tap(registration.findViewById(R.id.loginSwitchProjectTxt));
        assertEquals(MyRegistrationActivity.RegistrationStep.LOGIN, ((MyRegistrationActivity) registration).currentStep);
        assertUsable(registration);
    }

    @Test
    public void aSignedInUserGoesThroughTheTabsTheirRowsAndTheDrawer() throws Exception {
        ApiServer.signIn("{}");
        MyPrivateMessageActivityTest.bobSent("oi");
        // the sign-in and the message are in place before main is built, so the conversation list
        // has the row that is tapped later
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // the channel service answers the channels tab
        ChannelListFragmentTest.answer(Shadow.extract(AppController.instance.core()), AppController.instance.pendingRequests.keySet().iterator().next(),
                "{\\\"name\\\":\\\"news\\\",\\\"rank\\\":1}");

        // a channel's row opens its screen; each other tab by its own tab, a conversation's row its messages
        assertUsable(main);
        // row 0 exists only because the channel answer above filled the list
        tap(((ChannelListFragment) main.channelsTab).channelRecycler.getChildAt(0).findViewById(R.id.click_view));
        Activity channel = next(main);
        assertEquals(BaseVideoActivity.class, channel.getClass());
        assertUsable(channel);
        // tab 0 is already shown, so the loop starts at 1 and checks that each tap selects its own
        // tab
        for (int tab = 1; tab < main.tabLayout.getTabCount(); tab++) {
            tap(main.tabLayout.getTabAt(tab).view);
            assertEquals(tab, main.tabLayout.getSelectedTabPosition());
            assertUsable(main);
        }
        // tab 2 is selected again so that conversationsTab's list is laid out before its first row
        // is tapped
        tap(main.tabLayout.getTabAt(2).view);
        tap(main.conversationsTab.listView.getChildAt(0));
        Activity conversation = next(main);
        assertEquals(MyPrivateMessageActivity.class, conversation.getClass());
        assertUsable(conversation);

        // each item of the drawer, opened by its button
        Toolbar bar = main.findViewById(R.id.app_bar);
        View drawerButton = null;
        // the last ImageButton in the toolbar is taken as the drawer's button
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof ImageButton) drawerButton = bar.getChildAt(i);
        tap(drawerButton);
        // the items are the children of profile_menu's first child
        ViewGroup items = (ViewGroup) ((ViewGroup) main.findViewById(R.id.profile_menu)).getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            // rows that are not clickable or not shown are not items and are passed over
            if (!items.getChildAt(i).isClickable() || items.getChildAt(i).getVisibility() != View.VISIBLE) continue;
            // an item may close the drawer as it opens its page or dialog, so the drawer is
            // reopened before each one
            if (!main.drawerLayout.isDrawerOpen(GravityCompat.START)) tap(drawerButton);
            assertUsable(main);
            tap(items.getChildAt(i));
            Activity opened = next(main);
            // the latest dialog may be left from an earlier item; the isShowing check passes over
            // one that was dismissed
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (opened != null) {
                assertUsable(opened);
            } else if (dialog != null && dialog.isShowing()) {
                assertEquals(new ArrayList<String>(), faults(dialog.getWindow().getDecorView()));
                dialog.dismiss();
            } else {
                // a page over the main screen, which the back key takes away
                assertUsable(main);
                // the page is popped so that the next item is tried from the main screen
                main.getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }
}
