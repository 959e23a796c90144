/*
 * Shows one list that merges mutual users from ChatDatabase with the phone's mobile contacts,
 * split into captioned sections, and lets the user search it, open chats or profiles, and invite
 * unregistered contacts by SMS. Once READ_CONTACTS is granted, ContactsLoadTask reads the contacts
 * provider on a background thread and converts the numbers to E.164. Its onPostExecute may then
 * send those numbers to the server through notificationController.getContacts, and
 * apiResponseCallback marks the registered ones verified. reloadFriends rebuilds list and its
 * unfiltered copy allList, sortAndRefresh orders them and marks section headers, and
 * FriendsAdapter filters allList and renders list. All fields are shared mutable state, used by
 * the task, the callbacks, the scroll listener and the adapter.
 */
package app.chat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.call.audio.ApiException;
import app.util.MessageActions;
import app.call.audio.AppConfig;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.model.User;
import app.storage.ChatDatabase;
import app.util.ChatNotification;

import tv.ip.mano.R;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.MySearchUserList;
import tv.ip.my.activities.PermissionActivity;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;

public class FriendsListFragment extends Fragment implements MyMainActivity.TabContent, PermissionListener {

    public Button btnContactsPermission;
    public View contactsPermView;
    /**
     * contacts holds the device contacts built by ContactsLoadTask. list is what the adapter
     * shows; reloadFriends and the filter results replace it as a whole. allList is the unfiltered
     * copy of list that the filter searches.
     */
    public List<User> contacts, list, allList;
    /**
     * These are per-search buckets filled by the adapter filter. friendsMatched takes any kind
     * other than 3, contactsMatched takes verified kind-3 contacts and otherContactsMatched takes
     * unverified ones. otherUsersMatched is only ever cleared, here in applyFilter and in
     * clearMatchedCache.
     */
    public ArrayList<User> friendsMatched, contactsMatched, otherContactsMatched, otherUsersMatched;
    public ListView listView;
    public FriendsAdapter adapter;
    public JsonResponseCallback apiResponseCallback;
    public ProgressBar bottomProgress;
    /**
     * Holds the last text passed to applyFilter. reloadFriends applies it again after rebuilding
     * the list, and getView highlights it in each row.
     */
    public String filterText;
    /**
     * True while a non-empty search is active. It stops onUserRelationsReceived from reloading and
     * enables the bottom-of-list tracking in onScroll.
     */
    public boolean filtering = false;
    /**
     * The range of on-screen positions, written by onScroll and read by onScrollStopped to choose
     * which rows to look up on the server.
     */
    public int firstVisibleItem = 0, lastVisibleItem = 0;
    public Handler h = new Handler();
    /**
     * Goes up each time a filtered list is scrolled to a new bottom while search text is present;
     * clearMatchedCache resets it to zero.
     */
    public int count = 0;
    /**
     * Stores the end position (first visible plus visible count) of the last bottom reached, so
     * reaching the same bottom again does nothing.
     */
    public int previousPage = 0;
    /**
     * Controls whether onResume may issue a contacts permission check. It is set false when
     * onCreate makes a request or permission is granted. It goes back to true after a denial, or
     * after a resume that shows the permission banner.
     */
    public boolean pendingPermissionAllowed;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Starts true, so onScroll ignores the bottom tracking until the first non-empty search sets
     * it false. No method in this class sets it true again.
     */
    public boolean allAdd = true;
    public int lastFirstVisibleItem;
    public Handler refreshHandler = new Handler();
    /**
     * Re-sorts the list, re-marks the section headers and refreshes the adapter. It does nothing
     * when the adapter is null, and it is run from refreshHandler by hide.
     */
    public Runnable adapterDataSetChangedRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppController.DEBUG) {
                Log.d("FriendsListFragment", "adapterDataSetChangedRunnable run");
            }
            if (FriendsListFragment.this.adapter != null) {
                FriendsListFragment.sortAndRefresh(FriendsListFragment.this);
                FriendsListFragment.this.adapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Resets the bottom counter and empties the other-users bucket. applyFilter removes any
     * pending post of this runnable from h whenever a non-empty search starts.
     */
    public Runnable clearMatchedCache = new Runnable() {
        @Override
        public void run() {
            FriendsListFragment.this.count = 0;
            FriendsListFragment.this.otherUsersMatched.clear();
        }
    };

    /**
     * Builds kind-3 User rows from the device's phone contacts. It holds the fragment only through
     * a WeakReference, so the task never keeps the fragment reachable. countryCode is the region
     * used for parsing, and areaCode is the two-digit prefix added to short Brazilian numbers.
     */
    public static class ContactsLoadTask extends AsyncTask {
        public final WeakReference<FriendsListFragment> activityRef;
        public String countryCode;
        public String areaCode;

        public ContactsLoadTask(FriendsListFragment activityRef2, String country, String areaCode) {
            this.activityRef = new WeakReference<>(activityRef2);
            this.countryCode = country;
            this.areaCode = areaCode;
        }

        @Override
        public Object doInBackground(Object[] objArr) {
            // Priority 19 is THREAD_PRIORITY_LOWEST, so scanning a large address book gives way to
            // other threads.
            android.os.Process.setThreadPriority(19);
            ArrayList<User> arrayListNewArrayList = new ArrayList<>();
            FriendsListFragment activityRef = this.activityRef.get();
            // If the fragment has been collected or detached, the empty list is returned and
            // onPostExecute returns at once.
            if (activityRef != null && activityRef.getActivity() != null) {
                Activity activity = activityRef.getActivity();
                Cursor cursorQuery = null;
                try {
                    // Queries every phone-number row. A contact with several numbers gives several
                    // rows, and each row is handled on its own.
                    cursorQuery = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                    if (cursorQuery != null) {
                        // isClosed is checked on every step, so a cursor that gets closed during
                        // the loop ends it.
                        while (!cursorQuery.isClosed() && cursorQuery.moveToNext()) {
                            try {
                                // display_name and data1 are the contact's display name and the
                                // phone number column of the phone data kind.
                                String displayName = cursorQuery.getString(cursorQuery.getColumnIndex("display_name"));
                                String phoneNumber = cursorQuery.getString(cursorQuery.getColumnIndex("data1"));
                                if (phoneNumber == null) {
                                    continue;
                                }
                                String avatarUrl = cursorQuery.getString(cursorQuery.getColumnIndex("photo_thumb_uri"));
                                // Keeps only digits and plus signs. For example, "(12) 98765-4321"
                                // becomes "12987654321" and "9876-5432" becomes "98765432".
                                String clean2 = phoneNumber.replaceAll("[^0-9+]+", "");
                                // Brazilian local numbers without area code get the user's own area code
                                if (this.countryCode != null && !this.countryCode.isEmpty()
                                        && this.countryCode.equalsIgnoreCase("BR") && (clean2.length() == 8 || clean2.length() == 9)) {
                                    // Example: with areaCode "12", the 8-digit "98765432" becomes
                                    // "1298765432". An 11-digit number that already carries its
                                    // area code is left as it is.
                                    clean2 = this.areaCode + clean2;
                                }
                                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                                try {
                                    // Parses relative to countryCode, so a number without a
                                    // leading plus is read as a national number of that region. A
                                    // NumberParseException drops the row.
                                    Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(clean2, this.countryCode.toUpperCase());
                                    PhoneNumberUtil.PhoneNumberType numberType = phoneUtil.getNumberType(parsedNumber);
                                    // The E.164 form is the key used for removing duplicates, for
                                    // server lookups and for the nick/number pair kept in
                                    // ChatDatabase.
                                    String sE164 = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                                    // only mobile numbers, once each
                                    if (numberType != PhoneNumberUtil.PhoneNumberType.MOBILE || findContactByPhone(activityRef, arrayListNewArrayList, sE164) != null) {
                                        // findContactByPhone scans the whole list built so far, so
                                        // each number costs one pass over the earlier ones.
                                        continue;
                                    }
                                    User user2 = new User();
                                    user2.name = displayName;
                                    // Until a registered nick is known, the nick is the E.164
                                    // number itself. The SMS invite in getView uses this value as
                                    // the recipient.
                                    user2.nick = sE164;
                                    user2.phoneNumber = sE164;
                                    user2.avatarId = avatarUrl;
                                    // Kind 3 marks a device contact. markSectionHeaders, the
                                    // filter, getView and the row click handler all branch on it.
                                    user2.kind = 3;
                                    try {
                                        // A nick stored earlier by apiResponseCallback means the
                                        // number belongs to a registered user, so the row starts
                                        // out verified. If the database call fails, the row just
                                        // stays unverified.
                                        String nickByPhoneNumber = ChatDatabase.instance.getNickByPhoneNumber(sE164);
                                        if (nickByPhoneNumber != null && !nickByPhoneNumber.isEmpty()) {
                                            user2.nick = nickByPhoneNumber;
                                            user2.verified = true;
                                        }
                                    } catch (RuntimeException e) {
                                        e.printStackTrace();
                                    }
                                    arrayListNewArrayList.add(user2);
                                } catch (NumberParseException e) {
                                    // unparsable numbers are skipped
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                                // An IllegalStateException from the cursor ends the whole scan but
                                // keeps the rows read so far. Any other error in a row skips only
                                // that row.
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The cursor is closed here on the normal path. The outer catch closes it
                        // when the query or the loop throws.
                        cursorQuery.close();
                        return arrayListNewArrayList;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (cursorQuery != null) {
                        try {
                            cursorQuery.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            // Reached when the fragment is gone, when the query returned null, or when an
            // exception escaped the loop. In that last case, rows added before the failure are
            // still returned.
            return arrayListNewArrayList;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (AppController.DEBUG) Log.d("FriendsListFragment", "onPreExecute");
            // Runs on the UI thread before loading and empties the previous contacts, so running
            // the task again does not duplicate rows.
            this.activityRef.get().contacts.clear();
        }

        @Override
        public void onPostExecute(Object obj) {
            List list = (List) obj;
            super.onPostExecute(list);
            // An empty result leaves contacts cleared and skips both the server check and the
            // reload.
            if (list == null || list.size() == 0) {
                return;
            }
            FriendsListFragment friendsListFragment = this.activityRef.get();
            if (friendsListFragment != null) {
                // The results are sorted with MemberNameComparator before they are appended to
                // contacts.
                Collections.sort(list, new MemberNameComparator(this));
                friendsListFragment.contacts.addAll(list);
                Long longSetting = ChatDatabase.instance.getLongSetting("last_update_contacts");
                // The server lookup runs when no timestamp is stored, or once
                // CONTACTS_UPDATE_INTERVAL of server time has passed. Example: with an interval of
                // 100 and a last update at 1000, it runs again only after server time passes 1100.
                if (longSetting == null || longSetting + AppConfig.CONTACTS_UPDATE_INTERVAL < AppController.instance.getServerTime()) {
                    ArrayList<String> arrayList = new ArrayList<>();
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        String str = ((User) it.next()).phoneNumber;
                        if (str != null) {
                            arrayList.add(str);
                        }
                    }
                    // Sends the E.164 number of every loaded contact in one request. The answer
                    // arrives in apiResponseCallback.
                    AppController.instance.notificationController.getContacts(arrayList, friendsListFragment.apiResponseCallback);
                    // The timestamp is stored as soon as the request is sent, not when the request
                    // succeeds.
                    ChatDatabase.instance.setLongSetting("last_update_contacts", AppController.instance.getServerTime());
                }
                // Merges the new contacts into the displayed list after the reload delay.
                friendsListFragment.reloadFriends();
            }
        }
    }

    /**
     * Registers this fragment as the host's friendsTab. If the host is another type of activity,
     * the ClassCastException is only printed.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            ((MyMainActivity) activity).friendsTab = this;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every list and the adapter are created here, before onCreateView gives the adapter to the
     * ListView.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        this.contacts = new ArrayList<>();
        this.list = new ArrayList<>();
        this.allList = new ArrayList<>();
        this.friendsMatched = new ArrayList<>();
        this.contactsMatched = new ArrayList<>();
        this.otherContactsMatched = new ArrayList<>();
        this.otherUsersMatched = new ArrayList<>();
        this.adapter = new FriendsAdapter();
        // Handles the server's answer to getContacts, which is sent both from ContactsLoadTask and
        // from onScrollStopped.
        this.apiResponseCallback = new JsonResponseCallback() {
            @Override
            public void onSuccess(Object serverResponse, ChatNotification.NotificationType notificationType) {
                try {
                    JSONObject jSONObject = (JSONObject) serverResponse;
                    // Only a JSON array body is processed. Any other body type, or a JSON error
                    // caught below, changes nothing.
                    if (jSONObject.get("body").getClass() == JSONArray.class) {
                        JSONArray jSONArray = jSONObject.getJSONArray("body");
                        JSONArray jSONArray2 = new JSONArray();
                        boolean zAdded = false;
                        for (int i = 0; i < jSONArray.length(); i++) {
                            JSONObject jSONObject2 = jSONArray.getJSONObject(i);
                            if (jSONObject2.has("phoneInput")) {
                                String string = jSONObject2.getString("phoneInput");
                                // Each entry echoes a submitted number in phoneInput and carries
                                // the registered nick. Entries that match no loaded contact are
                                // ignored.
                                User user = findContactByPhone(FriendsListFragment.this, FriendsListFragment.this.contacts, string);
                                if (user != null) {
                                    user.verified = true;
                                    String string2 = jSONObject2.getString("nick");
                                    user.nick = string2;
                                    // Stores the nick/number pair, so the next ContactsLoadTask
                                    // run marks this contact verified without asking the server.
                                    ChatDatabase.instance.setUserPhoneNumber(string2, string);
                                    // Collects the nicks of newly matched contacts as the targets
                                    // of the optional hello message.
                                    jSONArray2.put(string2);
                                    zAdded = true;
                                }
                            }
                        }
                        if (zAdded) {
                            try {
                                // The re-sort, header marking and adapter notification run on the
                                // UI thread. If the fragment is detached, getActivity is null and
                                // the exception is caught, but the resync below still runs.
                                FriendsListFragment.this.getActivity().runOnUiThread(() -> {
                                    sortAndRefresh(FriendsListFragment.this);
                                    FriendsListFragment.this.adapter.notifyDataSetChanged();
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            AppController.instance.resyncAll(true);
                            // When send_hello_to_contacts_key is true, one text message goes to
                            // all newly matched nicks. The flag is cleared only after the send
                            // succeeds, so a failed send is tried again on the next match.
                            Boolean booleanSetting = ChatDatabase.instance.getBooleanSetting("send_hello_to_contacts_key");
                            if (booleanSetting != null && booleanSetting.booleanValue()) {
                                JSONObject jSONObject3 = new JSONObject();
                                jSONObject3.put("type", "text");
                                jSONObject3.put("sent", AppController.instance.getServerTime());
                                jSONObject3.put("text", FriendsListFragment.this.getResources().getString(R.string.hello_message));
                                jSONObject3.put("targets", jSONArray2);
                                jSONObject3.put("read_once", true);
                                jSONObject3.put("no_confirm", true);
                                // The current server time fills the message's sent field and, as a
                                // string, the second argument of sendMessage.
                                AppController.instance.notificationController.sendMessage(jSONObject3, String.valueOf(AppController.instance.getServerTime()), new JsonResponseCallback() {
                                    @Override
                                    public void onSuccess(Object serverResponse, ChatNotification.NotificationType notificationType) {
                                        ChatDatabase.instance.setBooleanSetting("send_hello_to_contacts_key", Boolean.FALSE);
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ApiException apiException, Object obj, ChatNotification.NotificationType notificationType) {
                // Errors are passed to AppController.handleError with no extra context.
                AppController.instance.handleError(apiException, notificationType, null);
            }
        };
        // A stored false means permission was granted before, so it is checked again now and
        // pendingPermissionAllowed is cleared to stop onResume from checking a second time. If no
        // value is stored, or true is stored, the request is left to the permission button.
        Boolean bool = ChatDatabase.instance.getBooleanSetting("contacts_permission_denied_key");
        this.pendingPermissionAllowed = true;
        if (bool != null && !bool.booleanValue()) {
            requestContactsPermission();
            this.pendingPermissionAllowed = false;
        }
    }

    /**
     * Connects the list, scroll tracking, pull-to-refresh, row clicks and the permission button to
     * the fragment's state.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View viewInflate = layoutInflater.inflate(R.layout.fragment_friends_list, viewGroup, false);
        this.bottomProgress = (ProgressBar) viewInflate.findViewById(R.id.progress_bottom);
        this.listView = (ListView) viewInflate.findViewById(R.id.list_view);
        this.listView.setOnCreateContextMenuListener(this);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // State 0 is SCROLL_STATE_IDLE. Once the list settles, the visible unverified
                // contacts are looked up on the server.
                if (i == 0) {
                    FriendsListFragment.this.onScrollStopped();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                FriendsListFragment.this.firstVisibleItem = i;
                // Example: first visible position 20 with 10 rows on screen gives lastVisibleItem
                // 29.
                FriendsListFragment.this.lastVisibleItem = (i + i2) - 1;
                FriendsListFragment.this.lastFirstVisibleItem = i;
                if (FriendsListFragment.this.allAdd) {
                    return;
                }
                // The bottom is reached when first visible plus visible count equals the total,
                // and lists under 30 rows never trigger this. For example, 20 + 10 == 30 fires,
                // while 15 + 10 = 25 out of 30 does not.
                if (FriendsListFragment.this.filtering && i + i2 == i3 && i3 >= 30) {
                    if (AppController.DEBUG) {
                        Log.d("FriendsListFragment", "onScroll: bottom");
                    }
                    if (FriendsListFragment.this.previousPage != i + i2) {
                        if (AppController.DEBUG) {
                            Log.d("FriendsListFragment", "onScroll: last");
                        }
                        FriendsListFragment.this.previousPage = i + i2;
                        // Bottom padding is set to 16dp, and then to 60dp when search text is
                        // present. Both are converted to pixels with the display density.
                        FriendsListFragment.this.listView.setPadding(0, 0, 0, (int) (FriendsListFragment.this.getResources().getDisplayMetrics().density * 16.0f));
                        if (FriendsListFragment.this.filterText.length() > 0) {
                            if (AppController.DEBUG) {
                                Log.d("FriendsListFragment", "onScroll: length > 0");
                            }
                            FriendsListFragment.this.count++;
                            FriendsListFragment.this.listView.setPadding(0, 0, 0, (int) (FriendsListFragment.this.getResources().getDisplayMetrics().density * 60.0f));
                        }
                    }
                }
            }
        });
        this.swipeRefreshLayout = (SwipeRefreshLayout) viewInflate.findViewById(R.id.swipeContainer);
        // Pull-to-refresh rebuilds the list and asks AppController for a full resync. The spinner
        // stops when the delayed rebuild in reloadFriends runs.
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FriendsListFragment.this.reloadFriends();
                AppController.instance.resyncAll(true);
            }
        });
        this.swipeRefreshLayout.setColorSchemeResources(R.color.accentColor);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // Kind 1 opens a private chat with the user's nick. Verified kind-3 contacts and
                // kind-4 users open the profile. Unverified contacts do nothing on a row tap;
                // their invite button handles them instead.
                User user = FriendsListFragment.this.adapter.getFriend(i);
                int i2 = user.kind;
                if (i2 == 1) {
                    Intent intent = new Intent(FriendsListFragment.this.getContext(), MyPrivateMessageActivity.class);
                    intent.putExtra("EXTRA_TARGET_USER", user.nick);
                    FriendsListFragment.this.startActivity(intent);
                    return;
                }
                if (i2 == 3 && user.verified) {
                    ((MyMainActivity) FriendsListFragment.this.getActivity()).showProfile(user.nick);
                } else if (i2 == 4) {
                    ((MyMainActivity) FriendsListFragment.this.getActivity()).showProfile(user.nick);
                }
            }
        });
        this.btnContactsPermission = (Button) viewInflate.findViewById(R.id.btn_contacts_permission);
        this.contactsPermView = viewInflate.findViewById(R.id.contacts_permission_view);
        this.btnContactsPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FriendsListFragment.this.getContext() == null) {
                    return;
                }
                // The dialog is shown only while the activity is not finishing.
                // DialogConfirmListener and DismissDialogListener handle its buttons.
                AlertDialog alertDialogCreate = new AlertDialog.Builder(FriendsListFragment.this.getContext()).setTitle(R.string.read_contect_dialog_title).setMessage(R.string.read_contect_dialog_message).setPositiveButton(R.string.allow, new DialogConfirmListener(FriendsListFragment.this)).setNegativeButton(R.string.cancel, new DismissDialogListener(FriendsListFragment.this)).create();
                if (FriendsListFragment.this.getActivity() == null || FriendsListFragment.this.getActivity().isFinishing()) {
                    return;
                }
                alertDialogCreate.show();
            }
        });
        return viewInflate;
    }

    @Override
    public void onSearchStarted() {
        // Empties the visible list when a search begins. allList is left as it is, so the filter
        // still has every row to search.
        this.list.clear();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        // The list is rebuilt on every resume, and then the permission banner is matched to the
        // stored setting.
        super.onResume();
        reloadFriends();
        Boolean bool = ChatDatabase.instance.getBooleanSetting("contacts_permission_denied_key");
        // A stored false means granted: the banner is hidden, and the permission is checked again
        // only if pendingPermissionAllowed is true. The method returns before the flag reset
        // below, so the flag keeps its value.
        if (bool != null && !bool.booleanValue()) {
            this.contactsPermView.setVisibility(8);
            if (this.pendingPermissionAllowed) {
                requestContactsPermission();
            }
            return;
        }
        // Otherwise the banner is shown. If a request or a grant had cleared the flag, contacts
        // are emptied and the list is rebuilt so contact rows disappear, and then the flag is
        // reset.
        this.contactsPermView.setVisibility(0);
        if (!this.pendingPermissionAllowed) {
            this.contacts.clear();
            reloadFriends();
        }
        this.pendingPermissionAllowed = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Find-people opens the user search screen. The search item sends a local broadcast with
        // action 1 to the host and returns false, so the item is not consumed.
        if (item.getItemId() == R.id.menu_find_people) {
            startActivity(new Intent(getActivity(), MySearchUserList.class));
            return true;
        }
        if (item.getItemId() != R.id.menu_search) {
            return false;
        }
        Intent intent = new Intent("SEARCH_BAR_ACTIONS");
        intent.putExtra("EXTRA_ACTION", 1);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        return false;
    }

    @Override
    public void onMessageReceived(ChatNotification chatMessage) {
    }

    @Override
    public void onCtcpAck(ChatNotification chatMessage) {
    }

    @Override
    public void onUserRelationsReceived(ChatNotification chatMessage) {
        // Relation updates rebuild the list only when no search is active, so search results on
        // screen are not replaced.
        if (this.filtering) {
            return;
        }
        reloadFriends();
    }

    @Override
    public void onConnectionChanged(boolean z, boolean z2, boolean z3) {
    }

    @Override
    public void onNetworkAvailable(boolean z) {
    }

    @Override
    public void onMessageStatusChanged(long j, int i, boolean z) {
    }

    @Override
    public void onTabResumed() {
        // Scrolls back to the top when the tab is shown again, but only once contacts have loaded
        // and the ListView exists.
        if (this.contacts.isEmpty() || this.listView == null) {
            return;
        }
        this.listView.setSelection(0);
    }

    @Override
    public void onTabPaused() {
    }

    @Override
    public void filter(CharSequence charSequence, boolean z) {
        // The boolean argument is ignored; every call goes through applyFilter.
        applyFilter(charSequence);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_friends_list_fragment, menu);
    }

    @Override
    public void onSearchCleared() {
        // Resets the filter text and empties the shown list without rebuilding it; allList keeps
        // every row.
        this.filterText = "";
        this.list.clear();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void hide() {
        if (AppController.DEBUG) {
            Log.d("FriendsListFragment", "notifyAdapterDataSetChanged");
        }
        // coalesce bursts of change notifications into one refresh
        this.refreshHandler.removeCallbacks(this.adapterDataSetChangedRunnable);
        // Each call cancels the pending run and starts the one-second wait again. For example,
        // calls at 0, 400 and 900 ms cause a single refresh at 1900 ms.
        this.refreshHandler.postDelayed(this.adapterDataSetChangedRunnable, 1000L);
    }

    @Override
    public void onSearchClosed() {
        // Closing the search is handled as an empty filter, which rebuilds the full list.
        applyFilter("");
    }

    @Override
    public void onPermissionDenied(ArrayList<String> arrayList) {
        // Records the denial so onResume shows the permission banner, and allows a later request.
        ChatDatabase.instance.setBooleanSetting("contacts_permission_denied_key", Boolean.TRUE);
        this.pendingPermissionAllowed = true;
        try {
            this.contactsPermView.setVisibility(0);
        } catch (Exception unused) {
        }
    }

    public final void requestContactsPermission() {
        if (getContext() == null) {
            return;
        }
        // Checks READ_CONTACTS through the Permission helper, with this fragment as the listener
        // for the grant and denial callbacks. Nothing happens while the fragment is detached.
        new Permission(getContext()).setPermissionListener(this).setPermissions("android.permission.READ_CONTACTS").setGotoSettingButton(true).setDeniedMessage(getResources().getString(R.string.permission_denied)).setRationaleConfirmText(getResources().getString(R.string.permission_confirm_button_text)).setDeniedCloseButtonText(getResources().getString(R.string.permission_close_button_text)).setSettingMsgButton(getResources().getString(R.string.permission_setting_button_text)).setActivityClass(PermissionActivity.class).check();
    }

    @Override
    public void onPermissionGranted() {
        // Stores the grant and clears pendingPermissionAllowed. The contact load starts only if
        // the activity is still alive and the permission is actually held.
        ChatDatabase.instance.setBooleanSetting("contacts_permission_denied_key", Boolean.FALSE);
        this.pendingPermissionAllowed = false;
        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            if (Permission.hasPermission(getContext(), "android.permission.READ_CONTACTS")) {
                String countryIso = null;
                // The SIM's country is used first; the default locale's country is the fallback
                // when the SIM gives none.
                TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    countryIso = telephonyManager.getSimCountryIso();
                }
                if (countryIso == null || countryIso.isEmpty()) {
                    countryIso = Locale.getDefault().getCountry();
                }
                // This is the calling code for the region, for example 55 for BR, used to build
                // the "+55" prefix below.
                int countryCallingCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryIso.toUpperCase());
                String phoneNumber = AppController.instance.settings.serverInfo.phoneNumber;
                String areaCode = "";
                // in Brazil the two digits after the country code are the user's area code
                if (!countryIso.isEmpty() && countryIso.equalsIgnoreCase("BR")) {
                    if (phoneNumber != null && !phoneNumber.isEmpty()) {
                        String str = String.format(Locale.ENGLISH, "+%d", Integer.valueOf(countryCallingCode));
                        if (phoneNumber.startsWith(str)) {
                            // Example: "+5512987654321" starts with "+55", so substring(3, 5)
                            // gives the area code "12". A number with any other prefix leaves the
                            // area code empty.
                            areaCode = phoneNumber.substring(str.length(), str.length() + 2);
                        }
                    }
                    // When no own phone number is stored, the device nick is tried with the same
                    // prefix rule.
                    if (phoneNumber == null || phoneNumber.isEmpty()) {
                        String number = AppController.instance.settings.serverInfo.getDeviceNick();
                        if (number != null && !number.isEmpty()) {
                            String str2 = String.format(Locale.ENGLISH, "+%d", Integer.valueOf(countryCallingCode));
                            if (number.startsWith(str2)) {
                                areaCode = number.substring(str2.length(), str2.length() + 2);
                            }
                        }
                        Log.d("CONTACTLOG", "getUserInfo().getNumber(): " + number + " userAreaCode: " + areaCode);
                    }
                }
                // Starts the background load. areaCode stays empty outside Brazil, or when no own
                // number with the right prefix is known.
                new ContactsLoadTask(this, countryIso, areaCode).execute(new String[0]);
            }
        }
        try {
            // The banner is hidden on every grant, even when the activity is gone and no load was
            // started.
            this.contactsPermView.setVisibility(8);
        } catch (Exception unused) {
        }
    }

    /**
     * Non-empty text turns on search mode: pull-to-refresh is disabled, bottom tracking is enabled
     * and the adapter filter runs on allList. Empty text turns search mode off, rebuilds the full
     * list and clears the match buckets.
     */
    public void applyFilter(CharSequence charSequence) {
        this.filterText = charSequence.toString();
        if (charSequence.length() > 0) {
            this.swipeRefreshLayout.setEnabled(false);
            this.filtering = true;
            this.allAdd = false;
            FriendsAdapter friendsAdapter = this.adapter;
            if (friendsAdapter != null) {
                friendsAdapter.getFilter().filter(charSequence);
            }
            // Cancels any pending clearMatchedCache, so the counter from this search is kept.
            this.h.removeCallbacks(this.clearMatchedCache);
            return;
        }
        this.swipeRefreshLayout.setEnabled(true);
        this.filtering = false;
        this.bottomProgress.setVisibility(8);
        // filterText is already empty here, so the delayed rebuild will not apply a filter again.
        reloadFriends();
        this.friendsMatched.clear();
        this.contactsMatched.clear();
        this.otherContactsMatched.clear();
        this.otherUsersMatched.clear();
    }

    /**
     * Rebuilds the list 250 ms later on the calling thread's looper. A new Handler is created for
     * every call, so overlapping calls are not merged and each one rebuilds.
     */
    public final void reloadFriends() {
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Mutual users come first and the device contacts are appended after them;
                        // the sort below then reorders everything.
                        FriendsListFragment.this.list = ChatDatabase.instance.getMutualUsers();
                        if (FriendsListFragment.this.contacts != null) {
                            FriendsListFragment.this.list.addAll(FriendsListFragment.this.contacts);
                        }
                        // allList is refreshed to the same rows, so later searches see the new
                        // data.
                        FriendsListFragment.this.allList.clear();
                        FriendsListFragment.this.allList.addAll(FriendsListFragment.this.list);
                        FriendsListFragment.sortAndRefresh(FriendsListFragment.this);
                        FriendsListFragment.this.adapter.notifyDataSetChanged();
                        FriendsListFragment.this.swipeRefreshLayout.setRefreshing(false);
                        // While a search is active, the newly built list is filtered again so the
                        // screen keeps showing only matches.
                        if (FriendsListFragment.this.filterText == null || FriendsListFragment.this.filterText.isEmpty()) {
                            return;
                        }
                        FriendsListFragment friendsListFragment = FriendsListFragment.this;
                        friendsListFragment.applyFilter(friendsListFragment.filterText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 250L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A linear search that compares phone numbers ignoring case and returns the first match, or
     * null when there is none.
     */
    public static User findContactByPhone(FriendsListFragment friendsListFragment, List<User> list, String phoneNumber) {
        for (User user : list) {
            if (user.phoneNumber.equalsIgnoreCase(phoneNumber)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Sorting must come first, because markSectionHeaders pins the first row of each group in
     * whatever order the list then has. The comparator is given the fragment.
     */
    public static void sortAndRefresh(FriendsListFragment friendsListFragment) {
        Collections.sort(friendsListFragment.list, new ChannelMemberComparator(friendsListFragment));
        friendsListFragment.markSectionHeaders();
    }

    // asks the server which of the visible, unverified contacts are registered users
    private void onScrollStopped() {
        // Collects the numbers of unverified contacts from the first to the last visible position,
        // inclusive, and sends them in one request. Nothing is sent when every visible row is a
        // friend or a verified contact.
        ArrayList<String> arrayList = new ArrayList<>();
        int i = this.firstVisibleItem;
        while (true) {
            if (i <= this.lastVisibleItem) {
                User friend = this.adapter.getFriend(i);
                if (friend.kind == 3 && !friend.verified) {
                    arrayList.add(friend.phoneNumber);
                }
                i++;
            } else {
                break;
            }
        }
        if (arrayList.isEmpty()) {
            return;
        }
        AppController.instance.notificationController.getContacts(arrayList, this.apiResponseCallback);
    }

    /**
     * Sets pinned on the first row of each of four groups and clears it on every other row, so
     * getView draws one section header per group.
     */
    public final void markSectionHeaders() {
        // Flags for the groups seen so far: index 0 is any kind but 3 and 4, index 1 is verified
        // contacts, index 2 is unverified contacts and index 3 is kind-4 users.
        boolean[] nextHeaderStates = new boolean[4];
        for (User user : this.list) {
            // Example: kinds [1, 1, 3 verified, 3 unverified, 3 unverified] give pinned [true,
            // false, true, true, false]. If other rows split a group, only its first row gets a
            // header.
            if (!nextHeaderStates[0] && user.kind != 3 && user.kind != 4) {
                user.pinned = true;
                nextHeaderStates[0] = true;
            } else if (!nextHeaderStates[1] && user.kind == 3 && user.verified) {
                user.pinned = true;
                nextHeaderStates[1] = true;
            } else if (!nextHeaderStates[2] && user.kind == 3 && !user.verified) {
                user.pinned = true;
                nextHeaderStates[2] = true;
            } else if (!nextHeaderStates[3] && user.kind == 4) {
                user.pinned = true;
                nextHeaderStates[3] = true;
            } else {
                user.pinned = false;
            }
        }
    }

    /**
     * Adapter over the fragment's current list. Its filter searches allList and puts the results
     * into list.
     */
    public class FriendsAdapter extends BaseAdapter implements Filterable {
        public Filter filter = new Filter() {
            // Android's Filter runs this method on a worker thread and then delivers the results
            // to publishResults on the UI thread.
            @Override
            public FilterResults performFiltering(CharSequence charSequence) {
                Integer numValueOf;
                FilterResults filterResults = new FilterResults();
                // A null query returns the unfiltered rows.
                if (charSequence == null || FriendsListFragment.this.allList == null) {
                    List<User> list = FriendsListFragment.this.allList;
                    filterResults.values = list;
                    numValueOf = Integer.valueOf(list.size());
                } else {
                    FriendsListFragment.this.friendsMatched.clear();
                    FriendsListFragment.this.contactsMatched.clear();
                    FriendsListFragment.this.otherContactsMatched.clear();
                    for (User user : FriendsListFragment.this.allList) {
                        // Matches a case-insensitive substring of the nick or the display name.
                        // For example, "an" matches the nick "Ana" and the display name "Dana".
                        String lowerCase = charSequence.toString().toLowerCase();
                        String str = user.nick;
                        boolean nickMatches = str != null && str.toLowerCase().contains(lowerCase);
                        boolean displayNameMatches = user.getDisplayName() != null && user.getDisplayName().toLowerCase().contains(charSequence.toString().toLowerCase());
                        if (nickMatches || displayNameMatches) {
                            (user.kind == 3 ? user.verified ? FriendsListFragment.this.contactsMatched : FriendsListFragment.this.otherContactsMatched : FriendsListFragment.this.friendsMatched).add(user);
                        }
                    }
                    // Results are ordered friends, then verified contacts, then unverified
                    // contacts. When the result is non-empty, publishResults recomputes the pinned
                    // flags set here through markSectionHeaders.
                    ArrayList<User> arrayList = new ArrayList<>();
                    if (FriendsListFragment.this.friendsMatched.size() > 0) {
                        FriendsListFragment.this.friendsMatched.get(0).pinned = true;
                        arrayList.addAll(FriendsListFragment.this.friendsMatched);
                    }
                    if (FriendsListFragment.this.contactsMatched.size() > 0) {
                        FriendsListFragment.this.contactsMatched.get(0).pinned = true;
                        arrayList.addAll(FriendsListFragment.this.contactsMatched);
                    }
                    // Kind-4 users go into friendsMatched, so during a search they appear in the
                    // first block.
                    arrayList.addAll(FriendsListFragment.this.otherContactsMatched);
                    filterResults.values = arrayList;
                    numValueOf = Integer.valueOf(arrayList.size());
                }
                filterResults.count = numValueOf.intValue();
                return filterResults;
            }

            @Override
            public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The result list replaces list directly, while allList stays the full set for the
                // next search.
                FriendsListFragment.this.list = (ArrayList<User>) filterResults.values;
                if (filterResults.count > 0) {
                    FriendsListFragment.this.markSectionHeaders();
                    FriendsAdapter.this.notifyDataSetChanged();
                } else {
                    // When nothing matches, the adapter is invalidated instead of just notified.
                    FriendsAdapter.this.notifyDataSetInvalidated();
                }
            }
        };

        @Override
        public long getItemId(int i) {
            return i;
        }

        FriendsAdapter() {
        }

        @Override
        public int getCount() {
            return FriendsListFragment.this.list != null ? FriendsListFragment.this.list.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return FriendsListFragment.this.list.get(i);
        }

        @Override
        public Filter getFilter() {
            return this.filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final User user = FriendsListFragment.this.list.get(position);
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered, and its subviews are cached
            // in a ViewHolder stored as the tag.
            if (convertView == null) {
                convertView = FriendsListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.person_list_row, null);
                holder = new ViewHolder();
                holder.titleText = (TextView) convertView.findViewById(R.id.listText);
                holder.subtitleText = (TextView) convertView.findViewById(R.id.listSubText);
                holder.photoView = (SimpleDraweeView) convertView.findViewById(R.id.listIcon);
                holder.onlineBadge = (ImageView) convertView.findViewById(R.id.img_online_badge);
                holder.headerView = (ViewGroup) convertView.findViewById(R.id.header);
                holder.marginView = (ViewGroup) convertView.findViewById(R.id.margin);
                holder.sectionTitle = (TextView) convertView.findViewById(R.id.title);
                holder.inviteButton = (Button) convertView.findViewById(R.id.btn_invite);
                holder.myContactIcon = (ImageView) convertView.findViewById(R.id.icon_my_contact);
                ViewGroup parentView = (ViewGroup) convertView.findViewById(R.id.parent_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // During a search, the filter text is highlighted in the accent color in both the
            // title and the subtitle.
            String currentFilter = FriendsListFragment.this.filterText;
            if (currentFilter != null && !currentFilter.isEmpty()) {
                // highlight the filter text in name and nick
                holder.titleText.setText(MessageActions.highlight(user.getDisplayName(), FriendsListFragment.this.filterText, AppController.getColor(FriendsListFragment.this.getActivity(), R.color.accentColor)));
                holder.subtitleText.setText(MessageActions.highlight(user.nick, FriendsListFragment.this.filterText, AppController.getColor(FriendsListFragment.this.getActivity(), R.color.accentColor)));
            } else {
                holder.titleText.setText(user.getDisplayName());
                holder.subtitleText.setText(user.nick);
            }
            // Recycled rows keep their previous state, so the subtitle, its line count and the
            // online badge are reset before being set for this user.
            holder.subtitleText.setVisibility(0);
            holder.subtitleText.setLines(1);
            holder.onlineBadge.setVisibility(8);
            if (AppController.instance.isUserOnline(user.nick)) {
                holder.onlineBadge.setVisibility(0);
            }
            // Pinned rows show a section header titled by their group. The top margin is hidden at
            // position 0.
            if (user.pinned) {
                String title = FriendsListFragment.this.getString(R.string.friends);
                int kind = user.kind;
                if (kind == 3 && user.verified) {
                    title = FriendsListFragment.this.getString(R.string.contacts_app_name);
                } else if (kind == 3 && !user.verified) {
                    title = FriendsListFragment.this.getString(R.string.other_contacts);
                } else if (kind == 4) {
                    title = FriendsListFragment.this.getString(R.string.other_users);
                }
                if (position == 0) {
                    holder.marginView.setVisibility(8);
                } else {
                    holder.marginView.setVisibility(0);
                }
                holder.sectionTitle.setText(title);
                holder.headerView.setVisibility(0);
                holder.headerView.setClickable(true);
            } else {
                holder.headerView.setVisibility(8);
            }
            if (user.kind == 3) {
                if (user.verified) {
                    holder.subtitleText.setLines(2);
                    // Verified contacts show the nick and, on a second line, the phone number.
                    holder.subtitleText.append("\n" + user.phoneNumber);
                } else {
                    // Unverified contacts show only their number, highlighted during a search.
                    holder.subtitleText.setText(user.phoneNumber);
                    String phoneFilter = FriendsListFragment.this.filterText;
                    if (phoneFilter != null && !phoneFilter.isEmpty()) {
                        holder.subtitleText.setText(MessageActions.highlight(user.phoneNumber, FriendsListFragment.this.filterText, AppController.getColor(FriendsListFragment.this.getActivity(), R.color.accentColor)));
                    } else {
                        holder.subtitleText.setText(user.phoneNumber);
                    }
                }
                // The contact's own photo URI is shown, or an empty URI when there is none;
                // verified contacts then switch to their server avatar.
                if (user.avatarId != null) {
                    holder.photoView.setImageURI(Uri.parse(user.avatarId));
                } else {
                    holder.photoView.setImageURI(Uri.EMPTY);
                }
                holder.photoView.setOnClickListener(null);
                holder.photoView.setFocusable(false);
                if (user.verified) {
                    holder.photoView.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarThumbUrl(user.nick)));
                    holder.inviteButton.setVisibility(8);
                    holder.photoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((MyMainActivity) FriendsListFragment.this.getActivity()).showProfile(user.nick);
                        }
                    });
                } else {
                    holder.myContactIcon.setVisibility(8);
                    holder.inviteButton.setVisibility(0);
                    holder.inviteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // For these contacts the nick holds the E.164 number, so the SMS goes
                            // to the contact's number. The message body replaces the placeholder
                            // with the invite URL followed by the stored invite_token.
                            Uri uri = Uri.parse("smsto:" + user.nick);
                            Intent intent = new Intent("android.intent.action.SENDTO", uri);
                            intent.putExtra("sms_body", FriendsListFragment.this.getString(R.string.invite_friend_msg).replace("$LINK_INVITE_FRIEND$", FriendsListFragment.this.getString(R.string.invite_url) + ChatDatabase.instance.getStringSetting("invite_token")));
                            try {
                                FriendsListFragment.this.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // When no app can handle the SMS intent, a long toast is shown
                                // instead.
                                Toast.makeText(FriendsListFragment.this.getContext(), R.string.sms_app_not_found, 1).show();
                            }
                        }
                    });
                }
            } else {
                // Non-contact users show their server avatar and open the profile on tap. Their
                // invite button is hidden and its listener cleared.
                holder.photoView.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarThumbUrl(user.nick)));
                holder.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MyMainActivity) FriendsListFragment.this.getActivity()).showProfile(user.nick);
                    }
                });
                holder.myContactIcon.setVisibility(8);
                holder.inviteButton.setVisibility(8);
                holder.inviteButton.setOnClickListener(null);
                holder.inviteButton.setFocusable(false);
            }
            return convertView;
        }

        /**
         * Same as getItem, but returns a User; row clicks and onScrollStopped use it.
         */
        public User getFriend(int i) {
            return FriendsListFragment.this.list.get(i);
        }
    }

    /**
     * Holds one row's subviews, so getView does not look them up again when a row is recycled.
     */
    public static class ViewHolder {
        public SimpleDraweeView photoView;
        public ImageView onlineBadge;
        public ViewGroup headerView;
        public ViewGroup marginView;
        public TextView sectionTitle;
        public TextView titleText;
        public TextView subtitleText;
        public Button inviteButton;
        public ImageView myContactIcon;

        public ViewHolder() {
        }
    }
}
