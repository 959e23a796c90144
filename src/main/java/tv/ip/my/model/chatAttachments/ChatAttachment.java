/*
 * Base for chat rows. Each subclass builds or recycles a row view and fills the shared holder
 * field. It then calls addCommonViewBehaviour, which sets the date header, time and delivery
 * status and passes on to addSelectionViewBehaviour for the selection highlight and clicks. The
 * holder must be set before either method runs, because both read it without a null check. The two
 * static helpers turn text in a TextView into tappable spans that send web links and hash-prefixed
 * channel names back to the chat fragment.
 */
package tv.ip.my.model.chatAttachments;

import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.IChatAttachment;
import tv.ip.my.model.IChatFragment;
import tv.ip.platform.NotificationParams;

public abstract class ChatAttachment implements IChatAttachment {
    protected Context context;
    protected ChatMessage chatMessage;
    protected IChatFragment chatFragment;

    /**
     * Views of the row being bound; subclasses set it in getView, either from a new inflation or
     * from the recycled view's tag.
     */
    protected ChatMessage.ChatViewHolder holder;

    public ChatAttachment(Context context, IChatFragment chatFragment, ChatMessage chatMessage) {
        this.context = context;
        this.chatMessage = chatMessage;
        this.chatFragment = chatFragment;
    }

    /**
     * Paints the row's selection overlay to match the fragment's selection state and wires its
     * clicks, then returns convertView unchanged. A row whose layout has no selection view is left
     * untouched.
     */
    public View addSelectionViewBehaviour(final int position, View convertView, ViewGroup parent) {

        if (this.holder.selectionView != null) {
            if (chatFragment.isMessageSelected(chatMessage)) {
                this.holder.selectionView.setBackgroundColor(AppController.getColor(context, R.color.chat_item_selected_bg));
            } else {
                this.holder.selectionView.setBackgroundColor(AppController.getColor(context, R.color.transparent));
            }

            // In selection mode the overlay is shown and takes taps; each tap toggles this row
            // through selectMessage with the captured position.
            if (chatFragment.isSelectionModeActive()) {

                this.holder.selectionView.setVisibility(View.VISIBLE);
                this.holder.selectionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (chatFragment.isMessageSelected(chatMessage)) {
                            chatFragment.selectMessage(position, false);
                        } else {
                            chatFragment.selectMessage(position, true);
                        }
                    }
                });

                // With a date header the overlay is pushed down 30dp, converted to pixels and
                // truncated: at density 1.5 the top margin is 45px. Without a header the margin is
                // set back to zero, because a recycled view keeps its earlier layout params.
                if (chatMessage.hasHeader()) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(0, (int) (30 * context.getResources().getDisplayMetrics().density), 0, 0);
                    this.holder.selectionView.setLayoutParams(params);
                } else {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(0, 0, 0, 0);
                    this.holder.selectionView.setLayoutParams(params);
                }

            } else {
                // Outside selection mode the overlay is hidden, and a long press on the row
                // selects it; returning false leaves the long click unconsumed.
                this.holder.selectionView.setVisibility(View.GONE);
                this.holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        chatFragment.selectMessage(position, true);
                        return false;
                    }
                });
            }
        }

        return convertView;

    }

    /**
     * Binds the parts that every row type shares and returns the result of
     * addSelectionViewBehaviour, which is convertView. Each optional view is null-checked because
     * the sent and received layouts fill different holder fields.
     */
    public View addCommonViewBehaviour(final int position, View convertView, ViewGroup parent) {

        // Hidden first so that a recycled view does not keep the header of the message it showed
        // before.
        if (this.holder.txtDateHeader != null)
            this.holder.txtDateHeader.setVisibility(View.GONE);

        if (chatMessage.hasHeader() && this.holder.txtDateHeader != null) {
            this.holder.txtDateHeader.setVisibility(View.VISIBLE);
            this.holder.txtDateHeader.setText(chatMessage.getHeaderText());
        }

        // Any exception while formatting is swallowed, so the time text keeps its previous value.
        try {

            // Defaults to 12-hour time, so a 14:05 timestamp shows as "02:05 PM"; with the device
            // set to 24-hour time it shows "14:05".
            String strDateFormat = "hh:mm a";

            if (android.text.format.DateFormat.is24HourFormat(context)) {
                strDateFormat = "HH:mm";
                // Platform API 17 and earlier get the "kk" hour pattern instead of "HH".
                if (Build.VERSION.SDK_INT <= 17) {
                    strDateFormat = "kk:mm";
                }
            }

            if (this.holder.txtTime != null) {
                this.holder.txtTime.setText(android.text.format.DateFormat.format(
                        strDateFormat,
                        chatMessage.getTimestampWithOffset()));
            }

        } catch (Exception err) {
        }

        // Delivery status applies only to the user's own messages. Every status view is hidden
        // first, so a recycled row shows at most one state.
        if (chatMessage.isMyMessage()) {

            if (this.holder.imgFailed != null)
                this.holder.imgFailed.setVisibility(View.GONE);
            if (this.holder.txtStatus != null)
                this.holder.txtStatus.setVisibility(View.GONE);
            if (this.holder.imgSending != null)
                this.holder.imgSending.setVisibility(View.GONE);
            if (this.holder.imgSrvReceived != null)
                this.holder.imgSrvReceived.setVisibility(View.GONE);
            if (this.holder.imgCliReceived != null)
                this.holder.imgCliReceived.setVisibility(View.GONE);
            if (this.holder.imgRead != null)
                this.holder.imgRead.setVisibility(View.GONE);

            // Status is stored as an int and compared with enum ordinals; "none" and "sending"
            // share the same pending display. Any status not listed leaves every indicator hidden.
            if (chatMessage.getStatus() == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_NONE.ordinal()
                    || chatMessage.getStatus() == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SENDING.ordinal()) {
                //Enviando..
                if (this.holder.imgSending != null) this.holder.imgSending.setVisibility(View.VISIBLE);
                if (this.holder.txtStatus != null) {
                    this.holder.txtStatus.setVisibility(View.VISIBLE);
                    this.holder.txtStatus.setText("enviando");
                }
            } else {
                //Se a mensagem já foi enviada.
                if (chatMessage.getStatus() == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SRVRCV.ordinal()) {
                    if (this.holder.imgSrvReceived != null)
                        this.holder.imgSrvReceived.setVisibility(View.VISIBLE);
                } else if (chatMessage.getStatus() == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_CLIRCV.ordinal()) {
                    if (this.holder.imgCliReceived != null)
                        this.holder.imgCliReceived.setVisibility(View.VISIBLE);
                } else if (chatMessage.getStatus() == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_READ.ordinal()) {
                    if (this.holder.imgRead != null) this.holder.imgRead.setVisibility(View.VISIBLE);
                } else if (chatMessage.getStatus() == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SNDERROR.ordinal()) {
                    if (this.holder.txtStatus != null) {
                        this.holder.txtStatus.setVisibility(View.VISIBLE);
                        this.holder.txtStatus.setText("falha ao enviar");
                    }

                    if (this.holder.imgFailed != null) {
                        this.holder.imgFailed.setVisibility(View.VISIBLE);
                        this.holder.imgFailed.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppController.getInstance().sendChatMessage(chatMessage);
                            }
                        });
                    }
                }
            }

            if (this.holder.txtName != null)
                this.holder.txtName.setVisibility(View.VISIBLE);

        }

        return addSelectionViewBehaviour(position, convertView, parent);

    }

    public static void clickify(TextView view, final IChatFragment fragment) {
        SpannableString spannableString = new SpannableString(view.getText());
        // Linkify with an empty scheme prefix leaves each span's URL equal to the matched text. If
        // the pattern fails to compile, the platform's built-in web URL matcher is used instead.
        try {
            Linkify.addLinks(spannableString, Pattern.compile("(?:https?:\\/\\/|www\\.)[^\\/$.?#\\r\\n\\s][^\\r\\n\\s]*[.][^\\r\\n\\s]+", Pattern.CASE_INSENSITIVE), "");
        } catch (PatternSyntaxException ignore) {
            ignore.printStackTrace();
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);
        }

        URLSpan[] spans = spannableString.getSpans(0, spannableString.length(), URLSpan.class);
        if (spans.length > 0) {
            // Each URLSpan is removed and a ClickableSpan is put over the same range; the span is
            // captured so its URL is read at tap time.
            for (final URLSpan span : spans) {
                int start = spannableString.getSpanStart(span);
                int end = spannableString.getSpanEnd(span);
                spannableString.removeSpan(span);
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        fragment.openWebView(span.getURL());
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The text and movement method change only when at least one link was found;
            // LinkMovementMethod is what lets the spans receive taps.
            view.setText(spannableString);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Does the same span swap as clickify, but for channel tags: a '#', then a letter or
     * underscore, then word characters or hyphens. So "#news-1" matches while "#1news" does not.
     * The span URL is the matched text with its hash, and openChannel receives that. If the
     * pattern fails to compile, the text gets no links.
     */
    public static void channelClickify(TextView view, final IChatFragment fragment) {
        SpannableString spannableString = new SpannableString(view.getText());
        try {
            Linkify.addLinks(spannableString, Pattern.compile("#[a-zA-Z_][\\w-]*", Pattern.CASE_INSENSITIVE), "");
        } catch (PatternSyntaxException ignore) {
            ignore.printStackTrace();
        }

        URLSpan[] spans = spannableString.getSpans(0, spannableString.length(), URLSpan.class);
        if (spans.length > 0) {
            for (final URLSpan span : spans) {
                int start = spannableString.getSpanStart(span);
                int end = spannableString.getSpanEnd(span);
                spannableString.removeSpan(span);
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        fragment.openChannel(span.getURL());
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            view.setText(spannableString);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public abstract View getView(final int position, View convertView, ViewGroup parent);
}
