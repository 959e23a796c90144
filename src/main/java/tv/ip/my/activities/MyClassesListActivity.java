/*
 * Shows the class list fragment under a toolbar whose close icon finishes the screen. The fragment
 * is looked up in the container first so a recreated activity reuses the one the FragmentManager
 * restored. When the controller's room cache holds exactly one room, the screen opens that room's
 * chat directly and finishes. onResume only logs, and the callback listener is an empty subclass
 * with no overrides.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.listeners.BaseActivity;
import app.call.audio.EmptyCallbackListener;
import app.chat.ui.ClassesListFragment;
import app.model.Contact;

import tv.ip.mano.R;

public class MyClassesListActivity extends BaseActivity {
	public static final int UNUSED_ID = 0;

	public ClassesListFragment channelFragment;
    public Toolbar toolbar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d("MyClassesListActivity", "onCreate");

        // Set before super.onCreate runs, so the base class has the value during its own setup.
        keepAliveOnDestroy = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_list);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// A fragment restored after recreation is reused; adding a new one every time would stack
		// duplicates in the container.
		channelFragment = (ClassesListFragment) fragmentManager.findFragmentById(R.id.fragment_container);
		if (channelFragment == null) {
			channelFragment = ClassesListFragment.newInstance(2);
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.fragment_container, channelFragment);
			transaction.commit();
		}

        toolbar = this.findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle("");
            toolbar.setNavigationIcon(R.drawable.ic_close_main_24dp);
            setSupportActionBar(toolbar);

            // The navigation icon closes this screen instead of navigating up.
            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ImageButton btnClose = (ImageButton) findViewById(R.id.btn_close_search);
        if (btnClose != null) {
            btnClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        ImageButton btnClear = (ImageButton)findViewById(R.id.btn_clear_search);
        if (btnClear != null) {
            btnClear.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        // With a single class available, open its chat room directly
        if (controller.roomDataCache.getRooms().size() == 1) {
            // The room's name travels as "EXTRA_CHANNEL"; finishing afterwards keeps Back from
            // returning to a list with one entry.
            Contact contact = controller.roomDataCache.getRooms().get(0);

            Intent intent = new Intent(MyClassesListActivity.this, ChatRoomActivity.class);
            intent.putExtra("EXTRA_CHANNEL", contact.name);
            startActivity(intent);

            finish();
        }

    }



    @Override
    public void onResume() {
        super.onResume();

        // Only logs when a channel is open and not minimized; nothing else changes.
        if (controller.channelName != null && !controller.channelMinimized) {
            Log.d("MyClassesListActivity", "onResume: mAppController.getChannel() != null");
        }

    }

    @Override
    public EmptyCallbackListener createCallbackListener() {
        // Anonymous subclass with no overrides, so every callback keeps EmptyCallbackListener's
        // behavior.
        return new EmptyCallbackListener(this) {
        };
    }
}
