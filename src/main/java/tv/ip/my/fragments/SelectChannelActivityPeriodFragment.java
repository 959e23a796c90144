/*
 * Lets the user pick how often channel activity notifications arrive, from a fixed list of seven
 * intervals, and submits the choice. onCreateView rebuilds the Period list from the stored channel
 * settings and marks the stored choice. It also wires the list clicks, the close button and the
 * send button. The row adapter reads the same list field, so clicks only flip Period flags and
 * then ask the adapter to redraw. selectedPeriod holds the row that send will submit, and both
 * send and close end by popping the back stack.
 */
package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.ip.my.R;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;

public class SelectChannelActivityPeriodFragment extends Fragment {

    private static final String TAG = "ChannelAudienceFragment";

    private ListView listView;
    private ImageButton btnClose, btnSend;
    /**
     * Row whose value the send button submits; stays null when the stored settings match none of
     * the rows and the user has not tapped one yet.
     */
    private Period selectedPeriod = null;

    /**
     * Shared with the adapter below, which renders exactly this list; filled in onCreateView.
     */
    private List<Period> list = new ArrayList<Period>();
    private AudienceListAdapter adp = new AudienceListAdapter();

    public static SelectChannelActivityPeriodFragment newInstance() {
        return new SelectChannelActivityPeriodFragment();
    }

    public SelectChannelActivityPeriodFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view  = inflater.inflate(R.layout.fragment_channel_select_activity_period, container, false);
        btnClose        = view.findViewById(R.id.btn_back);
        btnSend         = view.findViewById(R.id.btn_send);
        listView        = view.findViewById(R.id.listView);


        listView.setAdapter(adp);

        // onCreateView can run again on the same fragment instance, for example when it returns
        // from the back stack, and this field survives, so it is emptied first to avoid duplicate
        // rows.
        list.clear();

        Period p;
        // Row values are minute counts, with -1 for the never row and 0 for the always row; the
        // stored period is compared against them.
        boolean isNotificationEnabled = AppController.getInstance().getChannelData().isNotificationEnabled();
        int notificationPeriod = AppController.getInstance().getChannelData().getNotificationPeriod();

        // The never row is preselected when notifications are off, whatever the stored period:
        // enabled=false with period 60 marks only this row, because every other row also requires
        // notifications to be on. At most one row can be preselected, since the other six values
        // are distinct and none is -1.
        list.add( p = new Period(getString(R.string.never_receive), -1, !isNotificationEnabled || notificationPeriod == -1));
        list.add( p = new Period(getString(R.string.once_a_day), TimeUnit.DAYS.toMinutes(1), isNotificationEnabled && notificationPeriod == TimeUnit.DAYS.toMinutes(1)));
        // Labels join string resources with a literal count, and the value is that count in
        // minutes, e.g. 6 hours gives 360.
        list.add( p = new Period(String.format("%s %d %s", getString(R.string.every), 6, getString(R.string.hours)), TimeUnit.HOURS.toMinutes(6), isNotificationEnabled && notificationPeriod == TimeUnit.HOURS.toMinutes(6)));
        list.add( p = new Period(String.format("%s %d %s", getString(R.string.every), 1, getString(R.string.hour)), TimeUnit.HOURS.toMinutes(1), isNotificationEnabled && notificationPeriod == TimeUnit.HOURS.toMinutes(1)));
        list.add( p = new Period(String.format("%s %d %s", getString(R.string.every), 30, getString(R.string.minutes)), TimeUnit.MINUTES.toMinutes(30), isNotificationEnabled && notificationPeriod == TimeUnit.MINUTES.toMinutes(30)));
        list.add( p = new Period(String.format("%s %d %s", getString(R.string.every), 5, getString(R.string.minutes)), TimeUnit.MINUTES.toMinutes(5), isNotificationEnabled && notificationPeriod == TimeUnit.MINUTES.toMinutes(5)));
        list.add( p = new Period(getString(R.string.allways_receive), 0, isNotificationEnabled && notificationPeriod == 0));

        // Recovers the preselected row so send can submit it without a new tap; if none matched,
        // selectedPeriod stays null.
        for (Period p1 : list) {
            if (p1.isSelected())
                selectedPeriod = p1;
        }



        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position maps straight into list because the adapter's getItem indexes it.
                Period p = adp.getItem(position);

                // With no prior choice the tapped row becomes the one to submit and send appears;
                // the row's selected flag is left as it was.
                if (selectedPeriod == null) {
                    selectedPeriod = p;
                    btnSend.setVisibility(View.VISIBLE);
                }
                else {
                    // Tapping the row already marked selected hides send; selectedPeriod keeps
                    // pointing at the row it held.
                    if (p.isSelected()) {
                        btnSend.setVisibility(View.GONE);
                    }
                    else {
                        // Every flag is cleared before the new one is set, so only one row shows
                        // the check icon.
                        for (Period p1 : list)
                            p1.setSelected(false);
                        p.setSelected(true);
                        selectedPeriod = p;
                        btnSend.setVisibility(View.VISIBLE);
                    }
                }

                // The adapter redraws from the flags, updating check icons and text colors.
                adp.notifyDataSetChanged();
            }
        });





        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeView();
            }
        });


        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Submits the minute value for the current channel with the host's response
                // listener; the host activity must implement VideoActivityInterface or the cast
                // throws. The screen closes at once without waiting for a response.
                AppController.getInstance().getMyServicesController().setChannelActivity(AppController.getInstance().getChannel(), selectedPeriod.getValue(), ((VideoActivityInterface)getActivity()).getResponseListener());

                closeView();
            }
        });
        return view;
    }

    private class Period {
        private String name;
        private long value;
        private boolean selected;

        public Period(String name, long value, boolean selected) {
            this.name = name;
            this.value = value;
            this.selected = selected;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getValue() {
            return value;
        }

        public void setValue(long value) {
            this.value = value;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Caches a row's child views in the row tag so recycled rows skip the lookups.
     */
    private static class Holder {
        ImageView imgSelected;
        TextView name;
    }

    private class AudienceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Period getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Position doubles as the id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;

            final Period p = getItem(i);

            View rowView = view;
            // A new row is inflated and tagged only when the ListView offers none to recycle; a
            // recycled row already carries its Holder.
            if (rowView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                rowView = inflater.inflate(R.layout.channel_category_filter_row, null);
                // configure view holder
                holder = new Holder();

                holder.name = rowView.findViewById(R.id.txt_name);
                holder.imgSelected = rowView.findViewById(R.id.img_select);
                rowView.setTag(holder);
            } else {
               holder  = (Holder) rowView.getTag();
            }

            // set data
            holder.name.setText(p.getName());

            // Both branches set the icon and the color, because a recycled row keeps whatever
            // state its previous item left.
            if (p.isSelected()) {
                holder.imgSelected.setVisibility(View.VISIBLE);
                holder.name.setTextColor(AppController.getColor(getActivity(), R.color.mainColor));
            }
            else {
                // INVISIBLE rather than GONE keeps the icon's space, so labels stay aligned
                // whether or not their row is selected.
                holder.imgSelected.setVisibility(View.INVISIBLE);
                holder.name.setTextColor(AppController.getColor(getActivity(), R.color.textColor));
            }
            return rowView;
        }
    }

    /**
     * Dismisses by popping the host activity's back stack; it relies on the fragment still being
     * attached.
     */
    public void closeView() {
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
