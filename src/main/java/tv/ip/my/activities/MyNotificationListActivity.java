/*
 * Hosts the notification list fragment under a toolbar and lets the options menu choose which kind
 * of invite it shows. onCreate reuses a fragment already in R.id.chat_fragment or adds a new one,
 * and lets the window show over the lock screen. It also marks pending invites as read in the
 * local database. The menu filters then call setFilter on that fragment and show the chosen title
 * in the filter box.
 */
package tv.ip.my.activities;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.chat.ui.NotificationListFragment;
import app.storage.ChatDatabase;
import app.ui.listeners.BaseActivity;

import tv.ip.mano.R;

public class MyNotificationListActivity extends BaseActivity {

    public NotificationListFragment listFragment;
    public View filterBox;
    public TextView filterText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.notifications);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_main_24dp);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment restored after recreation is found by its id, so a second copy is not added
        // on top.
        listFragment = (NotificationListFragment) fragmentManager.findFragmentById(R.id.chat_fragment);
        if (listFragment == null) {
            listFragment = new NotificationListFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.chat_fragment, listFragment);
            fragmentTransaction.commit();
        }

        filterBox = findViewById(R.id.filter_box);
        filterText = (TextView) findViewById(R.id.txt_filter);

        // These flags let the window appear over the lock screen, turn the screen on and dismiss
        // the keyguard.
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        getWindow().addFlags(flags);

        // Mark pending invites (status 1) as read (status 2)
        synchronized (ChatDatabase.instance) {
            // Locking ChatDatabase.instance serializes this update with any other code that
            // synchronizes on the same object. Every my_invite row with status 1 becomes status 2.
            SQLiteDatabase db = ChatDatabase.instance.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("status", 2);
            String[] selectionArgs = {String.format("%d", 1)};
            db.update("my_invite", values, "status=?", selectionArgs);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Leaves this screen while a channel is open and not minimized.
        if (controller.channelName != null && !controller.channelMinimized) {
            finish();
            return;
        }
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notification, menu);
        // When the settings mark a TV tuner, the filter entry is hidden, so no filter can be
        // chosen from the menu.
        if (controller.settings.isTvTuner)
            menu.findItem(R.id.menu_filter).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each filter id sets the fragment's filter and shows the item's title in the filter box,
        // which stays visible afterwards. Any other id goes straight to the superclass.
        if (listFragment != null) {
            if (id == R.id.menu_filter_all) {
                listFragment.setFilter(NotificationListFragment.InviteFilter.ALL);
                filterText.setText(item.getTitle());
                filterBox.setVisibility(View.VISIBLE);
            } else if (id == R.id.menu_filter_call) {
                listFragment.setFilter(NotificationListFragment.InviteFilter.CALL);
                filterText.setText(item.getTitle());
                filterBox.setVisibility(View.VISIBLE);
            } else if (id == R.id.menu_filter_live) {
                listFragment.setFilter(NotificationListFragment.InviteFilter.LIVE);
                filterText.setText(item.getTitle());
                filterBox.setVisibility(View.VISIBLE);
            } else if (id == R.id.menu_filter_friend) {
                listFragment.setFilter(NotificationListFragment.InviteFilter.FRIEND);
                filterText.setText(item.getTitle());
                filterBox.setVisibility(View.VISIBLE);
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
