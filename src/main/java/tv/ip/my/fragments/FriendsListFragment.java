/*
 * Shows one list that merges friend users stored in the local database with mobile numbers read
 * from the device address book, and during a search appends users returned by a paged server
 * query. Contacts are read on a low-priority background task started in onCreate, normalised to
 * E.164, sorted, and merged with the stored friends by loadFriendsList, which rebuilds friendsList
 * (what the adapter shows) and completeFriendsList (what the local filter searches). sortList and
 * updateHeaders put the rows into groups and flag the first row of each group so getView draws a
 * section header. Typing a filter runs the local Filter at once and, after a one-second pause, a
 * server query whose reply is kept only if its sequence header matches the id of the newest
 * request; scrolling to the bottom asks for the next page. Contact numbers are also sent to the
 * server to learn which belong to app users, either once per update interval or for unresolved
 * rows visible when scrolling stops.
 */
package tv.ip.my.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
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

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.MyUser;
import tv.ip.my.util.ChatUtils;
import tv.ip.my.util.Logger;
import tv.ip.platform.NotificationParams;

/**
 * Attached to MyMainActivity through MainFragmentsInterface; the activity forwards search bar
 * events and refresh requests to the interface callbacks further down, several of which have empty
 * bodies here.
 */
public class FriendsListFragment extends Fragment implements
        MyMainActivity.MainFragmentsInterface {

    private final static String TAG = "FriendsListFragment";

    /**
     * Page size for server user queries; the offset sent is PAGE_LIMIT * mPage, so mPage 2 asks
     * for rows 60 to 89. onScroll also pages only once the list holds at least this many rows.
     */
    private final static int PAGE_LIMIT = 30;
    private boolean mIsScrolling = false;

    private ListView listView;
    /**
     * The adapter reads friendsList directly, so any change to that field or its contents needs a
     * notify call to reach the screen.
     */
    private ConversationListAdapter adp;
    /**
     * Rows currently on screen; replaced wholesale by loadFriendsList and by the filter's
     * publishResults, so after filtering this field may point to a different list object than
     * completeFriendsList.
     */
    private List<MyUser> friendsList;
    /**
     * Unfiltered snapshot of friends plus contacts that performFiltering searches; it is cleared
     * and refilled in place rather than reassigned, so the filter always reads the same object.
     */
    private List<MyUser> completeFriendsList;

    /**
     * Server search results collected across pages; sendQuery clears it at the start of every new
     * query.
     */
    private ArrayList<MyUser> filteredGlobalUsersList;
    private ArrayList<MyUser> filteredFriendsList;
    /**
     * Buckets rebuilt by performFiltering; filteredContactsList holds matching contacts with no
     * app account and is shown only after the server returns its last page of users.
     */
    private ArrayList<MyUser> filteredMyContactsList;
    private ArrayList<MyUser> filteredContactsList;
    private boolean inSearchMode = false;

    /**
     * Address book mobile numbers as type 3 users, filled by getContactList; the server reply in
     * responseListener updates these same objects in place.
     */
    private List<MyUser> contactList;

    /**
     * First and last visible adapter positions (both inclusive), written by onScroll and read by
     * loadVisibleUsersAvatars.
     */
    private int mListStartItem = 0;
    private int mListEndItem = 0;

    /**
     * Debounces sendQuery so the server is queried only once typing pauses.
     */
    private Handler timerHandler = new Handler();

    /**
     * Current search text; getView uses it for highlighting and loadFriendsList reapplies it after
     * a reload.
     */
    private String lastFilter;
    /**
     * Id returned by getUserQuery for the newest request; replies whose sequence header differs
     * from it are dropped.
     */
    private String lastRequest;
    /**
     * Zero-based page of the current server search.
     */
    private int mPage = 0;

    private ProgressBar mProgressBottom;
    private SwipeRefreshLayout swipeContainer;

    /**
     * lastItem value for which a page was last requested; onScroll fires many times at the bottom
     * of the list, and this stops each of those firings from requesting again. sendQuery resets it
     * to 0.
     */
    private int preLast = 0;

    /**
     * When true, parsed server search results are discarded instead of shown; sendQuery sets it
     * back to false.
     */
    private boolean mIgnoreResult = false;

    /**
     * Scroll direction is derived by comparing each first visible position with the previous one
     * and drives showing or hiding the activity's action menu.
     */
    private int mLastFirstVisibleItem;
    private boolean mIsScrollingUp;
    private int mIsScrollingState;

    /**
     * Blocks paging; it starts true, setFilter clears it when a search begins, and a page shorter
     * than PAGE_LIMIT sets it again.
     */
    private boolean stopScroll = true;

    /**
     * Paired with notifyAdapterDataSetChanged to collapse bursts of refresh requests into one.
     */
    Handler adapterDataSetChangedHandler = new Handler();
    Runnable adapterDataSetChangedRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppController.DEBUG) Log.d(TAG, "adapterDataSetChangedRunnable run");
            if (adp != null) {
                // Re-sorting before notifying also recomputes header flags, since sortList ends
                // with updateHeaders.
                sortList();
                adp.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        friendsList = new ArrayList<>();
        completeFriendsList = new ArrayList<>();
        contactList = new ArrayList<>();

        filteredFriendsList = new ArrayList<>();
        filteredMyContactsList = new ArrayList<>();
        filteredContactsList = new ArrayList<>();
        filteredGlobalUsersList = new ArrayList<>();

        // Created here rather than in onCreateView so loaders started below can notify it before
        // the list view exists.
        adp = new ConversationListAdapter();

        // Must be assigned before getContactList runs, because its onPostExecute passes this
        // listener to setContactsFollow; loadVisibleUsersAvatars uses it too.
        responseListener = new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType cmd) throws JSONException {
                try {
                    Logger.log(TAG, "responseListener onSuccess");

                    JSONObject resp = (JSONObject) response;
                    // Only a body that is a JSONArray is handled; any other body shape leaves the
                    // list untouched.
                    if (resp.get("body").getClass().equals(JSONArray.class)) {

                        JSONArray contacts = (JSONArray) resp.getJSONArray("body");

                        boolean changed = false;

                        JSONArray recentContacts = new JSONArray();

                        for (int i = 0; i < contacts.length(); i++) {

                            JSONObject contact = (JSONObject) contacts.getJSONObject(i);
                            if (contact.has("phoneInput")) {
                                String phone = contact.getString("phoneInput");
                                // Matching against contactList changes the same objects
                                // loadFriendsList put into friendsList, so the shown rows update
                                // without a rebuild.
                                MyUser phoneContact = getUserByPhone(contactList, phone);

                                if (phoneContact != null) {

                                    phoneContact.setMyContact(true);
                                    String nick = contact.getString("nick");
                                    phoneContact.setNick(nick);
                                    // Persisting the nick for the number lets the next
                                    // getContactList run mark the contact as an app user directly
                                    // through getNickByPhoneNumber.
                                    MyDatabaseHelper.getInstance().setUserPhoneNumber(nick, phone);
                                    changed = true;

                                    // Collects only nicks matched in this reply; they become the
                                    // targets of the hello message below.
                                    recentContacts.put(nick);
                                }
                            }

                        }

                        if (changed) {
                            // sort list
                            try {
                                // The reply may arrive off the UI thread, so sorting and notifying
                                // are posted there; if the fragment is detached getActivity()
                                // returns null and the resulting exception is caught.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sortList();
                                        adp.notifyDataSetChanged();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // sync user relations
                            AppController.getInstance().getUserRelations();

                            // send hello message
                            Boolean sendHello = MyDatabaseHelper.getInstance().getConfigBooleanValue("send_hello_to_contacts_key");
                            // The stored flag can be null when it was never set; the hello message
                            // goes out only when it is explicitly true.
                            if (sendHello != null && sendHello) {

                                JSONObject message = new JSONObject();
                                message.put("type", "text");
                                message.put("sent", AppController.getInstance().getCurrentTimeMillis());
                                message.put("text", getResources().getString(R.string.hello_message));
                                message.put("targets", recentContacts);
                                message.put("read_once", true);
                                message.put("no_confirm", true);

                                AppController.getInstance().getMyServicesController().sendChatMessage(message,
                                        String.valueOf(AppController.getInstance().getCurrentTimeMillis()), new ResponseListener() {
                                            @Override
                                            public void onSuccess(Object response, NotificationParams.NotificationType cmd) throws JSONException {
                                                // The flag is cleared only after the send succeeds,
                                                // so later matches send no further hello messages.
                                                MyDatabaseHelper.getInstance().setConfigValue("send_hello_to_contacts_key", Boolean.valueOf(false));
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
            public void onError(@Nullable ResponseError error, @Nullable Object response, NotificationParams.NotificationType cmd) {
                // Errors go to the shared parser; the list is left as it was.
                AppController.getInstance().parseServicesErrorMessages(error, cmd, null);
            }
        };

        // Runs here so contacts start loading as soon as the fragment is created, before its view
        // is built.
        getContactList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_friends_list, container, false);

        mProgressBottom = (ProgressBar) v.findViewById(R.id.progress_bottom);

        listView = (ListView) v.findViewById(R.id.list_view);
        registerForContextMenu(listView);
        listView.setAdapter(adp);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Idle is the only state that triggers the contact lookup for visible rows, so
                // lookups happen once per scroll stop instead of on every scroll frame.
                mIsScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadVisibleUsersAvatars();
                }

                mIsScrollingState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                mListStartItem = firstVisibleItem;
                // End position is inclusive: first 10 with 8 visible gives 17. With nothing
                // visible it becomes first minus one, so the lookup loop runs zero times.
                mListEndItem = firstVisibleItem + visibleItemCount - 1;

                // An unchanged first position keeps the previous direction.
                if (firstVisibleItem > mLastFirstVisibleItem) {
                    mIsScrollingUp = false;
                } else if (firstVisibleItem < mLastFirstVisibleItem) {
                    mIsScrollingUp = true;
                }

                mLastFirstVisibleItem = firstVisibleItem;

                try {
                    // Scrolling up always shows the menu; scrolling down hides it only while the
                    // list is moving. A missing or different host activity throws and is silently
                    // ignored.
                    if (mIsScrollingUp) {
                        ((MyMainActivity) getActivity()).showActionMenu();
                    } else if (mIsScrollingState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        ((MyMainActivity) getActivity()).hideActionMenu();
                    }
                } catch (Exception e) {

                }


                // Paging happens only during a search and until a short page marks the end of the
                // results.
                if (stopScroll || !inSearchMode) {
                    return;
                }

                final int lastItem = firstVisibleItem + visibleItemCount;

                // lastItem equal to totalItemCount means the last row is visible: first 25, 5
                // visible, 30 total gives 30 == 30 and 30 >= 30, so the next page is requested.
                // Lists under 30 rows never page.
                if (lastItem == totalItemCount && totalItemCount >= PAGE_LIMIT) {
                    if (AppController.DEBUG) Log.d(TAG, "onScroll: bottom");
                    if (preLast != lastItem) { //to avoid multiple calls for last item
                        if (AppController.DEBUG) Log.d(TAG, "onScroll: last");

                        preLast = lastItem;

                        // Padding values are dp converted to pixels by the display density; 16 is
                        // the resting padding and 60 is used only while a page request is in
                        // flight.
                        listView.setPadding(0, 0, 0, (int) (16 * getResources().getDisplayMetrics().density));

                        if (lastFilter.length() > 0) {
                            if (AppController.DEBUG) Log.d(TAG, "onScroll: length > 0");
                            // Incremented before the request so the offset points at the next
                            // page, e.g. from 0 to 30.
                            mPage++;
                            requestUserQuery(lastFilter);
                            listView.setPadding(0, 0, 0, (int) (60 * getResources().getDisplayMetrics().density));
                        }
                    }
                }
            }
        });

        swipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
        // Pull-to-refresh reloads the local list and resyncs relations; setFilter disables it
        // while searching.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.log(TAG, "onRefresh");
                loadFriendsList();
                AppController.getInstance().getUserRelations();
            }
        });

        swipeContainer.setColorSchemeResources(R.color.accentColor);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes friendsList, which during a search is the filtered and appended
                // list.
                MyUser selectedItem = adp.getItem(position);
                // Type 1 rows open a private chat with the nick, type 3 rows only when matched to
                // an app user, and type 4 rows open the profile; unmatched type 3 rows do nothing
                // here and offer the invite button instead.
                if (selectedItem.getType() == 1) {
                    Intent intent = new Intent(getContext(), MyPrivateMessageActivity.class);
                    intent.putExtra("EXTRA_TARGET_USER", selectedItem.getNick());
                    startActivity(intent);
                } else if (selectedItem.getType() == 3 && selectedItem.isMyContact()) {
                    ((MyMainActivity) getActivity()).showProfile(selectedItem.getNick());
                } else if (selectedItem.getType() == 4) {
                    ((MyMainActivity) getActivity()).showProfile(selectedItem.getNick());
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        Logger.log(TAG, "onResume");
        super.onResume();

        // Reloading on every resume brings in database changes made while the fragment was hidden.
        loadFriendsList();

        try {
            ((MyMainActivity) getActivity()).showActionMenu();
        } catch (Exception e) {

        }
    }

    /**
     * Works out the region and, for region BR, a two-digit area code used to complete local
     * numbers, then reads every phone row of the address book on a background task.
     */
    private void getContactList() {
        Logger.log(TAG, "getContactList");
        final String finalLocale;
        final String finalUserAreaCode;

        TelephonyManager manager = (TelephonyManager) getActivity()
                .getSystemService(Context.TELEPHONY_SERVICE);

        // The SIM country is preferred; without one the default locale's country is used.
        String carrierCountryCode = manager.getSimCountryIso();
        if (carrierCountryCode == null || carrierCountryCode.isEmpty()) {
            carrierCountryCode = Locale.getDefault().getCountry();
        }
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // Calling code for the region, e.g. 55 for BR.
        int countryCode = phoneUtil.getCountryCodeForRegion(carrierCountryCode.toUpperCase());

        String userAreaCode = "";
        String line1Number = manager.getLine1Number();
        if (carrierCountryCode != null && !carrierCountryCode.isEmpty()) {
            if (carrierCountryCode.equalsIgnoreCase("BR")) {
                if (line1Number != null && !line1Number.isEmpty()) {
                    // With "+55" as prefix, a line number "+5521..." gives substring(3, 5), the
                    // area code "21".
                    String countryCodeString = String.format("+%d", countryCode);
                    if (line1Number.startsWith(countryCodeString)) {
                        userAreaCode = line1Number.substring(countryCodeString.length(), countryCodeString.length() + 2);
                    }
                }

                // With no line number from the SIM, the same extraction is applied to the user's
                // qualified number stored in the app settings.
                if (line1Number == null || line1Number.isEmpty()) {
                    String qualifiedNumber = AppController.getInstance().getAppSettings().getUserInfo().getQualifiedNumber();
                    if (qualifiedNumber != null && !qualifiedNumber.isEmpty()) {
                        String countryCodeString = String.format("+%d", countryCode);
                        if (qualifiedNumber.startsWith(countryCodeString)) {
                            userAreaCode = qualifiedNumber.substring(countryCodeString.length(), countryCodeString.length() + 2);
                        }
                    }
                }
            }
        }

        // Final copies so the anonymous AsyncTask can read them.
        finalLocale = carrierCountryCode;
        finalUserAreaCode = userAreaCode;

        new AsyncTask<String, Integer, List<MyUser>>() {
            @Override
            protected List<MyUser> doInBackground(String... params) {
                Logger.log(TAG, "AsyncTask loading contacts");
                // Lowest priority keeps the address book scan from competing with UI work.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                List<MyUser> contacts = new ArrayList<>();

                // The fragment may already be detached when the background work starts; an empty
                // list is returned then.
                if (getActivity() == null) {
                    return contacts;
                }

                // All columns of every phone row are queried; a contact with several numbers
                // yields several rows.
                Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        null,
                        null, null);
                if (phones != null) {
                    try {
                        // An IllegalStateException from the cursor ends the loop early; any other
                        // exception only skips the current row.
                        while (phones != null && !phones.isClosed() && phones.moveToNext()) {
                            try {
                                String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                if (phoneNumber == null) {
                                    continue;
                                }
                                String photoUri = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                                // Keeps only digits and plus signs, so "(21) 3000-0000" becomes
                                // "2130000000".
                                phoneNumber = phoneNumber.replaceAll("[^0-9+]+", "");

                                // check for phone without area code
                                if (finalLocale != null &&
                                        !finalLocale.isEmpty() &&
                                        finalLocale.equalsIgnoreCase("BR") &&
                                        (phoneNumber.length() == 8 || phoneNumber.length() == 9)) {
                                    // An 8 or 9 digit local number gets the area code prefixed,
                                    // e.g. "987654321" with "21" becomes "21987654321".
                                    phoneNumber = finalUserAreaCode + phoneNumber;
                                }

                                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                                try {
                                    // The region is the default for numbers without a leading
                                    // plus; E.164 output looks like "+5521987654321" and is the
                                    // key used for all later matching.
                                    Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumber, finalLocale.toUpperCase());
                                    PhoneNumberUtil.PhoneNumberType numberType = phoneUtil.getNumberType(number);
                                    String formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);

                                    // Only numbers the library classifies as MOBILE are kept;
                                    // fixed lines and the ambiguous FIXED_LINE_OR_MOBILE type are
                                    // dropped.
                                    if (numberType == PhoneNumberUtil.PhoneNumberType.MOBILE) {
                                        // Deduplicates within this scan by formatted number, so
                                        // the first row's name and photo win for a repeated
                                        // number.
                                        MyUser phone = getUserByPhone(contacts, formattedNumber);
                                        if (phone == null) {
                                            // only add when does not exist
                                            phone = new MyUser();
                                            phone.setName(name);
                                            // Nick defaults to the phone number until the database
                                            // knows the app nick for it.
                                            phone.setNick(formattedNumber);
                                            phone.setPhone(formattedNumber);
                                            phone.setAvatarId(photoUri);
                                            phone.setType(3);

                                            try {
                                                // Uses the mapping saved by earlier server replies;
                                                // a database error only leaves the contact
                                                // unmatched.
                                                String nick = MyDatabaseHelper.getInstance().getNickByPhoneNumber(formattedNumber);
                                                if (nick != null && !nick.isEmpty()) {
                                                    phone.setNick(nick);
                                                    phone.setMyContact(true);
                                                }
                                            } catch (RuntimeException e) {
                                                e.printStackTrace();
                                            }

                                            contacts.add(phone);
                                        }
                                    }
                                } catch (NumberParseException e) {
                                    // Numbers the library cannot parse are skipped.
                                    continue;
                                }

                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Closed after the loop; if anything in the block throws, the catch below
                        // closes it instead.
                        phones.close();
                    } catch (Exception e) {
                        if (phones != null) {
                            try {
                                phones.close();
                            } catch (Exception ex) {

                            }
                        }
                    }
                }

                Logger.log(TAG, "AsyncTask loading contacts finish");
                return contacts;
            }

            @Override
            protected void onPreExecute() {

                super.onPreExecute();
                if (AppController.DEBUG) Log.d(TAG, "onPreExecute");
                // Runs on the UI thread before the scan, so a reload during the scan shows friends
                // only, and results of earlier runs are not duplicated.
                contactList.clear();
            }

            @Override
            protected void onPostExecute(List<MyUser> contacts) {
                super.onPostExecute(contacts);

                Logger.log(TAG, "AsyncTask contacts loaded");

                // With no contacts nothing is sorted, looked up or reloaded; the list keeps what
                // the last load showed.
                if (contacts == null || contacts.size() == 0) {
                    return;
                }

                // Case-insensitive name order with null names first.
                Collections.sort(contacts, new Comparator<MyUser>() {
                    @Override
                    public int compare(MyUser u1, MyUser u2) {
                        if (u1.getName() == null) {
                            return u2.getName() == null ? 0 : -1;
                        }
                        if (u2.getName() == null) {
                            return 1;
                        }
                        return u1.getName().toLowerCase().compareTo(u2.getName().toLowerCase());
                    }
                });
                contactList.addAll(contacts);

                // verify follow
                setContactsFollow(contacts);
                // Reloads so the merged list picks up the new contacts.
                loadFriendsList();

                Logger.log(TAG, "AsyncTask contacts loaded finish");
            }


        }.execute();
    }

    /**
     * loadFriendsList appends contacts to the returned list, so it must be a fresh mutable list.
     */
    private List<MyUser> getFriendsList() {
        Logger.log(TAG, "getFriendsList");
        return MyDatabaseHelper.getInstance().getAllFriendUsers();
    }

    /**
     * Orders rows by a chain of rules: type 1 first, then rows flagged isMyContact, then type 4,
     * then other types, then type 3, with lowercase name as the final tie-break and null names
     * first. For example a matched contact precedes an unmatched type 4 user because the contact
     * rule is checked first.
     */
    private void sortList() {
        Logger.log(TAG, "sortList");
        Collections.sort(friendsList, new Comparator<MyUser>() {
            @Override
            public int compare(MyUser u1, MyUser u2) {

                if (u1.getType() == 1 && u2.getType() != 1) {
                    return -1;
                } else if (u2.getType() == 1 && u1.getType() != 1) {
                    return 1;
                } else if (u1.isMyContact() && !u2.isMyContact()) {
                    return -1;
                } else if (u2.isMyContact() && !u1.isMyContact()) {
                    return 1;
                } else if (u1.getType() == 4 && u2.getType() != 4) {
                    return -1;
                } else if (u2.getType() == 4 && u1.getType() != 4) {
                    return 1;
                } else if (u1.getType() != 3 && u2.getType() == 3) {
                    return -1;
                } else if (u2.getType() != 3 && u1.getType() == 3) {
                    return 1;
                } else {
                    if (u1.getName() == null) {
                        return u2.getName() == null ? 0 : -1;
                    }
                    if (u2.getName() == null) {
                        return 1;
                    }
                    return u1.getName().toLowerCase().compareTo(u2.getName().toLowerCase());
                }
            }
        });

        // Headers depend on which row is first in each group, so they are recomputed after every
        // sort.
        updateHeaders();

    }

    /**
     * The rebuild is posted with a 250 ms delay on the calling thread's looper; each call posts
     * its own runnable and none are cancelled, so several calls in a row rebuild the list several
     * times.
     */
    private void loadFriendsList() {
        Logger.log(TAG, "loadFriendsList");
        try {

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        // Reassigning friendsList drops any server search results appended
                        // earlier; the contact objects added next are shared with contactList, not
                        // copied.
                        friendsList = getFriendsList();

                        if (contactList != null) {
                            friendsList.addAll(contactList);
                        }

                        // Refilled in place so the filter keeps reading the same object.
                        completeFriendsList.clear();
                        completeFriendsList.addAll(friendsList);

                        sortList();

                        adp.notifyDataSetChanged();

                        swipeContainer.setRefreshing(false);

                        // Reapplies an active search so a reload does not show unfiltered rows;
                        // setFilter also restarts the server query.
                        if (lastFilter != null && !lastFilter.isEmpty()) {
                            setFilter(lastFilter);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }, 250);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        // Registers with the host; the cast requires the host to be MyMainActivity.
        super.onAttach(context);
        ((MyMainActivity) getActivity()).onFriendsFragmmentAttach(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_friends_list_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_search) {
            // The search item is not handled here; it is sent as a local broadcast with action 1
            // for whoever listens.
            Intent localIntent = new Intent("SEARCH_BAR_ACTIONS");
            localIntent.putExtra("EXTRA_ACTION", 1);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(localIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Linear scan with case-insensitive equality; returns the first match or null. Called once per
     * parsed number, so the contact scan is quadratic in the number of contacts.
     */
    private MyUser getUserByPhone(List<MyUser> contacts, String formattedNumber) {
        for (MyUser contact : contacts) {
            if (contact.getPhone().equalsIgnoreCase(formattedNumber)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Sends the phone numbers of visible contacts not yet known as app users to the server; the
     * reply is handled by responseListener, which marks matches.
     */
    private void loadVisibleUsersAvatars() {
        List<String> phoneList = new ArrayList<>();

        for (int i = mListStartItem; i <= mListEndItem; i++) {
            MyUser selectedItem = adp.getItem(i);
            if (selectedItem.getType() == 3 && !selectedItem.isMyContact()) {
                phoneList.add(selectedItem.getPhone());
            }
        }

        if (!phoneList.isEmpty()) {
            AppController.getInstance().getMyServicesController().getContacts(phoneList, responseListener);
        }
    }

    /**
     * Assigned in onCreate and shared by both contact lookups.
     */
    private ResponseListener responseListener;




    /**
     * Walks the list in display order and flags the first row of each of four groups: types other
     * than 3 and 4, matched contacts, unmatched contacts, and type 4. Every other row is cleared,
     * so stale flags from an earlier order disappear. It relies on sortList or the filter having
     * grouped the rows.
     */
    private void updateHeaders() {
        boolean headerOthersCreated = false;
        boolean headerContactsCreated = false;
        boolean headerFriendsCreated = false;
        boolean headerOthersUserCreated = false;
        for (MyUser user : friendsList) {
            if (!headerFriendsCreated && user.getType() != 3 && user.getType() != 4) {
                user.setHasHeader(true);
                headerFriendsCreated = true;
            } else if (!headerOthersCreated && user.getType() == 3 && user.isMyContact()) {
                user.setHasHeader(true);
                headerOthersCreated = true;
            } else if (!headerContactsCreated && user.getType() == 3 && !user.isMyContact()) {
                user.setHasHeader(true);
                headerContactsCreated = true;
            } else if (!headerOthersUserCreated && user.getType() == 4) {
                user.setHasHeader(true);
                headerOthersUserCreated = true;
            } else {
                user.setHasHeader(false);
            }
        }
    }

    /**
     * Starts a server search from page 0, clearing results and the paging guard left by the
     * previous query.
     */
    Runnable sendQuery = new Runnable() {

        @Override
        public void run() {

            Logger.log(TAG, "sendQuery");
            mIgnoreResult = false;

            mPage = 0;
            preLast = 0;
            filteredGlobalUsersList.clear();
            requestUserQuery(lastFilter);
        }
    };


    @Override
    public void refreshView() {

        // Debounced so bursts of refresh calls cause one sort and redraw.
        notifyAdapterDataSetChanged();
    }

    @Override
    public void applyRefreshing(boolean refreshing, boolean dismissLoading) {
    }

    @Override
    public void updateConversation(NotificationParams params) {

    }

    @Override
    public void updateConversationStatus(long lastMessageId, int unreadMessageCount, boolean isRead) {

    }

    @Override
    public void updateConversationStatus(NotificationParams params) {

    }

    @Override
    public void updateFriends(NotificationParams params) {
        // While searching, friend updates are ignored so a reload does not replace the search
        // results.
        if (inSearchMode) {
            return;
        }
        Logger.log(TAG, "updateFriends");
        loadFriendsList();
    }

    @Override
    public void onChannelListLoaded(boolean fromNetwork) {

    }

    public void setFilter(CharSequence text) {
        Logger.log(TAG, "setFilter: " + text);
        // Clearing lastRequest makes replies to earlier queries fail the sequence check in
        // requestUserQuery.
        lastFilter = text.toString();
        lastRequest = "";
        if (text != null && text.length() > 0) {
            swipeContainer.setEnabled(false);
            inSearchMode = true;
            stopScroll = false;
            if (adp != null) {
                // The local filter gives matches immediately, while the server query waits one
                // second after the last keystroke; typing "ab" quickly sends only one query, for
                // "ab".
                adp.getFilter().filter(text);
            }
            timerHandler.removeCallbacks(sendQuery);
            timerHandler.postDelayed(sendQuery, 1000);
        } else {
            // An empty filter leaves search mode, re-enables pull-to-refresh and reloads the full
            // list.
            swipeContainer.setEnabled(true);
            inSearchMode = false;
            mProgressBottom.setVisibility(View.GONE);
            loadFriendsList();
            filteredFriendsList.clear();
            filteredMyContactsList.clear();
            filteredContactsList.clear();
            filteredGlobalUsersList.clear();
        }
    }

    @Override
    public void closeCategoryFilter() {

    }

    @Override
    public void onSelected() {

    }

    @Override
    public void scrollTop() {
        // Scrolls only when at least one address book contact has been loaded.
        if (!contactList.isEmpty()) {
            if (listView != null) {
                listView.setSelection(0);
            }
        }
    }

    @Override
    public void applyFilter(CharSequence text, boolean applyCategoryChannelFilter) {
        Logger.log(TAG, "applyFilter: " + text);
        setFilter(text);
    }

    @Override
    public void searchBarOpened() {
        // Empties the visible list while the search bar is open and no text has been typed.
        friendsList.clear();
        adp.notifyDataSetChanged();
    }

    @Override
    public void searchBarClosed() {
        // Closing the search bar is handled as an empty filter.
        applyFilter("", false);
    }

    @Override
    public void clearSearch() {
        // Unlike setFilter with empty text, this leaves search mode flags and the pending query as
        // they were.
        lastFilter = "";
        friendsList.clear();
        adp.notifyDataSetChanged();
    }

    /**
     * Displays friendsList and provides the search filter that replaces it.
     */
    private class ConversationListAdapter extends BaseAdapter implements Filterable {

        @Override
        public int getCount() {

            if (friendsList != null) {
                return friendsList.size();
            }
            return 0;
        }

        @Override
        public MyUser getItem(int position) {
            return friendsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, so ids change whenever the list is resorted or filtered.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final MyUser item = getItem(position);

            Holder holder;

            // New rows cache their child views in a Holder; recycled rows reuse it.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.person_list_row, null);

                holder = new Holder();

                holder.name = (TextView) convertView.findViewById(R.id.listText);
                holder.nick = (TextView) convertView.findViewById(R.id.listSubText);

                holder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.listIcon);
                holder.imgOnlineBadge = (ImageView) convertView.findViewById(R.id.img_online_badge);

                holder.header = (ViewGroup) convertView.findViewById(R.id.header);
                holder.headerMargin = (ViewGroup) convertView.findViewById(R.id.margin);
                holder.headerTitle = (TextView) convertView.findViewById(R.id.title);

                holder.btnInvite = (Button) convertView.findViewById(R.id.btn_invite);

                holder.iconMyContact = (ImageView) convertView.findViewById(R.id.icon_my_contact);

                holder.parentView = (ViewGroup) convertView.findViewById(R.id.parent_view);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // During a search the matching text in name and nick is highlighted in the accent
            // color.
            if (lastFilter != null && !lastFilter.isEmpty()) {
                holder.name.setText(ChatUtils.applyHighlight(item.getName(), lastFilter, AppController.getColor(getActivity(), R.color.accentColor)));
                holder.nick.setText(ChatUtils.applyHighlight(item.getNick(), lastFilter, AppController.getColor(getActivity(), R.color.accentColor)));
            } else {
                holder.name.setText(item.getName());
                holder.nick.setText(item.getNick());
            }

            holder.nick.setVisibility(View.VISIBLE);
            holder.nick.setLines(1);
            // Reset on every bind because a recycled row keeps the previous row's visibility,
            // lines and listeners.
            holder.imgOnlineBadge.setVisibility(View.GONE);

            if (AppController.getInstance().isUserOnline(item.getNick())) {
                holder.imgOnlineBadge.setVisibility(View.VISIBLE);
            }

            // Header title follows the row's group; the friends title is the default for rows that
            // are neither type 3 nor type 4.
            if (item.hasHeader()) {

                String headerTitle = getString(R.string.friends);

                if (item.getType() == 3 && item.isMyContact()) {
                    headerTitle = getString(R.string.contacts_app_name);
                } else if (item.getType() == 3 && !item.isMyContact()) {
                    headerTitle = getString(R.string.other_contacts);
                } else if (item.getType() == 4) {
                    headerTitle = getString(R.string.other_users);
                }

                // The first row gets no top margin above its header.
                if (position == 0) {
                    holder.headerMargin.setVisibility(View.GONE);
                } else {
                    holder.headerMargin.setVisibility(View.VISIBLE);
                }

                holder.headerTitle.setText(headerTitle);
                holder.header.setVisibility(View.VISIBLE);
                holder.header.setClickable(true);
            } else {
                holder.header.setVisibility(View.GONE);
            }

            // Matched contacts show the nick with the phone on a second line; unmatched ones show
            // only the phone, highlighted during a search.
            if (item.getType() == 3) {
                if (item.isMyContact()) {
                    holder.nick.setLines(2);
                    // Appending after the nick text keeps any highlight on the nick and adds the
                    // phone unhighlighted.
                    holder.nick.append("\n" + item.getPhone());
                } else {
                    holder.nick.setText(item.getPhone());
                    if (lastFilter != null && !lastFilter.isEmpty()) {
                        holder.nick.setText(ChatUtils.applyHighlight(item.getPhone(), lastFilter, AppController.getColor(getActivity(), R.color.accentColor)));
                    } else {
                        holder.nick.setText(item.getPhone());
                    }
                }


                // Shows the address book thumbnail; Uri.EMPTY clears an image left by a recycled
                // row.
                if (item.getAvatarId() != null) {
                    holder.avatar.setImageURI(Uri.parse(item.getAvatarId()));
                } else {
                    holder.avatar.setImageURI(Uri.EMPTY);
                }

                holder.avatar.setOnClickListener(null);
                holder.avatar.setFocusable(false);

                // Matched contacts switch to the app avatar and open the profile when it is
                // tapped.
                if (item.isMyContact()) {
                    holder.avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(item.getNick())));
                    holder.btnInvite.setVisibility(View.GONE);
                    holder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MyMainActivity) getActivity()).showProfile(item.getNick());
                        }
                    });

                } else {
                    holder.iconMyContact.setVisibility(View.GONE);
                    holder.btnInvite.setVisibility(View.VISIBLE);
                    holder.btnInvite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // For unmatched contacts the nick is the E.164 number, so the SMS goes
                            // to that number; the invite placeholder is replaced by the invite
                            // link plus the stored invite token. Without an SMS app a toast is
                            // shown.
                            Uri uri = Uri.parse("smsto:" + item.getNick());
                            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                            it.putExtra("sms_body",
                                    getString(R.string.invite_friend_msg).replace("$LINK_INVITE_FRIEND$",
                                            getString(R.string.invite_link) + MyDatabaseHelper.getInstance().getConfigStringValue("invite_token")));
                            try {
                                startActivity(it);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getContext(), R.string.sms_app_not_found, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            } else {
                // Rows other than type 3 always use the app avatar and open the profile; the
                // invite button is hidden and its listener removed so a recycled contact row
                // cannot trigger an invite.
                holder.avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(item.getNick())));
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MyMainActivity) getActivity()).showProfile(item.getNick());
                    }
                });
                holder.iconMyContact.setVisibility(View.GONE);
                holder.btnInvite.setVisibility(View.GONE);
                holder.btnInvite.setOnClickListener(null);
                holder.btnInvite.setFocusable(false);
            }

            return convertView;
        }

        /**
         * Per the Filter contract, performFiltering runs on a worker thread and publishResults on
         * the UI thread.
         */
        Filter myFilter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {

                // Replaces the shown list with the result list, which for a non-null constraint is
                // a new list built in performFiltering.
                friendsList = (ArrayList<MyUser>) results.values;

                // With zero matches the adapter is invalidated instead of just notified.
                if (results.count > 0) {
                    updateHeaders();
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null constraint returns completeFriendsList itself as the result.
                if (constraint != null && completeFriendsList != null) {

                    ArrayList<MyUser> tempList = new ArrayList<>();

                    filteredFriendsList.clear();
                    filteredMyContactsList.clear();
                    filteredContactsList.clear();

                    for (int i = 0; i < completeFriendsList.size(); i++) {
                        MyUser user = completeFriendsList.get(i);
                        boolean add1 = false;

                        // Case-insensitive substring match on nick or name, e.g. "ana" matches the
                        // name "Mariana".
                        if (user.getNick() != null && user.getNick().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            add1 = true;
                        }

                        boolean add2 = false;

                        if (user.getName() != null && user.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            add2 = true;
                        }

                        if (add1 || add2) {
                            // Type 3 rows are split by isMyContact; every other type, including 1
                            // and 4, goes into the friends bucket.
                            if (user.getType() == 3) {
                                if (user.isMyContact()) {
                                    filteredMyContactsList.add(user);
                                } else {
                                    filteredContactsList.add(user);
                                }

                            } else {
                                filteredFriendsList.add(user);
                            }
                        }
                    }

                    // Only friends and matched contacts are shown right away; unmatched contacts
                    // wait in filteredContactsList until requestUserQuery receives the last server
                    // page. publishResults reruns updateHeaders over the whole result anyway.
                    if (filteredFriendsList.size() > 0) {
                        filteredFriendsList.get(0).setHasHeader(true);
                        tempList.addAll(filteredFriendsList);
                    }
                    if (filteredMyContactsList.size() > 0) {
                        filteredMyContactsList.get(0).setHasHeader(true);
                        tempList.addAll(filteredMyContactsList);
                    }

                    results.values = tempList;
                    results.count = tempList.size();

                } else {
                    results.values = completeFriendsList;
                    results.count = completeFriendsList.size();
                }

                return results;
            }
        };

        @Override
        public Filter getFilter() {
            return myFilter;
        }

    }

    /**
     * Child views of one row, cached via the row's tag.
     */
    private static class Holder {

        TextView name;
        TextView nick;

        ImageView imgOnlineBadge;

        SimpleDraweeView avatar;

        ViewGroup header;
        ViewGroup headerMargin;
        TextView headerTitle;

        Button btnInvite;

        ViewGroup parentView;

        ImageView iconMyContact;
    }


    /**
     * Each call cancels the pending run and schedules a new one, so the sort and redraw happen
     * once, one second after the last call.
     */
    private void notifyAdapterDataSetChanged() {
        if (AppController.DEBUG) Log.d(TAG, "notifyAdapterDataSetChanged");
        adapterDataSetChangedHandler.removeCallbacks(adapterDataSetChangedRunnable);
        adapterDataSetChangedHandler.postDelayed(adapterDataSetChangedRunnable, 1000);
    }


    /**
     * Sends all contact numbers to the server at most once per CONTACTS_UPDATE_INTERVAL_MS; the
     * reply goes to responseListener.
     */
    private void setContactsFollow(List<MyUser> contacts) {
        Logger.log(TAG, "setContactsFollow");
        // check time
        Long contactsUpdateTime = MyDatabaseHelper.getInstance().getConfigLongValue("last_update_contacts");
        // A missing timestamp means the lookup has never run, so it runs; otherwise it runs once
        // the stored time plus the interval is earlier than now.
        if (contactsUpdateTime == null || contactsUpdateTime + AppSettings.CONTACTS_UPDATE_INTERVAL_MS < AppController.getInstance().getCurrentTimeMillis()) {
            // load nicks of phone numbers
            List<String> phoneNumbers = new ArrayList<>();
            for (MyUser contact : contacts) {
                if (contact.getPhone() != null) {
                    phoneNumbers.add(contact.getPhone());
                }
            }
            Logger.log(TAG, "setContactsFollow CALLED");
            AppController.getInstance().getMyServicesController().getContacts(phoneNumbers, responseListener);
            // The timestamp is stored when the request is sent, not when the reply arrives.
            MyDatabaseHelper.getInstance().setConfigValue("last_update_contacts", Long.valueOf(AppController.getInstance().getCurrentTimeMillis()));
        }
    }

    /**
     * Sends one page of the server user search for the filter; the reply is shown only if it
     * answers the newest request.
     */
    private void requestUserQuery(String filter) {

        ResponseListener responseListener = new ResponseListener() {

            @Override
            public void onSuccess(final Object response, NotificationParams.NotificationType cmd) throws JSONException {
                try {
                    // Parsing and list changes happen on the UI thread; if the fragment is
                    // detached getActivity() is null, the exception is caught and the reply is
                    // dropped.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONArray data;
                                JSONObject headers;
                                mProgressBottom.setVisibility(View.GONE);
                                swipeContainer.setRefreshing(false);

                                Logger.log(TAG, "requestUserQuery: onSuccess: " + lastRequest);

                                JSONObject resp = (JSONObject) response;
                                try {
                                    headers = (JSONObject) resp.getJSONObject("header");
                                    // The sequence header is checked in two letter casings.
                                    String sequenceNumber = headers.optString("X-Sequence-Number", "");
                                    if (sequenceNumber.isEmpty()) {
                                        sequenceNumber = headers.optString("x-sequence-number", "");
                                    }

                                    Logger.log(TAG, "requestUserQuery: onSuccess: sequence: " + sequenceNumber);

                                    // Replies to superseded requests are dropped here; if the
                                    // header object is missing, the exception is caught, the check
                                    // is skipped and the reply is shown.
                                    if (!sequenceNumber.equalsIgnoreCase(lastRequest)) {
                                        Logger.log(TAG, "requestUserQuery - onSuccess IGNORE RESPONSE");
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                data = (JSONArray) resp.getJSONArray("body");
                                if (data != null) {
                                    List<MyUser> users = new ArrayList<>();
                                    for (int i = 0; i < data.length(); i++) {
                                        try {
                                            JSONObject refObj = data.getJSONObject(i);
                                            if (refObj != null) {
                                                // Each result becomes a type 4 user whose name
                                                // defaults to the nick.
                                                MyUser user = new MyUser(refObj.getString("nick"));
                                                if (refObj.has("name")) {
                                                    user.setName(refObj.getString("name"));
                                                } else {
                                                    user.setName(user.getNick());
                                                }
                                                if (refObj.has("avatar_id")) {
                                                    user.setAvatarId(refObj.getString("avatar_id"));
                                                }
                                                user.setType(4);
                                                if (!mIgnoreResult) {
                                                    users.add(user);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (users.size() > 0) {
                                        Logger.log(TAG, "requestUserQuery - onSuccess filteredGlobalUsersList: " + filteredGlobalUsersList.size());
                                        filteredGlobalUsersList.addAll(users);
                                        // Server users are appended after the local matches
                                        // already shown.
                                        friendsList.addAll(users);

                                        updateHeaders();

                                        adp.notifyDataSetChanged();
                                    }

                                    // A page shorter than PAGE_LIMIT is taken as the last one:
                                    // unmatched contacts are appended after the server users and
                                    // paging stops. With 12 results on page 0 this happens on the
                                    // first reply.
                                    if (data.length() < 30) {
                                        Logger.log(TAG, "requestUserQuery - onSuccess ZERO RESULTS");
                                        listView.setPadding(0, 0, 0, (int) (16 * getResources().getDisplayMetrics().density));
                                        friendsList.addAll(filteredContactsList);

                                        updateHeaders();

                                        adp.notifyDataSetChanged();

                                        stopScroll = true;
                                        if (mPage == 0) {
                                            if (AppController.DEBUG)
                                                Log.d(TAG, "requestUserQuery: onSuccess: length == 0 && page == 0");
                                        }
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object response, NotificationParams.NotificationType cmd) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBottom.setVisibility(View.GONE);
                            swipeContainer.setRefreshing(false);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Offset is PAGE_LIMIT * mPage, e.g. 60 for the third page.
        Logger.log(TAG, "requestUserQuery: " + filter + " - limit: " + PAGE_LIMIT + " - offset: " + (PAGE_LIMIT * mPage));

        mProgressBottom.setVisibility(View.VISIBLE);

        // Stored so the reply can be matched through its sequence header.
        lastRequest = AppController.getInstance().getMyServicesController().getUserQuery(filter, PAGE_LIMIT, PAGE_LIMIT * mPage, responseListener);
        Logger.log(TAG, "requestUserQuery: lastRequest: " + lastRequest);

        // Cleared by both the success and error callbacks.
        swipeContainer.setRefreshing(true);
    }


}
