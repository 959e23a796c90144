/*
 * Shows who has received and who has read one group message: the message is rendered at the top
 * and its delivery receipts from the local chat database are listed below. onCreate needs the
 * groupid and seq extras and a stored message, or it closes at once. onResume reloads the receipts
 * each time; loadStatuses flags the first receipt of each kind as a section header and sizes the
 * list so every row fits. The activity also serves as the audio player listener for the rendered
 * message, taking and releasing audio focus, and it clears playback on pause.
 */
package tv.ip.my.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.call.audio.AppController;
import app.call.audio.EmptyCallbackListener;
import app.chat.ui.ProfileFragment;
import app.model.ActivityCallbacks;
import app.model.ChatMessage;
import app.model.Contact;
import app.model.MessageReceipt;
import app.chat.attachment.BaseChatAttachment;
import app.storage.ChatDatabase;
import app.ui.listeners.BaseActivity;
import app.util.AudioPlayer;

import tv.ip.mano.R;

public class MyGroupMessageStatusActivity extends BaseActivity implements ActivityCallbacks, AudioPlayer.PlayerListener {

    public AudioPlayer audioPlayer;
    public Toolbar toolbar;
    public ListView listView;
    public StatusAdapter statusAdapter;

    /**
     * Taken from the groupid extra and bound as the group_id parameter of the receipt query.
     */
    public String groupId;
    /**
     * From the seq extra; used both to load the message and as the message_id filter.
     */
    public long messageSeq;

    public ChatMessage message;

    /**
     * Backing list of statusAdapter; loadStatuses clears and refills it in place, then notifies
     * the adapter.
     */
    public List<MessageReceipt> statuses = new ArrayList<>();

    public AudioManager audioManager;
    /**
     * Ignores focus changes; it is passed to every focus request and abandon so they refer to the
     * same listener.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener;

    public BaseChatAttachment messageItem;

    /**
     * Start of today by server time, set once in onCreate; each row's day is compared with it and
     * with the day before to show today or yesterday.
     */
    public long todayStartMillis;
    public long yesterdayStartMillis;

    public static final int DEFAULT_INDEX = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_group_message_status);

        Bundle extras = getIntent().getExtras();

        // Both keys must be present, since getLong would quietly give 0 for a missing seq.
        if (extras == null || !extras.containsKey("groupid") || !extras.containsKey("seq")) {
            finish();
            return;
        }

        groupId = extras.getString("groupid");
        messageSeq = extras.getLong("seq");
        message = ChatDatabase.instance.getMessage(messageSeq);

        if(message == null) {
            finish();
            return;
        }

        ViewGroup messageBox = (ViewGroup) findViewById(R.id.message_box);
        messageItem = message.createRenderer(this, this);

        if(messageBox != null) {
            // Renders the message at index 0 with no recycled view and no parent, then puts it in
            // the message box.
            View messageView = messageItem.createView2(DEFAULT_INDEX, null, null);
            messageBox.addView(messageView);
        }

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        if(toolbar != null) {
            toolbar.setTitle(R.string.message_status);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_main_24dp);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.listView);
        statusAdapter = new StatusAdapter(MyGroupMessageStatusActivity.this, statuses);

        listView.setAdapter(statusAdapter);
        listView.setFocusable(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a receipt opens that member's profile, but only when the receipt has a
                // nick.
                MessageReceipt status = statusAdapter.getItem(position);
                if(status != null && status.nick != null) showAlert(status.nick);
            }
        });

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {

            }
        };

        todayStartMillis = AppController.startOfDay(AppController.instance.getServerTime());
        // Exactly 24 hours earlier; for example a today start of 86,400,000 gives a yesterday
        // start of 0.
        yesterdayStartMillis = todayStartMillis - TimeUnit.DAYS.toMillis(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up receipts that changed while the screen was hidden.
        loadStatuses();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (audioPlayer != null) {
            // Resets extraIndex and stops the player; onCompleted then releases audio focus even
            // when no player exists.
            audioPlayer.item.extraIndex = 0;
            audioPlayer.stop();
        }

        onCompleted();
    }

    public final void loadStatuses() {
        statuses.clear();

        SQLiteOpenHelper database = ChatDatabase.instance;
        ArrayList<MessageReceipt> receipts;
        // Locks the shared helper so this read does not run alongside other code that synchronizes
        // on it.
        synchronized (database) {
            // group_id is a bound parameter while message_id is formatted into the text as a
            // number; rows come sorted by status descending, then by receive time ascending.
            String query = String.format("SELECT * FROM %s WHERE %s = ? AND %s = %d ORDER BY %s DESC, %s ASC",
                    "my_group_message_status", "group_id", "message_id", Long.valueOf(messageSeq), "status",
                    "ts_received");
            SQLiteDatabase readableDatabase = database.getReadableDatabase();
            receipts = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = readableDatabase.rawQuery(query, new String[]{groupId});
                if (cursor.moveToFirst()) {
                    do {
                        receipts.add(MessageReceipt.fromCursor(cursor));
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        statuses.addAll(receipts);

        boolean delivered = false;
        boolean read = false;

        // Only the first receipt with status 5 in query order gets the read-by title, and only the
        // first with any other status gets the received-to title; isDelivered here marks the rows
        // that show a header.
        for(MessageReceipt status : statuses) {
            if(status.status == 5) {
                if(!read) {
                    status.isDelivered = true;
                    status.extra = getString(R.string.read_by);
                    read = true;
                }
            } else {
                if(!delivered) {
                    status.isDelivered = true;
                    status.extra = getString(R.string.received_to);
                    delivered = true;
                }
            }

            // The receipt's groupId field is reused to hold the name to show: the contact's
            // display name, or the nick when there is no contact or no name.
            Contact user = ChatDatabase.instance.getUser(status.nick);

            if (user != null && user.getDisplayName() != null) {
                status.groupId = user.getDisplayName();
            } else {
                status.groupId = status.nick;
            }
        }

        // Starts from 60dp, adds each row's height and one divider between rows; for example
        // density 2, three 100px rows and 2px dividers give 120 + 300 + 4 = 424px. With no rows
        // the divider term is negative, giving 60dp less one divider.
        int height = (int) (60 * getResources().getDisplayMetrics().density);

        for(int i = 0; i < statusAdapter.getCount(); i++) {
            // Passing a null convertView inflates a fresh row, so every row is measured, not just
            // the visible ones.
            View item = statusAdapter.getView(i, null, listView);

            // A spec of 0 is UNSPECIFIED in both directions, so each row reports its natural
            // height.
            item.measure(0, 0);

            height += item.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int dividerHeight = listView.getDividerHeight();

        params.height = height + (dividerHeight * (statusAdapter.getCount() - 1));

        listView.setLayoutParams(params);
        listView.requestLayout();

        statusAdapter.notifyDataSetChanged();
    }

    @Override
    public void showAlert(String nick) {

        // Profiles open only when isNotTvTuner returns true; otherwise the tap does nothing.
        if(!controller.settings.isNotTvTuner()) return;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Added on top of R.id.root and put on the back stack, so back removes the profile and
        // shows this screen again.
        ft.add(R.id.root, ProfileFragment.newInstance(nick, true));
        ft.addToBackStack("profile_fragment");
        ft.commit();
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void showMessage(String url) {
        // Opens the URL in the in-app web view with chat and invite turned off.
        Intent intent = new Intent(MyGroupMessageStatusActivity.this, MyWebViewActivity.class);
        intent.putExtra("HREF", url);
        intent.putExtra("ENABLE_CHAT", false);
        intent.putExtra("ENABLE_INVITE", false);
        startActivity(intent);
    }

    @Override
    public void showToast(String msg) {
    }

    @Override
    public void refreshMessages() {

    }

    @Override
    public void openChat(String nick) {

    }

    /**
     * Holds a row's views in its tag so a reused row skips the findViewById calls.
     */
    public static class ViewHolder {
        public View headerView;
        public TextView subText;
        public TextView titleText;
        public TextView nameText;
        public TextView receivedAtText;
        public TextView readAtText;
        public SimpleDraweeView iconView;
    }

    public class StatusAdapter extends ArrayAdapter<MessageReceipt> {

        public StatusAdapter(Context context, List<MessageReceipt> statuses) {
            super(context, 0, statuses);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            MessageReceipt status = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.group_message_status_list_row, parent, false);

                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.listText);
                holder.subText = (TextView) convertView.findViewById(R.id.listSubText);
                holder.receivedAtText = (TextView) convertView.findViewById(R.id.txt_received_at);
                holder.readAtText = (TextView) convertView.findViewById(R.id.txt_read_at);
                holder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.listIcon);
                holder.headerView = convertView.findViewById(R.id.header);
                holder.titleText = (TextView) convertView.findViewById(R.id.title);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A header shows only on the rows flagged in loadStatuses, titled read-by or
            // received-to.
            if(status.isDelivered) {
                holder.headerView.setVisibility(View.VISIBLE);
                holder.titleText.setText(status.extra);
            } else {
                holder.headerView.setVisibility(View.GONE);
            }

            // When a name is known it goes on the main line with the nick below; otherwise the
            // nick is the only line.
            if (status.groupId != null) {
                holder.nameText.setText(status.groupId);
                holder.subText.setText(status.nick);
                holder.subText.setVisibility(View.VISIBLE);
            } else {
                holder.nameText.setText(status.nick);
                holder.subText.setVisibility(View.GONE);
            }

            holder.iconView.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarThumbUrl(status.nick)));

            DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

            // Date part is the short locale date, replaced by today or yesterday when the receive
            // day matches; a receipt from the previous server day shows yesterday and its time.
            long date1 = AppController.startOfDay(status.receivedAt);
            String datePart = format.format(date1);
            if(date1 == todayStartMillis) {
                datePart = getResources().getString(R.string.today);
            }
            if(date1 == yesterdayStartMillis) {
                datePart = getResources().getString(R.string.yesterday);
            }
            String timeFormat = null;

            // Uses a 24-hour pattern when the device is set to one (kk on API 17 and below, HH
            // later), else a 12-hour pattern with AM or PM; any error falls back to the 12-hour
            // pattern.
            try {
                if(android.text.format.DateFormat.is24HourFormat(getContext())) {
                    if(Build.VERSION.SDK_INT <= 17) {
                        timeFormat = "kk:mm";
                    } else {
                        timeFormat = "HH:mm";
                    }
                } else {
                    timeFormat = "hh:mm a";
                }
            } catch (Exception ex) {
                timeFormat = "hh:mm a";
            }

            try {
                // If formatting throws, the text view keeps whatever it showed before.
                holder.receivedAtText.setText(String.format(Locale.getDefault(), "%s %s, %s", getString(R.string.received), datePart, android.text.format.DateFormat.format(timeFormat, status.receivedAt)));
            } catch (Exception ex) {
            }

            // Only status 5 receipts show a read line, built the same way from readAt.
            if(status.status == 5) {
                long date2 = AppController.startOfDay(status.readAt);
                datePart = format.format(date2);
                if(date2 == todayStartMillis) {
                    datePart = getResources().getString(R.string.today);
                }
                if(date2 == yesterdayStartMillis) {
                    datePart = getResources().getString(R.string.yesterday);
                }
                try {
                    holder.readAtText.setText(String.format(Locale.getDefault(), "%s %s, %s", getString(R.string.read), datePart, android.text.format.DateFormat.format(timeFormat, status.readAt)));
                } catch (Exception ex) {
                }

                holder.readAtText.setVisibility(View.VISIBLE);
            } else {
                holder.readAtText.setVisibility(View.GONE);
            }


            return convertView;
        }
    }

    @Override
    public EmptyCallbackListener createCallbackListener() {
        // Retry reloads the receipts; a settings change opens the player fragment with the chosen
        // options.
        return new EmptyCallbackListener(this) {

            @Override
            public void onRetry() {
                loadStatuses();
            }

            @Override
            public void onSettingsChanged(boolean isAudioOnlyChecked, boolean isPersonalizedChecked ,String statement) {
                showPlayerFragment(isAudioOnlyChecked, isPersonalizedChecked, statement, true);
            }
        }
        ;
    }

    @Override
    public void onItemPlaying(ChatMessage item, ChatMessage.ChatItemHolder holder) {

        Log.d("LOGAUDIOPLAYER2", "pauseMediaPlayer");

        if (audioPlayer != null){
            audioPlayer.pause();
        }

        audioManager.abandonAudioFocus(audioFocusListener);
    }

    @Override
    public void onItemPaused(ChatMessage item, ChatMessage.ChatItemHolder holder) {
        Log.d("LOGAUDIOPLAYER2", "startMediaPlayer");

        // Request audio focus
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        if (audioPlayer != null) {
            audioPlayer.clear();
            audioPlayer = null;
        }

        controller.stopOtherPlayback();

        audioPlayer = new AudioPlayer(this, MyGroupMessageStatusActivity.this, 3, item, holder.seekBar, holder.buttonMore, holder.textDuration);

    }

    @Override
    public void onItemStateChanged(ChatMessage item, ChatMessage.ChatItemHolder holder) {

        Log.d("LOGAUDIOPLAYER2", "resumeMediaPlayer");

        controller.stopOtherPlayback();

        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        if (audioPlayer != null){
            audioPlayer.resume();
        }

    }

    @Override
    public boolean isActive() {

        return false;
    }

    @Override
    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    @Override
    public AudioPlayer.PlayerListener getAdapter() {
        return MyGroupMessageStatusActivity.this;
    }

    @Override
    public void setState(int state2, boolean canDownload) {

    }

    @Override
    public void onStopped() {

        audioPlayer = null;
    }

    @Override
    public void onCompleted() {

        Log.d("LOGAUDIOPLAYER2", "stopMediaPlayer");

        if (audioPlayer != null){

            audioPlayer.clear();
        }

        audioManager.abandonAudioFocus(audioFocusListener);
    }

    @Override
    public boolean handleRequest(ChatMessage msg) {

        return false;
    }
}
