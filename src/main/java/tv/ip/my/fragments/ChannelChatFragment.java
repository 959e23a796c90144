/*
 * Shows the chat of the current channel and keeps its message list ordered by sequence number
 * (seq). Live messages come through setMessage and are appended with a provisional seq. History
 * messages are inserted at a binary-searched index and given day headers. Older history is
 * requested from the controller with the oldest seq in three cases: a pull to refresh, a scroll to
 * the very top, or, on glass devices, selecting the first row. onLoadGetMessages then restores the
 * list position using the counters that setMessage updated during the batch and stops the refresh
 * spinner. Server confirmations, deletions and media downloads update the list in place and
 * refresh the adapter.
 */
package tv.ip.my.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tv.ip.my.R;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.chatAttachments.ChatAttachment;
import tv.ip.my.util.ChatUtils;
import tv.ip.platform.NotificationParams;

public class ChannelChatFragment extends BaseChatFragment implements MyVideoActivity.ChannelChatInterface{

    /**
     * Panel looked up in the inflated view; setChatInputVisibility does nothing while it is still
     * null.
     */
    private View sendMessagePanel;
    /**
     * Per-batch counters for a history load: one counts messages dropped as already present, the
     * other counts messages inserted. onLoadGetMessages resets both to zero.
     */
    private int discardedMessagesCount = 0, getMessagesCount = 0;
    /**
     * Set when a history load returns zero messages. From then on every older-history trigger
     * disables the swipe instead of sending a request, and nothing in this class sets it back to
     * false.
     */
    private boolean loadedAllMessages = false;
    /**
     * Last state reported by onScrollStateChanged; onScroll skips its top-of-list check while this
     * is idle.
     */
    private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Channel chat only: the target is always the controller's current channel, never a group.
        target = mAppController.getChannel();
        isGroup = false;
        isChannel = true;
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rt = super.onCreateView(inflater, container, savedInstanceState);

        swipeContainer.setEnabled(true);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                // The first list entry is the oldest message, and its seq is passed to request
                // earlier ones. For example, an oldest seq of 1 sends no request and disables the
                // swipe. An empty list only stops the spinner and leaves the swipe enabled.
                if(convList.size() > 0){
                    long seq = convList.get(0).getSeq();
                    if(seq > 1 && !loadedAllMessages){
                        mAppController.requestChannelMessages(seq);
                    }
                    else {
                        swipeContainer.setRefreshing(false);
                        swipeContainer.setEnabled(false);
                    }
                }
                else{
                    swipeContainer.setRefreshing(false);
                }
            }
        });

        swipeContainer.setColorSchemeResources(R.color.accentColor);

        adp = new ChatAdapter();
        listView.setAdapter(adp);

        // Glass devices get a selection listener instead of a pull gesture. It loads older history
        // when the first row is selected and no refresh is already running, which avoids sending
        // the request twice.
        if(mAppController.getAppSettings().isGlass()){
            listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!swipeContainer.isRefreshing() && (position == 0)){
                        if(convList.size() > 0){
                            long seq = convList.get(0).getSeq();
                            if(seq > 1 && !loadedAllMessages){
                                mAppController.requestChannelMessages(seq);
                                swipeContainer.setRefreshing(true);
                            }
                            else{
                                swipeContainer.setRefreshing(false);
                                swipeContainer.setEnabled(false);
                            }
                        }
                        else {
                            swipeContainer.setRefreshing(false);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                mScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The scroll-to-bottom button shows when more than three rows lie below the
                // visible ones. With 50 rows and 10 visible, a first row of 30 gives 40 < 47, so
                // the button shows; a first row of 37 gives 47, so it hides.
                if(totalItemCount > visibleItemCount && visibleItemCount + firstVisibleItem < (totalItemCount-3))  {
                    btnScrollToBottom.show(true);
                }
                else {
                    btnScrollToBottom.hide(true);
                }

                // Without this guard, scroll callbacks fired by layout or adapter changes while
                // idle would also trigger history requests.
                if(mScrollState == SCROLL_STATE_IDLE) {
                    return;
                }

                // The top counts as reached only when row 0 is the first visible row and its top
                // edge sits exactly at 0 px. A child that does not exist yet also counts as 0.
                if (firstVisibleItem == 0) {
                    View firstChild = listView.getChildAt(0);
                    int topY = 0;
                    if (firstChild != null) {
                        topY = firstChild.getTop();
                    }

                    if((topY == 0) && (totalItemCount != 0)) {
                        Log.d("CHATLOG", "firsonScroll");
                        if (convList.size() > 0) {
                            long seq = convList.get(0).getSeq();
                            if (seq > 1 && !loadedAllMessages) {
                                mAppController.requestChannelMessages(seq);
                                swipeContainer.setEnabled(true);
                                swipeContainer.setRefreshing(true);
                            } else {
                                swipeContainer.setRefreshing(false);
                                swipeContainer.setEnabled(false);
                            }
                        }
                    }
                }
            }
        });

        if (rt != null){

            sendMessagePanel = rt.findViewById(R.id.send_message_panel);

            btnToolDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String message, title;
                    if(selectedMessages.size() > 1){
                        message = String.format("Deseja realmente excluir as %d mensagens selecionadas?", selectedMessages.size());
                        title = "Excluir mensagens";
                    }
                    else{
                        message = "Deseja realmente excluir a mensagem selecionada?";
                        title = "Excluir mensagem";
                    }

                    mAlertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton("Excluir", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Faz a limpeza dos arquivos de mídia
                                    List<Long> seqList = new ArrayList<>();
                                    // Every selected message's seq goes to the controller. The
                                    // local media file is removed only for image, audio, video or
                                    // file messages that are the user's own or were downloaded.
                                    for (ChatMessage message : selectedMessages) {

                                        if(message.isMyMessage() || message.wasDownloaded()){
                                            NotificationParams.NotificationMediaType type = NotificationParams.NotificationMediaType.fromInt(message.getType());
                                            switch (type) {
                                                case NOTIFICATION_MEDIA_TYPE_IMAGE:
                                                case NOTIFICATION_MEDIA_TYPE_AUDIO:
                                                case NOTIFICATION_MEDIA_TYPE_VIDEO:
                                                case NOTIFICATION_MEDIA_TYPE_FILE:
                                                    ChatUtils.safeDeleteMediaFile(getActivity(), message.getMediaUri());
                                                    break;
                                                // NOTE: Não faz nada para os demais tipos
                                                default:
                                                    break;
                                            }
                                        }

                                        seqList.add(message.getSeq());
                                    }

                                    // The controller is told first, then the messages leave the
                                    // list. The selection is cleared last because removeAll still
                                    // reads it.
                                    mAppController.deleteChannelMessages(seqList);
                                    convList.removeAll(selectedMessages);
                                    adp.notifyDataSetChanged();
                                    clearSelection();

                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });

            // The proposal button is wired only during a transmission on the user's own
            // marketplace channel, where it replaces the close button. A click always hides the
            // attachments view, even when chat is disabled.
            if(mAppController.getCurrentState() == AppController.AppState.TRANSMISSION){
                if(mAppController.isMyMarketPlaceChannel(mAppController.getChannel())) {
                    btnAttachProposal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(chatEnabled){
                                openMarketplaceView();
                            }
                            attachmentsView.setVisibility( View.GONE);
                        }
                    });

                    btnAttachClose.setVisibility(View.GONE);
                    btnAttachProposal.setVisibility(View.VISIBLE);
                    labelBtnAttachProposal.setVisibility(View.VISIBLE);
                }
            }
        }
        return rt;
    }

    /// Métodos da Activity
    @Override
    public void onResume() {
        // The target is refreshed before super.onResume so the base class resumes with the channel
        // that is current now.
        target = mAppController.getChannel();
        super.onResume();
    }

    @Override
    public void onAttach(Context context){
        // The host activity must implement VideoActivityInterface, or this cast throws
        // ClassCastException.
        super.onAttach(context);
        ((VideoActivityInterface) getActivity()).onChannelChatFragmentAttach(this);
    }

    @Override
    protected void sendMessage(){
        super.sendMessage();
        // After a send the list jumps to the bottom so the new message is visible.
        scrollListViewToBottom();
    }

    @Override
    public void setChatInputVisibility(boolean visibility){
        // The list's parent gets new full-size LinearLayout params. The 72 dp bottom margin leaves
        // room for the input panel; at density 2.0 that is 144 px. Any exception is printed and
        // swallowed.
        if(sendMessagePanel!=null){
            try{
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                if(visibility){
                    sendMessagePanel.setVisibility(View.VISIBLE);
                    params.setMargins(0, 0, 0, (int)(72 * getResources().getDisplayMetrics().density));
                }
                else{
                    sendMessagePanel.setVisibility(View.GONE);
                    params.setMargins(0, 0, 0, 0);
                }

                ((ViewGroup)listView.getParent()).setLayoutParams(params);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void enableAttachments(boolean isEnabled){
        super.enableAttachments(isEnabled);
    }

    @Override
    public void onMediaDownloadCompleted(ChatMessage m){
        adp.notifyDataSetChanged();
    }

    @Override
    protected void startTyping(){
        // Overridden as a no-op, so the base class's typing behavior does not run for channel
        // chats.
        return;
    }

    @Override
    public void onSendMessageReceived(long seq, long sourceId){

        // Pesquisa a mensagem a qual se refere a confirmação
        ChatMessage m = searchBySourceId(sourceId);
        if(m!= null){
            m.setSeq(seq);
            m.setStatus(NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SRVRCV.ordinal());
            adp.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadGetMessages(int count){
        if(count == 0){
            loadedAllMessages = true;
        }

        adp.notifyDataSetChanged();
        listView.setSelection(count-discardedMessagesCount);
        discardedMessagesCount = 0;
        getMessagesCount = 0;

        swipeContainer.setRefreshing(false);
    }

    /**
     * Scans from the newest end and returns the first message with a matching sourceId, or null.
     */
    private ChatMessage searchBySourceId(long sourceId)
    {
        ChatMessage m;
        int idx = convList.size() - 1;

        while (idx >= 0){

            m = convList.get(idx);

            if(m.getSourceId() == sourceId){
                return m;
            }
            --idx;
        }

        return null;
    }

    /**
     * Same backward scan as searchBySourceId, matching seq instead; removeMessages relies on it.
     */
    private ChatMessage searchBySeq(long seq)
    {
        ChatMessage m;
        int idx = convList.size() - 1;

        while (idx >= 0){

            m = convList.get(idx);

            if(m.getSeq() == seq){
                return m;
            }
            --idx;
        }

        return null;
    }

    // Binary search of the insertion index by seq (seq 0 sorts last); -1 if the seq is already present
    private int search(ChatMessage t)
    {
        int low = 0;
        int high = convList.size() - 1;
        int pos, cmp;

        while (low <= high)
        {
            // Listed messages with seq 0 count as Long.MAX_VALUE, so they sort after every real
            // seq. For example, with seqs [5, 9, 0] and t.seq 7: pos 1 (9 > 7) sets high to 0, pos
            // 0 (5 < 7) sets low to 1, and 1 is returned.
            pos = (low + high) / 2;

            Long seq1 = convList.get(pos).getSeq();
            if(seq1 == 0){
                seq1 = Long.MAX_VALUE;
            }

            cmp = seq1.compareTo(t.getSeq());

            if (cmp < 0) low = pos + 1;
            else if (cmp > 0) high = pos - 1;
            else return -1;
        }

        return low;
    }

    @Override
    public void setMessage(NotificationParams pm){
        super.setMessage(pm);
    }

    @Override
	public void setMessage(ChatMessage m)
	{
        int idx;
        long itemTimestamp;
        String headerText;
        long lastHeaderDate;
        long today;

        // Only channel messages and notices are handled; anything else is ignored.
        if(m.isChannelMessage() || m.isNotice()){

            if(m.isFromGetMessages()){

                idx = search(m);
                // Duplicates are dropped but counted, so onLoadGetMessages can subtract them when
                // it positions the list.
                if(idx == -1){
                    ++discardedMessagesCount;
                    return;
                }

                // Each sender gets a color once. The adapter draws senders without an entry in
                // black.
                if (!colorName.containsKey(m.getSender())) {
                    colorName.put(m.getSender(), getNextColor());
                }

                ++getMessagesCount;

                convList.add(idx, m);
                adp.notifyDataSetChanged();
                // Keeps the selection at the running insert count while the batch arrives, so the
                // inserts above do not move the view.
                listView.setSelection(getMessagesCount);

                // Faz o download da mídia associada
                if(!m.wasDownloaded() && m.isUploadRequired()){
                    mAppController.downloadMedia(m);
                }

                // Message date, with zeroed time
                itemTimestamp = AppController.getStartTimeOfDay(m.getTimestamp());
                lastHeaderDate = TimeUnit.DAYS.toMillis(1);
                // Both dates are midnight-based. If today starts at T, yesterday is T minus
                // 86,400,000 ms, which the header branches below compare against.
                today = AppController.getStartTimeOfDay(AppController.getInstance().getCurrentTimeMillis()); // Today
                lastHeaderDate = today - TimeUnit.DAYS.toMillis(1); // Yesterday

                // A header is set when the message starts a new day relative to the previous row;
                // the first row always gets one. The text is Today, Yesterday, or a short date in
                // the default locale.
                if(idx > 0)
                {
                    if(itemTimestamp != AppController.getStartTimeOfDay(convList.get(idx-1).getTimestamp())) // Checks if the date of the message and the previous message is different, setting a header
                    {
                        m.setHasHeader(true);
                        if(itemTimestamp == today) // Today
                        {
                            headerText = getActivity().getResources().getString(R.string.today).toUpperCase();
                            m.setHeaderText(headerText);
                            hasTodayHeader = true;
                        }
                        else if (itemTimestamp == lastHeaderDate) // Yesterday
                        {
                            headerText = getActivity().getResources().getString(R.string.yesterday).toUpperCase();
                            m.setHeaderText(headerText);
                        } else {
                            String date = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(itemTimestamp);
                            m.setHeaderText(date);
                        }
                    }
                }
                else
                {
                    m.setHasHeader(true);
                    if(itemTimestamp == today) // Today
                    {
                        headerText = getActivity().getResources().getString(R.string.today).toUpperCase();
                        m.setHeaderText(headerText);
                        hasTodayHeader = true;
                    }
                    else if (itemTimestamp == lastHeaderDate) // Yesterday
                    {
                        headerText = getActivity().getResources().getString(R.string.yesterday).toUpperCase();
                        m.setHeaderText(headerText);
                    } else {
                        String date = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(itemTimestamp);
                        m.setHeaderText(date);
                    }
                }

                // If the next row is on the same day and carries the header, the header moves up
                // to this message, which is now the first of that day.
                if(convList.size() > (idx+1))
                {
                    ChatMessage nextItem = convList.get(idx+1);
                    if(nextItem.hasHeader() && (itemTimestamp == AppController.getStartTimeOfDay(nextItem.getTimestamp())))
                    {
                        nextItem.setHasHeader(false);

                        m.setHasHeader(true);
                        headerText = nextItem.getHeaderText();
                        m.setHeaderText(headerText);
                    }
                }

            }
            else {

                // Live path: the first live message gets a Today header unless one already exists.
                // The flag is shared with the history path, so only one Today header is added.
                if(!hasTodayHeader)
                {
                    m.setHasHeader(true);
                    headerText = getActivity().getResources().getString(R.string.today).toUpperCase();
                    m.setHeaderText(headerText);
                    hasTodayHeader = true;
                }

                // The appended message is given its sourceId as a provisional seq until
                // onSendMessageReceived supplies the server seq. It is appended without the
                // duplicate check that history messages get.
                m.setSeq(m.getSourceId());

                if (!colorName.containsKey(m.getSender())) {
                    colorName.put(m.getSender(), getNextColor());
                }
                convList.add(m);
                adp.notifyDataSetChanged();
            }
        }
	}

    @Override
    public void removeMessages(List<Long> seqs){

        // Seqs not found in the list are skipped. The adapter is refreshed once after the whole
        // batch.
        for (Long seq : seqs) {

            ChatMessage m = searchBySeq(seq);
            if(m != null){
                if(convList.contains(m)){
                    convList.remove(m);
                }
            }
        }

        adp.notifyDataSetChanged();
    }

    /**
     * Changes the base rows for channels: other users' names become colored and clickable, and
     * both text views are made non-focusable.
     */
    private class ChatAdapter extends BaseChatAdapter
    {

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rt = super.getView(position, convertView, parent);
            ChatMessage.ChatViewHolder holder = (ChatMessage.ChatViewHolder)rt.getTag();
            boolean isAcsNick = false;
            final ChatMessage m = getItem(position);

            // A notice whose sender matches the configured ACS nick, ignoring case, is shown
            // without a sender name.
            if(m.isNotice()){
                isAcsNick = m.getSender().equalsIgnoreCase(
                        mAppController.getAppSettings().getAcsNick());
            }

            if(!m.isMyMessage()) {
                int color = Color.BLACK;
                if (colorName.containsKey(m.getSender())){
                    color = colorName.get(m.getSender());
                }

                // For a text message the name label is hidden and the name is prefixed to the
                // text. The span covers the name plus the colon, so "ana: hi" gets a span over
                // "ana:" (0 to 4); tapping it opens the profile.
                if (m.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_NONE.ordinal()) {
                    holder.txtName.setVisibility(View.GONE);

                    if(!isAcsNick){

                        String msg = m.getSender() + ": " + holder.txtMessage.getText();
                        Spannable spannable = new SpannableString(msg);

                        final int finalColor = color;
                        ClickableSpan contactNameSnippet = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                showProfile(m.getSender());
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(false);
                                ds.setColor(finalColor);
                            }
                        };

                        spannable.setSpan(contactNameSnippet,
                                0, m.getSender().length() + 1,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        holder.txtMessage.setText(spannable);
                        holder.txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
                        // A transparent highlight stops a tap on the span from painting a
                        // background.
                        holder.txtMessage.setHighlightColor(Color.TRANSPARENT);

                        ChatAttachment.clickify(holder.txtMessage, ChannelChatFragment.this);
                    }
                }
                else{

                    // Media messages show the name in a separate colored label that opens the
                    // profile, except for ACS notices.
                    if(isAcsNick){
                        holder.txtName.setVisibility(View.GONE);
                    }
                    else {
                        holder.txtName.setVisibility(View.VISIBLE);
                        holder.txtName.setText(m.getSender());
                        holder.txtName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showProfile(m.getSender());
                            }
                        });
                        holder.txtName.setTextColor(color);
                    }

                }
            }

            // Applied to every row, own messages included, so recycled views never keep padding or
            // focusability from an earlier bind.
            holder.rootView.setPadding(0, 0, 0, 0);

            if(holder.txtMessage!=null){
                holder.txtMessage.setFocusable(false);
            }

            if(holder.txtName!=null){
                holder.txtName.setFocusable(false);
            }

            return rt;
        }
    }
}
