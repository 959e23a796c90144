/*
 * Shows a received multiple-choice prompt as a list and sends the user's answer back to the parent
 * PrivateMessageFragment. onCreate reads the fragment arguments into a reply template ChatMessage,
 * the option list and the min/max choice limits. onCreateView wires the list and the send button
 * and reports a capped list height to the parent. When at most one choice is allowed a tap sends
 * at once; otherwise taps toggle entries in optionsSelectedList and the send button submits them.
 * Both paths end in sendMessage, which saves one sent history message per chosen option and passes
 * the chosen ids to the parent.
 */
package tv.ip.my.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChatMessage;
import tv.ip.platform.NotificationParams;

//--------------------------------------------------------------------------------
public class ChatInputChoiceFragment extends Fragment
{
    private static final String TAG = "ChatInputChoiceFragment";

    /**
     * Defaults of one minimum and one maximum mean single selection unless "options" raises
     * max_choices above 1, which is checked at the end of onCreate.
     */
    private boolean multiSelection = false;
    private int minSelection = 1;
    private int maxSelection = 1;

    /**
     * Sequence number from the "seq" argument, handed back unchanged with the answer in
     * onInputChoice; it stays 0 when the argument is absent.
     */
    private long seq;
    /**
     * Reply template built in onCreate; sendMessage fills in the chosen ids and saves one copy of
     * it per chosen option.
     */
    private ChatMessage chatMessage;


    private View multiSelectionInfoView;

    private Button btnSend;
    private TextView txtSelection;

    private ListView listView;
    private OptionsListAdapter adp;

    /**
     * Options in adapter order, so a list position indexes straight into this list; the selected
     * list holds the same Option instances, so a flag set through one is seen through the other.
     */
    private List<Option> optionsList = new ArrayList<>();
    private List<Option> optionsSelectedList = new ArrayList<>();

    //--------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        adp = new OptionsListAdapter();

        // The reply is a direct message, neither channel nor group, typed as an input-choice
        // notification; the target and context arguments are added to it below.
        chatMessage = new ChatMessage.Builder()
                .setChannelMessage(false)
                .setGroupMessage(false)
                .setMessage("")
                .setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_INPUT_CHOICE.ordinal())
                .build();

        optionsList.clear();

        Bundle args = getArguments();
        if (args != null)
        {
            if (args.containsKey("seq"))
            {
                seq = args.getLong("seq");
            }

            if (args.containsKey("target"))
            {
                chatMessage.setTargetUser(args.getString("target"));
            }

            if (args.containsKey("context"))
            {
                chatMessage.setOptionalText3(args.getString("context"));
            }

            if (args.containsKey("body"))
            {
                try
                {
                    JSONArray arr = new JSONArray(args.getString("body"));
                    // Each option's id is its index in the body array, not its position in
                    // optionsList; entries without "label" are skipped, so body
                    // [{"label":"A"},{},{"label":"B"}] gives ids 0 and 2.
                    for (int i = 0; i < arr.length(); i++)
                    {
                        JSONObject obj = arr.getJSONObject(i);
                        if (obj.has("label"))
                        {
                            optionsList.add(new Option(i, obj.getString("label")));
                        }
                    }
                } catch (JSONException e)
                {
                    // A parse error stops the loop but keeps the options already added.
                    e.printStackTrace();
                }
            }

            if (args.containsKey("options"))
            {
                try
                {
                    // A missing key keeps its default of 1; on a parse error, a limit read before
                    // the error stays set.
                    JSONObject obj = new JSONObject(args.getString("options"));

                    if (obj.has("max_choices"))
                    {
                        maxSelection = obj.getInt("max_choices");
                    }

                    if (obj.has("min_choices"))
                    {
                        minSelection = obj.getInt("min_choices");
                    }

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // The mode depends only on the maximum, so max_choices of 1 gives tap-to-send whatever
            // min_choices says; without arguments the fragment also stays in single selection.
            if (maxSelection > 1)
            {
                multiSelection = true;
            }
        }
    }

    //--------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");

        View myView = inflater.inflate(R.layout.chat_item_input_choice_received, container, false);

        btnSend = (Button) myView.findViewById(R.id.btn_send);
        txtSelection = (TextView) myView.findViewById(R.id.txt_selection);

        if (btnSend != null)
        {
            btnSend.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The button only submits when the selection count lies within minSelection
                    // and maxSelection inclusive; outside that range a click does nothing.
                    if (optionsSelectedList.size() <= maxSelection && optionsSelectedList.size() >= minSelection)
                    {
                        sendMessage(optionsSelectedList);
                    }
                }
            });
        }

        multiSelectionInfoView = myView.findViewById(R.id.multi_selection_view);
        // The info view starts hidden and is shown by the item click handler once anything is
        // selected.
        if (multiSelectionInfoView != null) multiSelectionInfoView.setVisibility(View.GONE);

        // Density converts the dp paddings below to pixels; at density 2, 8dp becomes 16px.
        float dpi = getResources().getDisplayMetrics().density;

        listView = (ListView) myView.findViewById(R.id.list_view);
        listView.setAdapter(adp);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Option op = adp.getItem(position);
                if (multiSelection)
                {
                    if (op.isSelected())
                    {
                        // remove from the selection list
                        op.setSelected(false);
                        // Option does not override equals, so contains and remove match the exact
                        // instance taken from the adapter.
                        if (optionsSelectedList.contains(op))
                        {
                            optionsSelectedList.remove(op);
                        }
                    }
                    else
                    {
                        // add to the selection list
                        if (optionsSelectedList.size() < maxSelection)
                        {
                            // This branch runs only while fewer than maxSelection options are
                            // chosen, so a tap on a new option at the limit is ignored; the
                            // contains check keeps duplicates out.
                            op.setSelected(true);
                            if (!optionsSelectedList.contains(op))
                            {
                                optionsSelectedList.add(op);
                            }
                        }
                    }

                    // The label counts the selections and adds the plural "s" above one, e.g. "2
                    // selecionados"; zero and one use the singular.
                    txtSelection.setText(optionsSelectedList.size() + " selecionado" + (optionsSelectedList.size() > 1 ? "s" : ""));

                    // Enabling and dimming follow the lower bound only; the upper bound is already
                    // kept by the add cap above.
                    if (optionsSelectedList.size() >= minSelection)
                    {
                        btnSend.setEnabled(true);
                        btnSend.setAlpha(1.0f);
                    }
                    else
                    {
                        btnSend.setEnabled(false);
                        btnSend.setAlpha(0.5f);
                    }

                    // Bottom padding grows from 8dp to 38dp while the info view is visible and
                    // drops back to 8dp when the selection empties.
                    if (optionsSelectedList.size() > 0)
                    {
                        multiSelectionInfoView.setVisibility(View.VISIBLE);
                        listView.setPadding(0, (int)(8 * dpi), 0, (int)(38 * dpi));
                    }
                    else
                    {
                        multiSelectionInfoView.setVisibility(View.GONE);
                        listView.setPadding(0, (int)(8 * dpi), 0, (int)(8 * dpi));
                    }

                    // Redraws the rows so getView repaints the highlights from the selected flags.
                    adp.notifyDataSetChanged();
                }
                else
                {
                    // Single-selection mode: the tapped option is sent at once, without the send
                    // button.
                    sendMessage(op);
                }
            }
        });

        try
        {
            // The cast fails unless the parent is a PrivateMessageFragment, and a missing parent
            // fails on use; either is caught below and only logged, so the parent is then never
            // told a height.
            PrivateMessageFragment parentFragment = ((PrivateMessageFragment)getParentFragment());

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Height starts at a fixed 30dp, adds each row's natural height and is capped at
            // 210dp; at density 2 with three 40px rows that is 60 + 120 = 180px, below the 420px
            // cap.
            int totAltura = (int) (30 * metrics.density);

            for (int i = 0; i < adp.getCount(); i++)
            {
                // cria um View temporário para medir os elementos
                View itemView = adp.getView(i, null, listView);
                // A measure spec of 0 is UNSPECIFIED with size 0, so each row reports its
                // unconstrained height.
                itemView.measure(0, 0);
                totAltura += itemView.getMeasuredHeight();
            }

            if (totAltura > (int) (210 * metrics.density))
            {
                totAltura = (int) (210 * metrics.density);
            }

            parentFragment.onMeasureInputView(totAltura);

        } catch (Exception e)
        {
            Log.d(TAG, "onMeasureInputView: " + e.getMessage());
        }

        return myView;
    }

    //--------------------------------------------------------------------------------
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
    }


    //--------------------------------------------------------------------------------
    public class Option
    {
        private String text;
        /**
         * Index of the option in the body array; sendMessage sorts and reports the answer by it.
         */
        private int id;
        /**
         * Drives the row highlight in getView during multi-selection only.
         */
        private boolean selected;

        public Option(int id, String text)
        {
            this.id = id;
            this.text = text;
        }

        public String getText()
        {
            return text;
        }

        public void setText(String text)
        {
            this.text = text;
        }

        public int getId()
        {
            return id;
        }

        public void setId(int id)
        {
            this.id = id;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }
    }

    //--------------------------------------------------------------------------------
    private class OptionsListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return optionsList.size();
        }

        @Override
        public Option getItem(int position)
        {
            return optionsList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Option item = (Option) getItem(position);
            Holder holder;

            // New rows are inflated with a Holder stored as their tag; recycled rows reuse that
            // holder instead of looking the subviews up again.
            if (convertView == null)
            {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.chat_item_input_choice_balloon, null);

                holder = new Holder();
                holder.text = (TextView) convertView.findViewById(R.id.txt_message);
                holder.selectionView = convertView.findViewById(R.id.selection_view);
                holder.balloonView = convertView.findViewById(R.id.chat_balloon);

                convertView.setTag(holder);
            }
            else
            {
                holder = (Holder) convertView.getTag();
            }

            holder.text.setText(item.getText());

            // Highlights are applied only in multi-selection mode; in single selection the rows
            // keep the backgrounds their layout gives them.
            if (multiSelection && holder.selectionView != null)
            {
                if (item.isSelected())
                {
                    holder.selectionView.setBackgroundColor(AppController.getColor(getContext(), R.color.chat_item_input_selected_bg));
                    holder.balloonView.setBackgroundResource(R.drawable.chat_input_balloon_selected);
                }
                else
                {
                    holder.selectionView.setBackgroundColor(AppController.getColor(getContext(), R.color.transparent));
                    holder.balloonView.setBackgroundResource(R.drawable.chat_input_balloon);
                }
            }

            return convertView;
        }
    }

    /**
     * Caches a row's subviews in its tag, filled once when the row is inflated.
     */
    private static class Holder
    {
        View selectionView;
        TextView text;
        View balloonView;
    }

    //--------------------------------------------------------------------------------
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        Log.d(TAG, "onDestroyView");
    }

    //--------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.d(TAG, "onDestroy");
    }

    //--------------------------------------------------------------------------------
    private void sendMessage(Option op)
    {
        // Wraps the tapped option in a new one-element list, separate from the field of the same
        // name, so both paths share the list version.
        List<Option> optionsList = new ArrayList<>();
        optionsList.add(op);

        sendMessage(optionsList);
    }

    //--------------------------------------------------------------------------------
    private void sendMessage(List<Option> optionsList)
    {
        // Sorts by id in place, so answers follow body order, not tap order: taps on ids 3 then 1
        // give [1,3]. Called with optionsSelectedList, this reorders that field too.
        Collections.sort(optionsList, new Comparator<Option>()
        {
            @Override
            public int compare(Option lhs, Option rhs)
            {
                if (lhs.getId() < rhs.getId())
                {
                    return -1;
                }
                else if (lhs.getId() > rhs.getId())
                {
                    return 1;
                }
                return 0;
            }
        });

        try
        {
            PrivateMessageFragment parentFragment = ((PrivateMessageFragment)getParentFragment());

            JSONArray arrResult = new JSONArray();
            for (Option o : optionsList)
            {
                // build all results
                arrResult.put(o.getId());
            }

            // The id array, e.g. "[1,3]", becomes both optionalText1 and the message body of the
            // reply handed to the parent.
            chatMessage.setOptionalText1(arrResult.toString());
            chatMessage.setMessage (chatMessage.getOptionalText1());

            for (Option o : optionsList)
            {
                // Each chosen option is saved as its own sent copy whose text is the option label,
                // so history holds one entry per choice rather than the id array.
                ChatMessage chatMessageResult = ChatMessage.createCopy(chatMessage);
                chatMessageResult.setSender(AppController.getInstance().getAppSettings().getUserInfo().getNick());

                // o alvo é o usuário que enviou inputRequest
                chatMessageResult.setTargetUser(chatMessage.getTargetUser());
                // a mensagem é apresentada no balão
                chatMessageResult.setMessage(o.getText());

                // marca a mensagem como enviada
                chatMessageResult.setDirection(NotificationParams.NotificationDirection.NOTIFICATION_DIRECTION_SENT.ordinal());
                chatMessageResult.setStatus(NotificationParams.NotificationStatus.NOTIFICATION_STATUS_CLIRCV.ordinal());

                // salva a mensagem para apresentar no histórico
                chatMessageResult.save();
            }

            // The parent receives the template with the ids only after every copy is saved; an
            // exception before this point, including a failed cast, skips the call and is only
            // logged.
            parentFragment.onInputChoice(seq, chatMessage);
        }
        catch (Exception e)
        {
            Log.d(TAG, "close: " + e.getMessage());
        }
    }

    //--------------------------------------------------------------------------------
    private void close()
    {
        try
        {
            // Asks the parent PrivateMessageFragment to close the input view; a missing or
            // differently typed parent is caught and logged.
            PrivateMessageFragment parentFragment = ((PrivateMessageFragment)getParentFragment());
            parentFragment.onCloseInputView();
        }
        catch (Exception e)
        {
            Log.d(TAG, "close: " + e.getMessage());
        }

        Log.d(TAG, "close");
    }
}
