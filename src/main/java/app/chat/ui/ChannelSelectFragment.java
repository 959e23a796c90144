/*
 * Lets the user pick how often the current channel sends notifications from a fixed single-choice
 * list. The list is built on each view creation from the stored ChannelSettings, with the matching
 * option preselected. Tapping rows moves the selection and shows the send button only when the
 * choice changed. Send passes the chosen period in minutes to the notification controller and pops
 * this screen. FilterAdapter renders the same filters list and highlights the selected row.
 */
package app.chat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.call.audio.AppController;
import app.model.ChannelSettings;
import app.ui.listeners.ActivityCallbacks;

import tv.ip.mano.R;

public class ChannelSelectFragment extends Fragment {

    public ListView channelList;
    public ChannelSelectFragment.FilterAdapter filterAdapter;
    public ImageButton backButton;
    public ImageButton sendButton;
    /**
     * The option the send button submits; null until a row matches the stored settings or is
     * tapped.
     */
    public ChannelSelectFragment.ChannelFilter selectedFilter = null;
    /**
     * Rebuilt in each onCreateView; the adapter reads this list directly, so rows follow its
     * order.
     */
    public List<ChannelSelectFragment.ChannelFilter> filters = new ArrayList<>();

    /**
     * Created once per fragment and reading the shared filters list, so it outlives view
     * recreation.
     */
    public ChannelSelectFragment() {
        filterAdapter = new ChannelSelectFragment.FilterAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_select_activity_period, container,
                false);
        backButton = view.findViewById(R.id.btn_back);
        sendButton = view.findViewById(R.id.btn_send);
        channelList = view.findViewById(R.id.listView);
        channelList.setAdapter(filterAdapter);
        // Cleared first because onCreateView runs again when the fragment returns from the back
        // stack; without this the seven options would be appended twice.
        filters.clear();

        ChannelSettings settings = AppController.getInstance().channelSettings;
        // selectedTime stays -1 when notifications are off, so only the never option can match;
        // when they are on it takes the stored period in minutes.
        long selectedTime = -1;
        boolean enabled = settings.notificationEnabled;
        if (settings.notificationEnabled) {
            selectedTime = settings.notificationPeriod;
        }

        // Minute values are never -1, a day 1440, six hours 360, an hour 60, thirty 30, five 5 and
        // always 0. Each flag is true only if the stored period equals that value, e.g. enabled
        // with 360 marks the every-6-hours row.
        filters.add(new ChannelFilter(getString(R.string.never_receive), -1,
            !enabled || selectedTime == -1));
        filters.add(new ChannelFilter(getString(R.string.once_a_day),
            TimeUnit.DAYS.toMinutes(1), enabled && selectedTime == TimeUnit.DAYS.toMinutes(1)));
        filters.add(new ChannelFilter(
            String.format("%s %d %s", getString(R.string.every), 6, getString(R.string.hours)),
            TimeUnit.HOURS.toMinutes(6), enabled && selectedTime == TimeUnit.HOURS.toMinutes(6)));
        filters.add(new ChannelFilter(
            String.format("%s %d %s", getString(R.string.every), 1, getString(R.string.hour)),
            TimeUnit.HOURS.toMinutes(1), enabled && selectedTime == TimeUnit.HOURS.toMinutes(1)));
        filters.add(new ChannelFilter(
            String.format("%s %d %s", getString(R.string.every), 30, getString(R.string.minutes)),
            TimeUnit.MINUTES.toMinutes(30), enabled && selectedTime == TimeUnit.MINUTES.toMinutes(30)));
        filters.add(new ChannelFilter(
            String.format("%s %d %s", getString(R.string.every), 5, getString(R.string.minutes)),
            TimeUnit.MINUTES.toMinutes(5), enabled && selectedTime == TimeUnit.MINUTES.toMinutes(5)));
        filters.add(new ChannelFilter(getString(R.string.allways_receive),
            0, enabled && selectedTime == 0));
        // Because the minute values differ, at most one filter is flagged; if the stored period
        // matches none, selectedFilter stays null.
        for (ChannelFilter filter : filters) {
            if (filter.selected) {
                selectedFilter = filter;
            }
        }

        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Tapping the current choice hides send since nothing changes; tapping another
                // clears every flag, marks the tapped one and shows send.
                ChannelFilter filter = filters.get(i);
                if (selectedFilter != null) {
                    if (filter.selected) {
                        sendButton.setVisibility(View.GONE);
                    } else {
                        for (ChannelFilter item : filters) {
                            item.selected = false;
                        }
                        filter.selected = true;
                        selectedFilter = filter;
                        sendButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With nothing preselected, the tapped filter becomes the pending choice and
                    // send is shown.
                    selectedFilter = filter;
                    sendButton.setVisibility(View.VISIBLE);
                }
                // Redraws so the check icon and text colour follow the flags.
                filterAdapter.notifyDataSetChanged();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without saving anything.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppController controller = AppController.getInstance();
                // Sends the chosen period for the current channel with the host's callback
                // handler, so the host must implement ActivityCallbacks or the cast throws; then
                // closes the screen.
                controller.notificationController
                        .setChannelSubscription(
                            controller.channelName,
                            selectedFilter.minutes,
                            ((ActivityCallbacks) getActivity()).getCallbackHandler()
                        );
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return view;
    }

    /**
     * One frequency option; selected drives the row highlight and the tap logic above.
     */
    public class ChannelFilter {
        public String label;
        public long minutes;
        public boolean selected;

        public ChannelFilter(String label, long minutes, boolean selected) {
            this.label = label;
            this.minutes = minutes;
            this.selected = selected;
        }
    }

    /**
     * Renders filters in list order, using the position as the item id.
     */
    public class FilterAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return filters.size();
        }

        @Override
        public Object getItem(int i) {
            return filters.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ChannelFilter filter = filters.get(i);
            View vi = view;
            ChannelSelectFragment.FilterViewHolder holder;
            // Rows are inflated once and reused with their view holder kept in the tag, so view
            // lookups happen only on inflation.
            if (vi == null) {
                vi = getActivity().getLayoutInflater()
                        .inflate(R.layout.channel_category_filter_row, null);
                holder = new ChannelSelectFragment.FilterViewHolder();
                holder.nameText = vi.findViewById(R.id.txt_name);
                holder.selectIcon = vi.findViewById(R.id.img_select);
                vi.setTag(holder);
            } else {
                holder = (ChannelSelectFragment.FilterViewHolder) vi.getTag();
            }
            holder.nameText.setText(filter.label);
            // The selected row shows the icon in the main colour; other rows hide the icon as
            // INVISIBLE so each row keeps its layout space.
            if (filter.selected) {
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.nameText.setTextColor(AppController.getColor(getActivity(), R.color.mainColor));
            } else {
                holder.selectIcon.setVisibility(View.INVISIBLE);
                holder.nameText.setTextColor(AppController.getColor(getActivity(), R.color.textColor));
            }

            return vi;
        }
    }

    /**
     * Holds a row's views so recycled rows skip findViewById.
     */
    public static class FilterViewHolder {
        public TextView nameText;
        public ImageView selectIcon;
    }
}
