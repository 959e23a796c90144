package app.ui.listeners;

import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import app.chat.ui.BaseChatFragment;
import tv.ip.mano.R;

/**
 * Tabs of the channel screen: moves the pager, clears the badge of the tab shown and highlights its icon.
 */
public class TabSelectionListener implements TabLayout.OnTabSelectedListener {
    public final BaseVideoActivity activity;

    public TabSelectionListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    /**
     * The keyboard is hidden before the page moves so it doesn't stay over another tab. The
     * overlay is hidden for every tab and shown again only for the chat.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (activity.chatFragment != null) {
            ((BaseChatFragment) activity.chatFragment).hideKeyboard();
        }
        if (activity.channelPager != null) {
            activity.channelPager.setCurrentItem(tab.getPosition(), true);
        }
        activity.hideFabMenu();
        if (activity.overlayView != null) {
            activity.overlayView.setVisibility(android.view.View.GONE);
        }
        // The tab tag decides the type; counters are cleared only for the tab now shown.
        switch (BaseVideoActivity.TabType.fromObject(tab.getTag())) {
            case CONFERENCE:
                activity.confUnread = 0;
                activity.voiceRequestCount = 0;
                // The FAB is refreshed only for moderators and operators, or when the room isn't
                // locked.
                if (activity.controller.canModerate() || activity.controller.isOperator() || !activity.controller.roomLocked) {
                    activity.updateFabVisibility();
                }
                break;
            case CHAT:
                activity.chatUnread = 0;
                // Shown again only when chat is visible, undoing the hide above.
                if (activity.chatVisible && activity.overlayView != null) {
                    activity.overlayView.setVisibility(android.view.View.VISIBLE);
                }
                break;
            case EXTRA:
                if (activity.controlsListener != null) {
                    activity.controlsListener.onAccepted();
                }
                break;
        }
        // Runs after the counters are reset, so this tab's badge drops to zero.
        activity.updateBadges();
        // Tabs without a custom view keep their look; the same check guards unselect.
        if (tab.getCustomView() != null) {
            ImageView imageView = tab.getCustomView().findViewById(R.id.tabIcon);
            imageView.setColorFilter(ContextCompat.getColor(activity, R.color.accentColor));
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        if (tab.getCustomView() != null) {
            ImageView imageView = tab.getCustomView().findViewById(R.id.tabIcon);
            imageView.setColorFilter(ContextCompat.getColor(activity, R.color.tool_bar_button_color));
        }
    }

    /**
     * Reselecting the current tab does nothing.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
