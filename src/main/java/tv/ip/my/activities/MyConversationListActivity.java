/*
 * Hosts the conversation list fragment with a search bar that can replace the toolbar. Typing in
 * the bar filters the fragment. The bar is opened, closed or cleared by its own buttons and by
 * local broadcasts on "SEARCH_BAR_ACTIONS" whose "EXTRA_ACTION" picks the action. The receiver is
 * registered in onCreate and unregistered in onDestroy. The callback listener forwards chat
 * notifications and message status changes to the fragment. Each onResume resets the search bar,
 * and the screen finishes when the controller has an open, non-minimized channel.
 */
package tv.ip.my.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.listeners.BaseActivity;
import app.call.audio.EmptyCallbackListener;
import app.chat.ui.ConversationListFragment;
import app.util.ChatNotification;
import app.util.ChatNotification.NotificationStatus;
import app.util.ChatNotification.NotificationType;

import tv.ip.mano.R;

public class MyConversationListActivity extends BaseActivity {
    /**
     * Default for a missing "EXTRA_ACTION"; 0 matches none of the receiver's branches, so such
     * broadcasts do nothing.
     */
    public static final int NO_FLAG = 0;

    public ViewGroup searchBar;
    public EditText searchInput;
    public ConversationListFragment conversationFragment;
    public Toolbar toolbar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d("MyConversationList", "onCreate");

        keepAliveOnDestroy = true;
        super.onCreate(savedInstanceState);

        setContentView(tv.ip.mano.R.layout.activity_conversation_list);

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
        // arrive; the matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver,
                new IntentFilter("SEARCH_BAR_ACTIONS"));


        FragmentManager fragmentManager2 = getSupportFragmentManager();
        Fragment existingFragment = fragmentManager2.findFragmentById(R.id.fragment_container);
        // Reuses a restored list fragment; if the container holds anything else, a new list
        // fragment is added to it as well.
        if (existingFragment instanceof ConversationListFragment) {
            conversationFragment = (ConversationListFragment) existingFragment;
        } else {
            conversationFragment = new ConversationListFragment();

            FragmentTransaction transaction2 = fragmentManager2.beginTransaction();
            transaction2.add(R.id.fragment_container, conversationFragment);
            transaction2.commit();
        }

        searchBar = (ViewGroup) findViewById(R.id.search_bar);
        searchInput = (EditText)findViewById(R.id.search_input);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change refilters with the whole current text, not just the edited part.
                conversationFragment.filterConversations(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        toolbar = this.findViewById(tv.ip.mano.R.id.app_bar);
        if (toolbar != null) {

            // The title is a fixed literal rather than a string resource.
            toolbar.setTitle("Conversas");
            toolbar.setNavigationIcon(R.drawable.ic_close_main_24dp);


            setSupportActionBar(toolbar);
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
                    closeSearchBar();
                }
            });
        }

        ImageButton btnClear = (ImageButton)findViewById(R.id.btn_clear_search);
        if (btnClear != null) {
            btnClear.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSearchText();
                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Closing also clears the text and resets the filter, so returning to the screen always
        // shows the full list.
        closeSearchBar();
        Log.d("CALLLOG", "MyUserListActivity: onResume");

        // An open channel that is not minimized makes this screen finish as soon as it resumes.
        if (controller.channelName != null && !controller.channelMinimized) {
            Log.d("CALLLOG", "MyUserListActivity: onResume: mAppController.getChannel() != null");
            finish();
        }
    }


    /**
     * Skips when no fragment is attached; otherwise just calls the fragment's hide().
     */
    public final void showRecordingIndicator() {
        if (conversationFragment != null) {
            conversationFragment.hide();
        }
    }

    public final void showTypingIndicator() {
        if (conversationFragment != null) {
            conversationFragment.hide();
        }
    }

    @Override
    public EmptyCallbackListener createCallbackListener() {
        return new EmptyCallbackListener(this) {

            @Override
            public void onNameChanged(String user) {
                reloadAfterAction();
            }

            @Override
            public void onFolderChanged(String folder) {
                reloadAfterSignal();
            }

            @Override
            public void onItemSaved(ChatNotification notification) {
                // Only chat notifications with a null channel reach the fragment; channel messages
                // are ignored here.
                if (notification.notificationType == NotificationType.NOTIFICATION_CHAT) {
                    if (notification.channel == null) {
                        if (conversationFragment != null) {
                            conversationFragment.onMessageReceived(notification);
                        }
                    }
                } else if (notification.notificationType == NotificationType.NOTIFICATION_CTCP) {
                    // Acknowledgement markers are checked first, so a message containing both an
                    // ack marker and "TYPING" or "RECORDING" is ignored.
                    if (notification.message.contains("PRIVMSGACK") || notification.message.contains("PRIVMSGREADACK") || notification.message.contains("PRIVMSGREADRANGEACK")) {
                        // acknowledgements need no handling here
                    } else if (notification.message.contains("TYPING")) {
                        showTypingIndicator();
                    } else if (notification.message.contains("RECORDING")) {
                        showRecordingIndicator();
                    }
                }
            }

            @Override
            public void onCallStatus(long callId, NotificationStatus status, boolean isAudioMessage) {
                // The enum's ordinal is passed as an int, so reordering NotificationStatus changes
                // the values the fragment receives.
                int messageStatus = status.ordinal();
                if (conversationFragment != null) {
                    conversationFragment.onMessageStatusChanged(callId, messageStatus, isAudioMessage);
                }
            }

            @Override
            public void onProfileLoaded(ChatNotification notification) {
                handleMasRequestCompleted(notification);
            }

            @Override
            public void onNetworkLost() {
                onMasAuthMissing();
            }

            @Override
            public void onWaitStart() {
                showDeprecatedDialog();
            }

            @Override
            public void onSettingsChanged(boolean silent, boolean reload, String filterText) {
                showPlayerFragment(silent, reload, filterText, true);
            }

        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with RESULT_OK is handled; a non-empty "nick" opens a private
        // conversation with that user.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String nick = data.getStringExtra("nick");
            String name = data.getStringExtra("name");

            if (nick != null && !nick.isEmpty()) {
                Intent intent = new Intent(this, MyPrivateMessageActivity.class);
                intent.putExtra("EXTRA_TARGET_USER", nick);
                this.startActivity(intent);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must pair with the registration in onCreate, or the receiver would keep this destroyed
        // activity reachable.
        LocalBroadcastManager.getInstance(MyConversationListActivity.this).unregisterReceiver(this.actionReceiver);
    }

    public final void clearSearchText() {
        // Setting the text to empty fires onTextChanged, which refilters; the explicit call below
        // resets the filter even when the text was already empty.
        if (searchInput.getText().length() > 0) {
            searchInput.setText("");
        }
        conversationFragment.filterConversations("");
    }

    /**
     * Created as a field initializer, so it already exists when onCreate registers it.
     */
    public BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 1 opens the search bar, 2 closes it, 3 clears its text
            int action = intent.getIntExtra("EXTRA_ACTION", NO_FLAG);

            if (action == 2) {
                closeSearchBar();
            } else if (action == 1) {
                // Opening swaps the toolbar for the bar, focuses the input and asks for the
                // keyboard with SHOW_IMPLICIT.
                toolbar.setVisibility(View.GONE);
                searchBar.setVisibility(View.VISIBLE);
                searchInput.requestFocus();

                InputMethodManager imgr = (InputMethodManager) MyConversationListActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);

            } else if (action == 3) {
                clearSearchText();
            }
        }
    };

    /**
     * Reverses the open step: it hides the bar, restores the toolbar, clears the filter and hides
     * the keyboard using the input's window token.
     */
    public final void closeSearchBar() {
        this.searchBar.setVisibility(View.GONE);
        this.toolbar.setVisibility(View.VISIBLE);
        clearSearchText();

        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    /**
     * Skips when no fragment is attached; otherwise just calls the fragment's hide().
     */
    public final void reloadAfterSignal() {
        if (conversationFragment != null) {
            conversationFragment.hide();
        }
    }
    public final void reloadAfterAction() {
        if (conversationFragment != null) {
            conversationFragment.hide();
        }
    }

}
