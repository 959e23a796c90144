/*
 * Base class for chat row attachments. Each subclass inflates or reuses its own row view in
 * createView2 and fills the shared holder. It can then call bindCommon, which applies the optional
 * date header, the formatted time and the delivery indicators for sent messages, and finishes in
 * updateSelection. updateSelection reads the listener's selection and mode state to tint, show or
 * hide the selection overlay and attach click or long-click handlers. The holder field is shared
 * state that must be set before bindCommon or updateSelection runs, because both dereference it.
 * The static link helpers rewrite a TextView's text so that matched URLs, hashtags or mentions
 * become clickable spans that report taps to ActivityCallbacks.
 */
package app.chat.attachment;

import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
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

import app.model.ActivityCallbacks;
import app.model.ChatMessage;
import app.model.Payload;
import app.call.audio.AppController;
import tv.ip.mano.R;
import tv.ip.my.activities.PermissionActivity;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;

public abstract class BaseChatAttachment implements Payload {
    public ActivityCallbacks listener;
    public ChatMessage message;

    public Context context;


    /**
     * Views of the row being bound. Subclasses replace it on every createView2 call, either with a
     * new holder or with the one stored in the reused view's tag, so it refers to the most
     * recently bound row.
     */
    public ChatMessage.ChatItemHolder holder;


    public BaseChatAttachment(Context context, ActivityCallbacks listener, ChatMessage message){
        this.context = context;
        this.message = message;
        this.listener = listener;
    }


    /**
     * Implementations reuse convertView when its tag already holds a holder, otherwise they
     * inflate a fresh layout and store the holder in the tag.
     */
    public abstract View createView2(final int position, View convertView, ViewGroup parent);

    /**
     * Call only after holder is populated. The result is updateSelection's, which is the same
     * convertView passed in.
     */
    public View bindCommon(final int position,  View convertView, ViewGroup parent) {

        // date header
        if(holder.textTitle!=null)
            holder.textTitle.setVisibility(View.GONE);

        // auxFlag turns the header on, with extraText as its text. It is hidden first, so a
        // recycled row never keeps a header from an earlier message.
        if(message.auxFlag) {
            holder.textTitle.setVisibility(View.VISIBLE);
            holder.textTitle.setText(message.extraText);
        }

        // message time
        try {
            String tmFormat;
            // With the device in 24-hour mode, 14:05 shows as "14:05". In 12-hour mode the "hh:mm
            // a" pattern gives "02:05 PM". API levels up to and including Jelly Bean MR1 use the
            // "kk:mm" pattern instead.
            if (DateFormat.is24HourFormat(context)) {
                tmFormat = "HH:mm";
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    tmFormat = "kk:mm";
                }
            } else {
                tmFormat = "hh:mm a";
            }

            if(holder.textStatus != null) {

                holder.textStatus.setText(DateFormat.format(tmFormat, message.getAdjustedTimestamp()));
            }

        } catch (Exception e) {
        }

        // Every indicator is hidden first so a reused row drops the previous message's icons, then
        // at most one is shown for the current status. A status outside 0 to 5 leaves every
        // indicator hidden.
        if (message.isSent()) {

            if(holder.imagePreview!=null)
                holder.imagePreview.setVisibility(View.GONE);
            if(holder.textDate!=null)
                holder.textDate.setVisibility(View.GONE);
            if(holder.imageAvatar!=null)
                holder.imageAvatar.setVisibility(View.GONE);
            if(holder.imageThumb!=null)
                holder.imageThumb.setVisibility(View.GONE);
            if(holder.imageStatus!=null)
                holder.imageStatus.setVisibility(View.GONE);
            if(holder.imageIcon!=null)
                holder.imageIcon.setVisibility(View.GONE);

            // status 0 and 2: sending, 3: server received, 4: client received, 5: read, 1: failed
            if (message.status == 0
                || message.status == 2) {
                if(holder.imageAvatar!=null)
                    holder.imageAvatar.setVisibility(View.VISIBLE);
                if(holder.textDate!=null) {
                    holder.textDate.setVisibility(View.VISIBLE);
                    holder.textDate.setText(R.string.sending);
                }
            } else if (message.status == 3) {
                if(holder.imageThumb!=null)
                    holder.imageThumb.setVisibility(View.VISIBLE);
            } else if (message.status == 4) {
                if(holder.imageStatus!=null)
                    holder.imageStatus.setVisibility(View.VISIBLE);
            } else if (message.status == 5) {
                if(holder.imageIcon!=null)
                    holder.imageIcon.setVisibility(View.VISIBLE);
            } else if (message.status == 1) {
                if(holder.textDate!=null) {
                    holder.textDate.setVisibility(View.VISIBLE);
                    holder.textDate.setText(R.string.failed_to_send);
                }
                if(holder.imagePreview!=null) {
                    holder.imagePreview.setVisibility(View.VISIBLE);
                    // Retry on tap: resends the message, marks it as sending (2) and asks the
                    // listener to refresh, so the row is redrawn with the sending indicator
                    // instead of the failure one.
                    holder.imagePreview.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            AppController.instance.sendMessage(message, false);
                            message.status = 2;

                            listener.refreshMessages();
                        }
                    });
                }
            }

            if(holder.textSubtitle!=null)
                holder.textSubtitle.setVisibility(View.VISIBLE);
        }

        return updateSelection(position, convertView);

    }


    /**
     * handleRequest(message) decides whether the row is tinted as selected, and isActive() decides
     * whether the overlay is shown. Returns convertView unchanged. Nothing happens when the layout
     * has no selection view.
     */
    public View updateSelection(final int position,  View convertView) {

        if(holder.viewContainer!=null) {
            if (listener.handleRequest(message)) {
                holder.viewContainer.setBackgroundColor(AppController.getColor(context, R.color.chat_item_selected_bg));
            } else {
                holder.viewContainer.setBackgroundColor(AppController.getColor(context, R.color.transparent));
            }


            // While the listener is active, the overlay covers the row and every tap toggles the
            // row at this position through ToggleClickListener.
            if (listener.isActive()) {

                holder.viewContainer.setVisibility(View.VISIBLE);
                holder.viewContainer.setOnClickListener(new ToggleClickListener(this, position));

                FrameLayout.LayoutParams layoutParams;

                // For a row with a date header, the overlay is pushed down by 30 dp so the header
                // stays uncovered. At a density of 2.0 that is a 60 px top margin. Otherwise the
                // margin is zero.
                if(message.auxFlag) {
                    layoutParams =
                            new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT);
                    int left = 0;
                    int top = (int) (30 * context.getResources().getDisplayMetrics().density);
                    layoutParams.setMargins(left, top, 0, 0);
                } else {
                    layoutParams =
                            new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT);
                    int left = 0;
                    int top = 0;
                    layoutParams.setMargins(left, top, 0, 0);
                }

                holder.viewContainer.setLayoutParams(layoutParams);


            } else {
                // Outside that mode the overlay is removed, and long presses on the content and on
                // textTime start the item's long-click handling for this position.
                holder.viewContainer.setVisibility(View.GONE);
                holder.viewContent.setOnLongClickListener(new ItemLongClickListener(this, position));

                if(holder.textTime!=null) {
                    holder.textTime.setOnLongClickListener(new ItemLongClickHandler(this, position));
                }
            }
        }


        return convertView;
    }


    /**
     * The listener parameter here is the PermissionListener, not the field. Every setter must run
     * before check(), which starts the request with PermissionActivity as host and all button and
     * denial texts taken from string resources.
     */
    public void requestPermissions(PermissionListener listener, String... permissions) {
        new Permission(context)
                .setPermissionListener(listener)
                .setPermissions(permissions)
                .setGotoSettingButton(true)
                .setDeniedMessage(context.getResources().getString(R.string.permission_denied))
                .setRationaleConfirmText(context.getResources().getString(R.string.permission_confirm_button_text))
                .setDeniedCloseButtonText(context.getResources().getString(R.string.permission_close_button_text))
                .setSettingMsgButton(context.getResources().getString(R.string.permission_setting_button_text))
                .setActivityClass(PermissionActivity.class)
                .check();
    }


    /**
     * A cheap case-insensitive precheck returns early, leaving the text untouched, when it
     * contains neither "www" nor "http".
     */
    public static void linkUrls(TextView text, final ActivityCallbacks callbacks) {
        String msg = text.getText().toString().toLowerCase();

        if(!msg.contains("www") && !msg.contains("http")) {
            return;
        }

        SpannableString spannableString = new SpannableString(text.getText());

        try {

            Pattern pattern = Pattern.compile("(?:https?:\\/\\/|www\\.)[^\\/$.?#\\r\\n\\s][^\\r\\n\\s]*[.][^\\r\\n\\s]+", Pattern.CASE_INSENSITIVE);


            // The empty scheme prefix leaves each span's URL as the matched text as written.
            Linkify.addLinks(spannableString, pattern, "");
        } catch (PatternSyntaxException e) {
            e.printStackTrace();

            // If the pattern fails to compile, Linkify's built-in web URL matcher is used instead.
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);

        }

        // Makes links clickable.
        final URLSpan[] urls = spannableString.getSpans(0,spannableString.length(), URLSpan.class);
        // Each URLSpan is swapped for a ClickableSpan over the same range, so a tap goes to
        // callbacks.showMessage with the URL rather than to the default link handler. Ranges with
        // no length are skipped. The text and LinkMovementMethod are set only when at least one
        // span exists, and the movement method is what lets the spans receive taps.
        if(urls.length> 0){
            for(final URLSpan span : urls){
                int start = spannableString.getSpanStart(span);
                int end = spannableString.getSpanEnd(span);
                spannableString.removeSpan(span);
                if (start >= 0 && end > start) {
                    spannableString.setSpan(new ClickableSpan() {

                        @Override
                        public void onClick(View widget) {

                            callbacks.showMessage(span.getURL());
                        }

                    }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }


            text.setText(spannableString);
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }


    /**
     * Returns early if the text has no "#".
     */
    public static void linkHashtags(TextView text, final ActivityCallbacks callbacks) {

        if(!text.getText().toString().contains("#")){
            return;
        }
        SpannableString spannableString = new SpannableString(text.getText());

        try {
            // A tag starts with "#", then a letter or underscore, then word characters or hyphens.
            // "#foo-bar" is linked, "#2024" is not. A tap passes the tag, including its "#", to
            // showToast.
            Pattern pattern = Pattern.compile("#[a-zA-Z_][\\w-]*", Pattern.CASE_INSENSITIVE);
            Linkify.addLinks(spannableString, pattern, "");
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        }

        // Makes links clickable.
        final URLSpan[] urls = spannableString.getSpans(0,spannableString.length(), URLSpan.class);
        if(urls.length> 0){
            for(final URLSpan span : urls){
                int start = spannableString.getSpanStart(span);
                int end = spannableString.getSpanEnd(span);
                spannableString.removeSpan(span);
                if (start >= 0 && end > start) {
                    spannableString.setSpan(new ClickableSpan() {

                        @Override
                        public void onClick(View widget) {

                            callbacks.showToast(span.getURL());
                        }

                    }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }


            text.setText(spannableString);
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }


    public static void linkMentions(TextView text, final ActivityCallbacks callbacks) {


        // When the editing-profile setting is disabled, mentions are never linked.
        if(AppController.instance.settings.isEditProfileDisabled()){
            return;
        }

        if(!text.getText().toString().contains("@")){
            return;
        }

        SpannableString spannableString = new SpannableString(text.getText());



        try {
            // A mention is "@" followed by letters, digits, underscores or hyphens.
            Pattern pattern = Pattern.compile("@[A-Za-z0-9_\\-]+", Pattern.CASE_INSENSITIVE);

            Linkify.addLinks(spannableString, pattern, "");
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        }

        // Makes links clickable.
        final URLSpan[] urls = spannableString.getSpans(0,spannableString.length(), URLSpan.class);
        if(urls.length> 0){
            for(final URLSpan span : urls){
                int start = spannableString.getSpanStart(span);
                int end = spannableString.getSpanEnd(span);
                spannableString.removeSpan(span);



                //a mention glued to other text (other than the allowed
                //brackets and colon) is discarded.
                if(start > 0 && spannableString.charAt(start - 1) != ' ' && spannableString.charAt(start - 1) != '[') {
                    continue;
                }
                if(end < spannableString.length() && spannableString.charAt(end) != ' ' &&
                        spannableString.charAt(end) != ']' && spannableString.charAt(end) != ':') {
                    continue;
                }

                if (start >= 0 && end > start) {
                    spannableString.setSpan(new ClickableSpan() {

                        @Override
                        public void onClick(View widget) {

                            // The tap hands showAlert the name with every "@" removed, so "@ana"
                            // becomes "ana".
                            String query = span.getURL().replaceAll("@","");
                            callbacks.showAlert(query);
                        }

                    }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            text.setText(spannableString);
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

}
