/*
 * Screen for choosing a mosaic layout or a focus layout of windows, and for picking the windows to
 * show, one main window and one picture-in-picture window. Choosing focus builds one row per
 * channel item plus any logged window name missing from them. Four index-aligned lists (items,
 * checkboxes, main radios, PiP radios) are kept, and the row listeners update them along with
 * mainIndex and pipIndex. Saving turns the checked rows into a JSON list for the window focus log,
 * or sends null when mosaic is chosen or no row is checked; both save and cancel then pop the back
 * stack.
 */
package app.chat.ui;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.widget.AppCompatRadioButton;

import java.util.ArrayList;
import java.util.List;

import app.call.audio.AppController;
import app.call.audio.WindowFocusLog;
import app.model.ChannelListItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;

public class FocusWindowSetupFragment extends androidx.fragment.app.Fragment {

    /**
     * Rows in display order; index i here matches index i in the three view lists below and the
     * position captured by each row listener.
     */
    public List<ChannelListItem> selectedItems = new ArrayList<>();
    public List<RadioButton> pipButtons = new ArrayList<>();
    public List<RadioButton> mainButtons = new ArrayList<>();
    public List<CheckBox> itemCheckBoxes = new ArrayList<>();
    public LinearLayout userListLayout;
    public View focusView;
    public AppCompatRadioButton mosaicRadio, focusRadio;

    /**
     * Row positions of the PiP and main selections, -1 when none; set by the row listeners and
     * read when saving.
     */
    public int pipIndex = -1;
    public int mainIndex = -1;
    public static final int defaultSelection = 0;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        WindowFocusLog windowFocusLog = AppController.getInstance().windowFocusLog;
        List<String> selectedWindows = windowFocusLog.windowNames;
        String pipWindow = windowFocusLog.pipWindow;

        // An empty name list and an empty PiP name mean no focus setup is active, so mosaic is
        // preselected. Checking a radio fires its listener set in onCreateView, which hides the
        // panel or builds the rows.
        if(selectedWindows.isEmpty() && pipWindow.isEmpty()) {
            mosaicRadio.setChecked(true);
        } else {
            focusRadio.setChecked(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_window_focus, container, false);

        Button btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Cancel only pops the back stack without sending anything; any exception,
                    // such as from a detached activity, is ignored.
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception e) {
                }
            }
        });

        Button btnSend = view.findViewById(R.id.btn_save);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Stays null unless focus is chosen and at least one row is checked, so mosaic
                    // sends null.
                    String focusData = null;
                    if(focusRadio.isChecked()) {
                        JSONArray windows = new JSONArray();
                        for (int i = 0; i < selectedItems.size(); i++) {
                            ChannelListItem item = selectedItems.get(i);
                            if (item.loading) {
                                JSONObject win = new JSONObject();
                                win.put("n", item.key);
                                // Main is tested first, so a row whose index matches both
                                // mainIndex and pipIndex is written only with "main".
                                if (mainIndex == i) {
                                    win.put("main", true);
                                } else if (pipIndex == i) {
                                    win.put("pip", true);
                                }
                                windows.put(win);
                            }
                        }

                        if (windows.length() > 0) {
                            JSONObject list = new JSONObject();
                            JSONObject wf = new JSONObject();
                            wf.put("list", windows);
                            // For checked rows a (main) and b, this gives
                            // {"wf":{"list":[{"n":"a","main":true},{"n":"b"}]}}.
                            focusData = list.put("wf", wf).toString();
                        }
                    }

                    // Called even when focusData is null; a JSON error skips the send, but the
                    // screen still closes below.
                    AppController.getInstance().windowFocusLog.sendFocusData(focusData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception e) {
                }
            }
        });

        mosaicRadio = view.findViewById(R.id.radio_mosaic);
        focusRadio = view.findViewById(R.id.radio_focus);
        focusView = view.findViewById(R.id.focus_view);
        userListLayout = view.findViewById(R.id.list_user_focus);

        // Choosing mosaic hides the row panel and empties the item list.
        mosaicRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    focusView.setVisibility(View.GONE);
                    selectedItems.clear();
                }
            }
        });

        focusRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    focusView.setVisibility(View.VISIBLE);
                    // The list is a copy, but the items in it are the controller's own objects, so
                    // the loading flags set below also change them.
                    selectedItems = new ArrayList<>(AppController.getInstance().channelItems);
                    List<String> selectedWindows = AppController.getInstance().windowFocusLog.windowNames;
                    for(String name : selectedWindows) {
                        ChannelListItem newItem = new ChannelListItem(name);
                        newItem.loading = true;
                        newItem.unread = false;
                        // The contains check depends on ChannelListItem equality. New names go to
                        // the top, so names absent from the channels appear in reverse log order;
                        // for example, logged [x, y] gives rows y, x, then the channels.
                        if(!selectedItems.contains(newItem)) {
                            selectedItems.add(0, newItem);
                        }
                    }

                    // Recomputes every row's checked state from the logged window names. This
                    // overrides the flags set above and any earlier state.
                    for(ChannelListItem item : selectedItems) {
                        item.loading = false;
                        if(selectedWindows.contains(item.key)) {
                            item.loading = true;
                        }
                    }

                    // Old rows and view references are dropped so the lists are rebuilt
                    // index-aligned from 0.
                    userListLayout.removeAllViews();
                    pipButtons.clear();
                    mainButtons.clear();
                    itemCheckBoxes.clear();
                    WindowFocusLog windowFocusLog = AppController.getInstance().windowFocusLog;
                    String mainWindow = windowFocusLog.mainWindow;
                    String pipWindow = windowFocusLog.pipWindow;
                    int idx = 0;
                    for(ChannelListItem item : selectedItems) {
                        String key = item.key;
                        boolean loading = item.loading;
                        boolean unread = item.unread;
                        // Main and PiP names are matched ignoring case, while the contains checks
                        // above are case-sensitive.
                        boolean isMainWindow = item.key.equalsIgnoreCase(mainWindow);
                        boolean isPiPWindow = item.key.equalsIgnoreCase(pipWindow);

                        View listRow = View.inflate(getContext(),
                                R.layout.item_select_list_row, null);

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        listRow.setLayoutParams(layoutParams);

                        CheckBox itemCheck = listRow.findViewById(R.id.checkbox);

                        RadioButton pipButton = listRow.findViewById(R.id.pip);
                        RadioButton mainButton = listRow.findViewById(R.id.main);

                        itemCheck.setText(key);
                        itemCheck.setChecked(loading);

                        // Items with unread false are drawn red and struck through; the items
                        // added from the log are always set to unread false.
                        if(!unread) {
                            itemCheck.setTextColor(Color.RED);
                            itemCheck.setPaintFlags(itemCheck.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                        // Each listener captures idx, which is the row's position in selectedItems
                        // and in the three lists filled just below.
                        itemCheck.setOnCheckedChangeListener(new FocusItemCheckListener(FocusWindowSetupFragment.this, idx));

                        pipButton.setOnClickListener(new PipRadioClickListener(FocusWindowSetupFragment.this, idx, pipButton));

                        mainButton.setOnClickListener(new RadioItemClickListener(FocusWindowSetupFragment.this, idx, mainButton));

                        // The lists must be filled before performClick below, because the radio
                        // click listeners index into them at this position.
                        itemCheckBoxes.add(idx, itemCheck);
                        pipButtons.add(idx, pipButton);
                        mainButtons.add(idx, mainButton);

                        // The button is clicked rather than just checked, so its row listener runs
                        // and updates mainIndex or pipIndex; a key matching both windows is made
                        // main only.
                        if(isMainWindow) {
                            mainButton.performClick();
                        } else if(isPiPWindow) {
                            pipButton.performClick();
                        }

                        userListLayout.addView(listRow);
                        idx++;
                    }
                }
            }
        });

        return view;
    }
}
