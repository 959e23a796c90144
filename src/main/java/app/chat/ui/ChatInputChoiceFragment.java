/*
 * Shows a list of choices taken from the fragment arguments and reports the user's pick to the
 * parent PrivateChatFragment. onCreate builds a template ChatMessage, fills options from the
 * "body" JSON array, and reads the choice limits from the "options" JSON object. A maximum above
 * one turns on multi-choice mode. onCreateView wires the list: in single mode a tap sends at once,
 * and in multi mode taps toggle items in the shared selected list until the send button is
 * pressed. It also measures the rows so the parent can size the panel, and it only logs failures
 * from the parent cast.
 */
package app.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.AppController;
import app.model.ChatMessage;
import tv.ip.mano.R;

public class ChatInputChoiceFragment extends Fragment {
    /**
     * Decided once in onCreate from maxChoices; it switches the tap handler between immediate send
     * and toggling, and the adapter between drawing or skipping selection highlights.
     */
    private boolean multiChoice = false;
    private int minChoices = 1;
    private int maxChoices = 1;
    /**
     * Row positions in the list equal indexes into this list, because the adapter and the tap
     * handler both read it by position.
     */
    private List<ChoiceItem> options = new ArrayList<ChoiceItem>();
    /**
     * Holds the same ChoiceItem objects as options, so the tap handler keeps each item's selected
     * flag and its membership here in step.
     */
    private List<ChoiceItem> selected = new ArrayList<ChoiceItem>();
    /**
     * Passed back to the parent together with the message when the selection is sent, so the
     * parent can remove the matching verification message.
     */
    private long seq;
    private ChatMessage message;

    protected View multiSelectionView;
    protected TextView selectionText;
    private Button sendButton;
    protected ListView choiceList;
    private ChoiceAdapter adapter = new ChoiceAdapter();

    public ChatInputChoiceFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("ChatInputChoiceFragment", "onCreate");

        // Template for the reply. sendSelection fills its payload and copies it once per chosen
        // option.
        message = new ChatMessage();
        message.timestamp = AppController.instance.getServerTime();
        message.direction = 1;
        message.targetOverridden = false;
        message.isGroup = false;
        message.message = "";
        message.mediaType = 10;

        options.clear();

        Bundle b = getArguments();
        if(b != null) {

            if(b.containsKey("seq")) {
                seq = b.getLong("seq");
            }

            if(b.containsKey("target")) {
                message.targetUser = b.getString("target");
            }

            if(b.containsKey("context")) {
                message.optionalText3 = b.getString("context");
            }

            if(b.containsKey("body")) {
                try {
                    JSONArray bodyJson = new JSONArray(b.getString("body"));
                    // The index stored is the position in the body array, not in options, because
                    // entries without a label are skipped. For a body of [{label a},{x},{label c}]
                    // the items get indexes 0 and 2.
                    for (int i = 0; i < bodyJson.length(); i++) {
                        JSONObject optionJson = bodyJson.getJSONObject(i);
                        if(!optionJson.has("label")) continue;
                        String label = optionJson.getString("label");
                        options.add(new ChoiceItem(i, label));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

           if(b.containsKey("options")) {
                try {
                    JSONObject optJson = new JSONObject(b.getString("options"));
                    if(optJson.has("max_choices")) {
                        setMaxChoices(optJson.getInt("max_choices"));
                    }
                    if(optJson.has("min_choices")) {
                        setMinChoices(optJson.getInt("min_choices"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Runs after both limits are read. Options with max_choices 3 select multi mode, while
            // a missing or 1 value keeps single mode, where one tap sends.
            if (maxChoices > 1) {
                multiChoice = true;
            }
        }
    }


    private void setMaxChoices(int mx) {
        maxChoices = mx;
    }

    private void setMinChoices(int mn) {
        minChoices = mn;
    }


    private void sendSelection(List<ChoiceItem> selectedOptions) {
        // Sorts by ascending index so the sent payload follows option order, not tap order.
        // Tapping 3 and then 0 yields "[0,3]".
        Collections.sort(selectedOptions, new Comparator<ChoiceItem>() {
            @Override
            public int compare(ChoiceItem o1, ChoiceItem o2) {
                return o1.index < o2.index ? -1 : o1.index > o2.index ? 1 :0;
            }
        });

        try {
            // Throws ClassCastException if the parent is another type; the catch below only logs
            // it, and nothing is sent.
            PrivateChatFragment chatFragment = (PrivateChatFragment)getParentFragment();

            JSONArray indexes = new JSONArray();
            for (ChoiceItem item : selectedOptions) {
                indexes.put(item.index);
            }

            // The sorted index array becomes both the payload and the message text of the
            // template.
            message.optionalText1 = indexes.toString();
            message.message = message.optionalText1;

            // Each copy inherits the template's payload and carries the label of one chosen option
            // as its text.
            for (ChoiceItem item : selectedOptions) {
                ChatMessage sm = ChatMessage.copy(message);
                sm.sender = AppController.instance.getOwnNick();
                sm.targetUser = message.targetUser;
                sm.message = item.label;
                sm.direction = 1;
                sm.status = 4;
                sm.allocateSequence();
            }

            // Tells the parent to drop the pending message, refresh its selection state and hide
            // this panel, in that order.
            chatFragment.removeVerificationMessage(seq, message);
            chatFragment.onSelectionUpdate(false, true);
            chatFragment.hideChoiceFragment();
        } catch (Exception e) {
            Log.d("ChatInputChoiceFragment", "close: "+e.getMessage());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d("ChatInputChoiceFragment", "onCreateView");

        View view = inflater.inflate(R.layout.chat_item_input_choice_received, container, false);

        sendButton = (Button) view.findViewById(R.id.btn_send);
        selectionText  = (TextView) view.findViewById(R.id.txt_selection);

        if (sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends only when the count is within both limits. The tap handler already
                    // keeps the count at or below maxChoices.
                    if (selected.size() <= maxChoices && selected.size() >= minChoices ) {
                        sendSelection(selected);
                    }
                }
            });
        }


        multiSelectionView = view.findViewById(R.id.multi_selection_view);
        if (multiSelectionView != null) {
            multiSelectionView.setVisibility(View.GONE);
        }

        // Density converts dp to pixels for the list padding below; at density 2, 38dp becomes
        // 76px.
        final float scale = getResources().getDisplayMetrics().density;

        choiceList = (ListView)view.findViewById(R.id.list_view);


        choiceList.setAdapter(adapter);
        choiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChoiceItem item = options.get(position);


                if (multiChoice) {
                    if (item.selected) {
                        item.selected = false;

                        if (selected.contains(item)) {
                            selected.remove(item);
                        }
                    } else {
                        // Once the count reaches maxChoices, further taps on unselected items are
                        // ignored rather than replacing an earlier choice.
                        if (selected.size() < maxChoices) {
                            item.selected = true;
                            if (!selected.contains(item)) {
                                selected.add(item);
                            }
                        }
                    }

                    // Builds a count label with a plural ending above one, such as "1 selecionado"
                    // or "2 selecionados".
                    selectionText.setText(selected.size()+" selecionado"+(selected.size()>1?"s":""));

                    // Only the lower limit gates the button here; the alpha dims it to show it is
                    // disabled.
                    if (selected.size()>=minChoices) {
                        sendButton.setEnabled(true);
                        sendButton.setAlpha(1.0f);
                    } else {
                        sendButton.setEnabled(false);
                        sendButton.setAlpha(0.5f);
                    }


                    // Extra bottom padding keeps the last rows clear of the selection bar while
                    // that bar is visible.
                    if (selected.size() > 0) {
                        multiSelectionView.setVisibility(View.VISIBLE);
                        choiceList.setPadding(0, (int) (8 * scale), 0, (int) (38 * scale));
                    } else {
                        multiSelectionView.setVisibility(View.GONE);
                        choiceList.setPadding(0, (int) (8 * scale), 0, (int) (8 * scale));
                    }

                    // Redraws the rows so the adapter repaints the selected and unselected
                    // highlights.
                    adapter.notifyDataSetChanged();
                } else {
                    List<ChoiceItem> list = new ArrayList<ChoiceItem>();
                    list.add(item);
                    sendSelection(list);
                }
            }
        });

        try {
            PrivateChatFragment parentFragment = (PrivateChatFragment) getParentFragment();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            final float scaleD = dm.density;

            int totalHeight;

            // Starts from a 30dp base and adds each measured row, capped at 210dp. At density 2
            // the base is 60px; three 100px rows give 360px, under the 420px cap.
            totalHeight = (int)(30 * scaleD);


            for (int i = 0; i < adapter.getCount(); i++) {
                // Each row is inflated separately just to measure it; measure(0, 0) passes
                // unspecified specs so each row reports its natural height.
                View listItem = adapter.getView(i, null, choiceList);
                listItem.measure(0, 0); //We should add LayoutParams which you wanted to implement in getView method.

                totalHeight += listItem.getMeasuredHeight(); //Here it is also possible to add dividers height;
            }

            if (totalHeight > (int) (210 * scaleD)){
                totalHeight = (int) (210 * scaleD);
            }

            parentFragment.setChoiceHeight(totalHeight);
        } catch (Exception e) {
            Log.d("ChatInputChoiceFragment", "onMeasureInputView: "+e.getMessage());
        }

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ChatInputChoiceFragment", "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("ChatInputChoiceFragment", "onDestroyView");
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("ChatInputChoiceFragment", "onAttach");
    }


    /**
     * Pairs an option label with its body index; selected mirrors membership in the fragment's
     * selected list.
     */
    class ChoiceItem {
        ChoiceItem(int i, String opt) {
            index = i;
            label = opt;
        }

        int index;
        String label;
        boolean selected;
    }

    static class ViewHolder {
        TextView text;
        View balloon;
        View selectionView;
    }


    class ChoiceAdapter extends BaseAdapter {

        public ChoiceAdapter() {
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            ChoiceItem item = options.get(position);

            // New rows are inflated and given a holder, while recycled rows reuse the holder
            // stored in their tag.
            if(convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.chat_item_input_choice_balloon, null);
                holder = new ViewHolder();
                holder.text = (TextView)convertView.findViewById(R.id.txt_message);
                holder.selectionView = convertView.findViewById(R.id.selection_view);
                holder.balloon = convertView.findViewById(R.id.chat_balloon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.text.setText(item.label);
            // In single mode the highlight is left untouched, since a tap sends the choice at
            // once.
            if (multiChoice && holder.selectionView != null) {
                if (item.selected) {
                    holder.selectionView.setBackgroundColor(AppController.getColor(getContext(), R.color.chat_item_input_selected_bg));
                    holder.balloon.setBackgroundResource(R.drawable.chat_input_balloon_selected);
                } else {
                    holder.selectionView.setBackgroundColor(AppController.getColor(getContext(), R.color.transparent));
                    holder.balloon.setBackgroundResource(R.drawable.chat_input_balloon);
                }
            }
            return convertView;
        }
    }

}
