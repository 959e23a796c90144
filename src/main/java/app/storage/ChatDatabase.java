/*
 * Keeps one SQLite store per active account, built on SQLiteOpenHelper, for users, private and
 * group messages, invites, groups and their members, recorded media, per-channel counters and file
 * transfers. initialize must run first, after UserConfDb.instance exists: it picks the account's
 * database file name, moves any files of the default database to that name, and sets the shared
 * instance. Callers then reach the helper through instance or getInstance. onCreate, onDowngrade,
 * recreateTables and the fallbacks in onUpgrade each hold their own copy of the CREATE statements,
 * so a schema change must be made in all of them, plus a new upgrade step and a higher version in
 * the constructor. Setting accessors, except the double ones, send keys accepted by
 * AppSettings.isKnownSettingKey to UserConfDb and keep other keys in the local my_settings table.
 * Most methods are synchronized on this object, and the read-then-write upserts and counters
 * depend on that lock to stay consistent.
 */
package app.storage;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import app.call.audio.AppSettings;
import app.call.audio.UserAccount;
import app.util.MessageActions;
import app.model.CachedChannel;
import app.model.CallRequest;
import app.model.ChatMessage;
import app.model.ChatMessage2;
import app.model.GroupInfo;
import app.model.MessageReceipt;
import app.model.RecordingItem;
import app.model.User;
import app.storage.DbUpgradeHelper;
import app.util.BaseMedia;
import app.util.Logger2;

public class ChatDatabase extends SQLiteOpenHelper
{
    /**
     * Shared helper, set once by initialize and not cleared in this class; it stays null until
     * initialize has run, and getInstance returns the same field.
     */
    public static ChatDatabase instance = null;

    /**
     * A call made once the instance exists does nothing. Any other call resolves the database name
     * from the active account, moves the default files to that name when it differs, and then
     * constructs the helper without opening the database.
     */
    public static void initialize(final Application context){
        if(instance==null) {
            int currentVersion = AppSettings.revision;

            // Dereferences UserConfDb.instance directly, so UserConfDb must be initialized before
            // this call. With no active account the default name my_database is kept and no files
            // are moved.
            final UserAccount activeAccount = UserConfDb.instance.getActiveUser();

            String databaseName = "my_database";

            if(activeAccount!=null){
                databaseName = activeAccount.getDatabaseName();
                // The comparison ignores case, so an account whose database name is my_database in
                // any letter case skips the file move and opens the default file.
                if(!"my_database".equalsIgnoreCase(databaseName)) {

                    // Move the files of the default database over to the account's database name
                    try {
                        // Selects every file in the database directory whose name begins with
                        // my_database: the main file and any companion file that uses it as a
                        // prefix, such as a journal file.
                        FilenameFilter filenameFilter = new FilenameFilter() {

                            @Override
                            public boolean accept(File dir, String name) {

                                return name.startsWith("my_database");
                            }
                        };
                        // The directory is taken from the default database's path, so the search
                        // runs in the same folder where the account database will live.
                        File file = new File(context.getDatabasePath("my_database").getParent());
                        File[] files = file.listFiles(filenameFilter);

                        for (File file_x : files) {
                            try {
                                String sourceName = file_x.getName();
                                // The destination keeps the suffix after my_database. For an
                                // account name acct_db, the file my_database-journal becomes
                                // acct_db-journal and my_database itself becomes acct_db.
                                File destFile = context.getDatabasePath(databaseName.concat(sourceName.replace("my_database", "")));

                                // Existing account files are left alone: a file is moved only when
                                // the destination is absent, so a later initialize with the same
                                // account never overwrites that account's data.
                                if(file_x.exists() && !destFile.exists()) {
                                    file_x.renameTo(destFile);
                                }

                            } catch (Exception e) {
                                // A failure on one file is logged and the loop goes on to the next
                                // file, so one locked or unreadable file does not stop the others
                                // from moving.
                                e.printStackTrace();
                                Logger2.d(e);
                            }
                        }

                    } catch (Exception e) {
                        // Failures outside the per-file loop are logged, and the helper is still
                        // constructed below with the account's name.
                        e.printStackTrace();
                        Logger2.d(e);
                    }

                }
            }


            // Only the helper object is built here. SQLiteOpenHelper opens the file, and runs
            // onCreate, onUpgrade or onDowngrade, on the first getReadableDatabase or
            // getWritableDatabase call.
            instance = new ChatDatabase(context,databaseName);
        }
    }

    /**
     * The schema version is fixed at 51 for every database name. onUpgrade compares a file's
     * stored version with this number, so adding an upgrade step means raising it to that step's
     * version.
     */
    public ChatDatabase(Context context, String database) {
        super(context, database, null, 51);
    }

    /**
     * Returns the same field that initialize sets, so it is null when called before initialize.
     */
    public static ChatDatabase getInstance() {
        return instance;
    }

    /**
     * Runs only for a database file with no schema yet. It creates all ten tables directly in
     * their newest layout, so a fresh install passes through none of the onUpgrade steps.
     */
    @Override
    public void onCreate(SQLiteDatabase p_1_db) {

        // The nick column is UNIQUE. The writers in this class lowercase a nick before using it,
        // so a nick stored in mixed case would not be found by getUser, which also lowercases.
        p_1_db.execSQL("CREATE TABLE my_user(nick TEXT UNIQUE NOT NULL ,name TEXT,avatar_id TEXT,following INTEGER DEFAULT 0,follower INTEGER DEFAULT 0,blocked INTEGER DEFAULT 0,chatting INTEGER DEFAULT 0,irm_user INTEGER DEFAULT 0,last_update INTEGER, phone_number TEXT, is_bot INTEGER DEFAULT 0, away_since INTEGER DEFAULT 0, lives INTEGER DEFAULT 0)");

        // seq is an AUTOINCREMENT key, so SQLite hands out increasing values and does not reuse
        // the seq of a deleted row. getMessages and getConversations order and page by this
        // column.
        p_1_db.execSQL("CREATE TABLE my_private_message(seq INTEGER PRIMARY KEY AUTOINCREMENT,source_id INTEGER,target_user TEXT NOT NULL ,sender TEXT,message TEXT,status INTEGER,direction INTEGER,is_group INTEGER,timestamp INTEGER,media_thumb_uri TEXT,media_uri TEXT,media_type INTEGER,media_downloaded INTEGER,media_recorded INTEGER,media_duration INTEGER,media_size INTEGER,proposal_href TEXT,proposal_price TEXT,optional_text_1 TEXT,optional_text_2 TEXT,optional_text_3 TEXT,optional_text_4 TEXT,optional_text_5 TEXT,notice INTEGER,file_id TEXT,media_online_url TEXT,from_web_chat INTEGER,web_code TEXT,web_push_seq INTEGER)");

        p_1_db.execSQL("CREATE TABLE my_invite(source TEXT NOT NULL ,id TEXT,type INTEGER,channel TEXT,password TEXT,topic TEXT,message TEXT,status INTEGER,timestamp INTEGER,group_id TEXT,is_group INTEGER)");

        p_1_db.execSQL("CREATE TABLE my_groups(id TEXT NOT NULL,name TEXT,avatar TEXT,mute INTEGER,owner INTEGER,admin INTEGER,locked INTEGER,broadcast INTEGER,broadcast_followers INTEGER, token TEXT)");

        // The composite primary key allows one row per group and nick. A second insert of the same
        // pair fails, and saveGroupWithMembers relies on that when a member list holds duplicates.
        p_1_db.execSQL("CREATE TABLE my_group_user(group_id TEXT  NOT NULL, nick TEXT NOT NULL, FOREIGN KEY (group_id) REFERENCES my_groups(id), FOREIGN KEY (nick) REFERENCES my_user(nick), PRIMARY KEY (group_id,nick))");

        // One row per key. The local setting setters depend on this and check for an existing row
        // before choosing update or insert.
        p_1_db.execSQL("CREATE TABLE my_settings(key TEXT UNIQUE NOT NULL ,value TEXT)");

        p_1_db.execSQL("CREATE TABLE my_cls_media(id TEXT NOT NULL UNIQUE,awsid TEXT,name TEXT,channel TEXT,duration INTEGER,type INTEGER,status INTEGER,timestamp INTEGER)");

        // One receipt row per group, message and nick, matching the three-part lookup in
        // getGroupMessageStatus.
        p_1_db.execSQL("CREATE TABLE my_group_message_status(group_id TEXT  NOT NULL, message_id INTEGER, nick TEXT NOT NULL, status INTEGER, ts_received INTEGER, ts_read INTEGER, FOREIGN KEY (group_id) REFERENCES my_groups(id), FOREIGN KEY (message_id) REFERENCES my_private_message(seq), FOREIGN KEY (nick) REFERENCES my_user(nick), PRIMARY KEY (group_id,message_id,nick))");

        // channel is the primary key, so each channel name has at most one row. Every channel
        // setter checks channelExists to choose update or insert, because a second insert would
        // fail.
        p_1_db.execSQL("CREATE TABLE my_channel(channel TEXT  NOT NULL, last_ts INTEGER, featured_id TEXT, avatar_id TEXT, event_ts INTEGER, event_title TEXT, event_description TEXT, quiz_id INTEGER, quiz_data TEXT, poll_id INTEGER, poll_data TEXT, sent_messages_count INTEGER, last_sent_message_ts INTEGER, tx_seconds_used INTEGER, last_tx_ts INTEGER, unsubscribed INTEGER, PRIMARY KEY (channel))");

        p_1_db.execSQL("CREATE TABLE file_transfer(file TEXT  NOT NULL, date_added_ts INTEGER, expiration_date_ts INTEGER, file_id TEXT, file_name TEXT)");

        // An index failure is logged but does not abort onCreate, so the tables above still exist
        // even when an index could not be built.
        try {
            MessageActions.createIndexes(p_1_db);
        }
        catch (SQLiteException e){
            e.printStackTrace();
            Log.w("DATABASELOG", e.getMessage());
        }

        // Kept in its own try so a failure in the message indexes above does not stop the file
        // index from being built.
        try {
            MessageActions.createFileIndex(p_1_db);
        }
        catch (SQLiteException e){
            e.printStackTrace();
            Log.w("DATABASELOG", e.getMessage());
        }

    }

    /**
     * Replaces the base class behavior, which throws on a downgrade. Any file with a higher
     * version than the constructor's is wiped: every table, my_settings included, is dropped and
     * onCreate rebuilds the empty schema, so all local data is lost.
     */
    @Override
    public void onDowngrade(SQLiteDatabase p_1_db, int p_2_oldV, int p_3_newV) {

        p_1_db.execSQL("DROP TABLE IF EXISTS my_user");
        p_1_db.execSQL("DROP TABLE IF EXISTS my_private_message");
        p_1_db.execSQL("DROP TABLE IF EXISTS my_invite");
        p_1_db.execSQL("DROP TABLE IF EXISTS my_groups");
        p_1_db.execSQL("DROP TABLE IF EXISTS my_group_user");
        p_1_db.execSQL("DROP TABLE IF EXISTS my_settings");
        p_1_db.execSQL("DROP TABLE IF EXISTS my_cls_media");
        p_1_db.execSQL("DROP TABLE IF EXISTS my_group_message_status");
        p_1_db.execSQL("DROP TABLE IF EXISTS my_channel");
        p_1_db.execSQL("DROP TABLE IF EXISTS file_transfer");

        onCreate(p_1_db);
    }

    /**
     * Applies the steps between oldVersion and newVersion in ascending order inside the
     * transaction that SQLiteOpenHelper opens. Each step tries a small change such as ALTER TABLE
     * ADD COLUMN or CREATE TABLE. On SQLiteException it hands the exception, the table's DROP
     * statement and its full current CREATE statement to DbUpgradeHelper.recreateTable.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.d("DBLOG", "oldVersion: " + oldVersion + " newVersion: " + newVersion);

        // Files older than version 20 get no stepwise migration: every table except my_settings is
        // dropped and rebuilt, my_settings is reset too (second argument true), and the steps
        // below are skipped.
        if(oldVersion < 20){
            recreateTables(db, true);
            return;
        }

        // Each step runs when its version N satisfies oldVersion < N <= newVersion. Upgrading from
        // 45 to 51, for example, runs the blocks for 46, 47, 49, 50 and 51 and skips the rest.
        if(newVersion >= 21 && oldVersion < 21) {

            try {
                // SQLite rejects adding a column that already exists, so a table that already has
                // phone_number lands in the catch branch instead of being changed.
                db.execSQL("ALTER TABLE my_user ADD COLUMN phone_number TEXT");
            } catch(SQLiteException e) {
                // The CREATE text passed here must match my_user in onCreate, because it is the
                // layout used when this fallback applies.
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_user",
                        "CREATE TABLE my_user(nick TEXT UNIQUE NOT NULL ,name TEXT,avatar_id TEXT,following INTEGER DEFAULT 0,follower INTEGER DEFAULT 0,blocked INTEGER DEFAULT 0,chatting INTEGER DEFAULT 0,irm_user INTEGER DEFAULT 0,last_update INTEGER, phone_number TEXT, is_bot INTEGER DEFAULT 0, away_since INTEGER DEFAULT 0, lives INTEGER DEFAULT 0)");
                // After the my_user fallback, the last_update_relations setting is removed; the
                // same removal follows the my_user fallbacks at versions 34 and 47.
                deleteSetting("last_update_relations");
            }

        }

        if(newVersion >= 22 && oldVersion < 22) {

            try {
                // The two ALTER statements run in order; if the first throws, the second is not
                // attempted and the whole table goes to the fallback.
                db.execSQL("ALTER TABLE my_groups ADD COLUMN broadcast INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE my_groups ADD COLUMN broadcast_followers INTEGER DEFAULT 0");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_groups",
                        "CREATE TABLE my_groups(id TEXT NOT NULL,name TEXT,avatar TEXT,mute INTEGER,owner INTEGER,admin INTEGER,locked INTEGER,broadcast INTEGER,broadcast_followers INTEGER, token TEXT)");
            }

        }

        if(newVersion >= 23 && oldVersion < 23) {

            try {
                // Unlike the other steps, this one drops my_cls_media with no check, so any media
                // rows stored before version 23 are removed on this upgrade.
                db.execSQL("DROP TABLE IF EXISTS my_cls_media");
                db.execSQL("CREATE TABLE my_cls_media(id TEXT NOT NULL UNIQUE,awsid TEXT,name TEXT,channel TEXT,duration INTEGER,type INTEGER,status INTEGER,timestamp INTEGER)");
            } catch(SQLiteException e) {
                e.printStackTrace();
            }

        }

        if(newVersion >= 24 && oldVersion < 24) {

            try {
                // Same pattern as the other my_private_message steps: if either column already
                // exists, the fallback receives the full, newest message table layout.
                db.execSQL("ALTER TABLE my_private_message ADD COLUMN proposal_href TEXT");
                db.execSQL("ALTER TABLE my_private_message ADD COLUMN proposal_price TEXT");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_private_message",
                        "CREATE TABLE my_private_message(seq INTEGER PRIMARY KEY AUTOINCREMENT,source_id INTEGER,target_user TEXT NOT NULL ,sender TEXT,message TEXT,status INTEGER,direction INTEGER,is_group INTEGER,timestamp INTEGER,media_thumb_uri TEXT,media_uri TEXT,media_type INTEGER,media_downloaded INTEGER,media_recorded INTEGER,media_duration INTEGER,media_size INTEGER,proposal_href TEXT,proposal_price TEXT,optional_text_1 TEXT,optional_text_2 TEXT,optional_text_3 TEXT,optional_text_4 TEXT,optional_text_5 TEXT,notice INTEGER,file_id TEXT,media_online_url TEXT,from_web_chat INTEGER,web_code TEXT,web_push_seq INTEGER)");
            }
        }

        if(newVersion >= 25 && oldVersion < 25) {

            try {
                // awsid and status hold the values setMediaAwsId and setMediaStatus write; a
                // failure here hands my_cls_media to the fallback.
                db.execSQL("ALTER TABLE my_cls_media ADD COLUMN awsid TEXT");
                db.execSQL("ALTER TABLE my_cls_media ADD COLUMN status INTEGER");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_cls_media",
                        "CREATE TABLE my_cls_media(id TEXT NOT NULL UNIQUE,awsid TEXT,name TEXT,channel TEXT,duration INTEGER,type INTEGER,status INTEGER,timestamp INTEGER)");
            }
        }

        if(newVersion >= 26 && oldVersion < 26) {

            try {
                // The five optional text columns are added one by one; a failure on any of them
                // skips the rest and sends the table to the fallback.
                db.execSQL("ALTER TABLE my_private_message ADD COLUMN optional_text_1 TEXT");
                db.execSQL("ALTER TABLE my_private_message ADD COLUMN optional_text_2 TEXT");
                db.execSQL("ALTER TABLE my_private_message ADD COLUMN optional_text_3 TEXT");
                db.execSQL("ALTER TABLE my_private_message ADD COLUMN optional_text_4 TEXT");
                db.execSQL("ALTER TABLE my_private_message ADD COLUMN optional_text_5 TEXT");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_private_message",
                        "CREATE TABLE my_private_message(seq INTEGER PRIMARY KEY AUTOINCREMENT,source_id INTEGER,target_user TEXT NOT NULL ,sender TEXT,message TEXT,status INTEGER,direction INTEGER,is_group INTEGER,timestamp INTEGER,media_thumb_uri TEXT,media_uri TEXT,media_type INTEGER,media_downloaded INTEGER,media_recorded INTEGER,media_duration INTEGER,media_size INTEGER,proposal_href TEXT,proposal_price TEXT,optional_text_1 TEXT,optional_text_2 TEXT,optional_text_3 TEXT,optional_text_4 TEXT,optional_text_5 TEXT,notice INTEGER,file_id TEXT,media_online_url TEXT,from_web_chat INTEGER,web_code TEXT,web_push_seq INTEGER)");
            }
        }

        if(newVersion >= 27 && oldVersion < 27) {

            try {
                // Existing rows get notice = 0 through the column default.
                db.execSQL("ALTER TABLE my_private_message ADD COLUMN notice INTEGER DEFAULT 0");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_private_message",
                        "CREATE TABLE my_private_message(seq INTEGER PRIMARY KEY AUTOINCREMENT,source_id INTEGER,target_user TEXT NOT NULL ,sender TEXT,message TEXT,status INTEGER,direction INTEGER,is_group INTEGER,timestamp INTEGER,media_thumb_uri TEXT,media_uri TEXT,media_type INTEGER,media_downloaded INTEGER,media_recorded INTEGER,media_duration INTEGER,media_size INTEGER,proposal_href TEXT,proposal_price TEXT,optional_text_1 TEXT,optional_text_2 TEXT,optional_text_3 TEXT,optional_text_4 TEXT,optional_text_5 TEXT,notice INTEGER,file_id TEXT,media_online_url TEXT,from_web_chat INTEGER,web_code TEXT,web_push_seq INTEGER)");
            }
        }

        if(newVersion >= 28 && oldVersion < 28) {

            try {
                // CREATE TABLE fails when the table already exists, which sends that case to the
                // fallback with the same statement.
                db.execSQL("CREATE TABLE my_group_message_status(group_id TEXT  NOT NULL, message_id INTEGER, nick TEXT NOT NULL, status INTEGER, ts_received INTEGER, ts_read INTEGER, FOREIGN KEY (group_id) REFERENCES my_groups(id), FOREIGN KEY (message_id) REFERENCES my_private_message(seq), FOREIGN KEY (nick) REFERENCES my_user(nick), PRIMARY KEY (group_id,message_id,nick))");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_group_message_status",
                        "CREATE TABLE my_group_message_status(group_id TEXT  NOT NULL, message_id INTEGER, nick TEXT NOT NULL, status INTEGER, ts_received INTEGER, ts_read INTEGER, FOREIGN KEY (group_id) REFERENCES my_groups(id), FOREIGN KEY (message_id) REFERENCES my_private_message(seq), FOREIGN KEY (nick) REFERENCES my_user(nick), PRIMARY KEY (group_id,message_id,nick))");
            }
        }

        if(newVersion >= 29 && oldVersion < 29) {

            try {
                db.execSQL("ALTER TABLE my_private_message ADD COLUMN file_id TEXT");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_private_message",
                        "CREATE TABLE my_private_message(seq INTEGER PRIMARY KEY AUTOINCREMENT,source_id INTEGER,target_user TEXT NOT NULL ,sender TEXT,message TEXT,status INTEGER,direction INTEGER,is_group INTEGER,timestamp INTEGER,media_thumb_uri TEXT,media_uri TEXT,media_type INTEGER,media_downloaded INTEGER,media_recorded INTEGER,media_duration INTEGER,media_size INTEGER,proposal_href TEXT,proposal_price TEXT,optional_text_1 TEXT,optional_text_2 TEXT,optional_text_3 TEXT,optional_text_4 TEXT,optional_text_5 TEXT,notice INTEGER,file_id TEXT,media_online_url TEXT,from_web_chat INTEGER,web_code TEXT,web_push_seq INTEGER)");
            }
        }

        if(newVersion >= 30 && oldVersion < 30) {

            try {
                // On a path from below 30, this CREATE already includes every my_channel column,
                // so the later my_channel ALTER steps at 31, 44, 46, 49 and 50 meet existing
                // columns and go to their fallbacks.
                db.execSQL("CREATE TABLE my_channel(channel TEXT  NOT NULL, last_ts INTEGER, featured_id TEXT, avatar_id TEXT, event_ts INTEGER, event_title TEXT, event_description TEXT, quiz_id INTEGER, quiz_data TEXT, poll_id INTEGER, poll_data TEXT, sent_messages_count INTEGER, last_sent_message_ts INTEGER, tx_seconds_used INTEGER, last_tx_ts INTEGER, unsubscribed INTEGER, PRIMARY KEY (channel))");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_channel",
                        "CREATE TABLE my_channel(channel TEXT  NOT NULL, last_ts INTEGER, featured_id TEXT, avatar_id TEXT, event_ts INTEGER, event_title TEXT, event_description TEXT, quiz_id INTEGER, quiz_data TEXT, poll_id INTEGER, poll_data TEXT, sent_messages_count INTEGER, last_sent_message_ts INTEGER, tx_seconds_used INTEGER, last_tx_ts INTEGER, unsubscribed INTEGER, PRIMARY KEY (channel))");
            }
        }

        if(newVersion >= 31 && oldVersion < 31) {

            try {
                // For a file already at version 30, these two columns are added in place and the
                // existing channel rows remain.
                db.execSQL("ALTER TABLE my_channel ADD COLUMN featured_id TEXT");
                db.execSQL("ALTER TABLE my_channel ADD COLUMN avatar_id TEXT");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_channel",
                        "CREATE TABLE my_channel(channel TEXT  NOT NULL, last_ts INTEGER, featured_id TEXT, avatar_id TEXT, event_ts INTEGER, event_title TEXT, event_description TEXT, quiz_id INTEGER, quiz_data TEXT, poll_id INTEGER, poll_data TEXT, sent_messages_count INTEGER, last_sent_message_ts INTEGER, tx_seconds_used INTEGER, last_tx_ts INTEGER, unsubscribed INTEGER, PRIMARY KEY (channel))");
            }
        }

        if(newVersion >= 32 && oldVersion < 32) {

            try {
                // group_id and is_group are read back by the invite readers; a failure here passes
                // my_invite to the fallback.
                db.execSQL("ALTER TABLE my_invite ADD COLUMN group_id TEXT");
                db.execSQL("ALTER TABLE my_invite ADD COLUMN is_group INTEGER");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_invite",
                        "CREATE TABLE my_invite(source TEXT NOT NULL ,id TEXT,type INTEGER,channel TEXT,password TEXT,topic TEXT,message TEXT,status INTEGER,timestamp INTEGER,group_id TEXT,is_group INTEGER)");
            }
        }

        if(newVersion >= 33 && oldVersion < 33) {

            try {
                // On a path that also ran step 23, the channel column already exists, so this
                // ALTER fails and the fallback applies.
                db.execSQL("ALTER TABLE my_cls_media ADD COLUMN channel TEXT");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_cls_media",
                        "CREATE TABLE my_cls_media(id TEXT NOT NULL UNIQUE,awsid TEXT,name TEXT,channel TEXT,duration INTEGER,type INTEGER,status INTEGER,timestamp INTEGER)");
            }
        }

        if(newVersion >= 34 && oldVersion < 34) {

            try {
                // Existing users get is_bot = 0 through the default, which isBotUser reads as
                // false.
                db.execSQL("ALTER TABLE my_user ADD COLUMN is_bot INTEGER DEFAULT 0");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_user",
                        "CREATE TABLE my_user(nick TEXT UNIQUE NOT NULL ,name TEXT,avatar_id TEXT,following INTEGER DEFAULT 0,follower INTEGER DEFAULT 0,blocked INTEGER DEFAULT 0,chatting INTEGER DEFAULT 0,irm_user INTEGER DEFAULT 0,last_update INTEGER, phone_number TEXT, is_bot INTEGER DEFAULT 0, away_since INTEGER DEFAULT 0, lives INTEGER DEFAULT 0)");
                deleteSetting("last_update_relations");
            }

        }

        if(newVersion >= 35 && oldVersion < 35) {

            try {
                // The new column stores what addPrivateMessage writes from fileUrl.
                db.execSQL("ALTER TABLE my_private_message ADD COLUMN media_online_url TEXT");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_private_message",
                        "CREATE TABLE my_private_message(seq INTEGER PRIMARY KEY AUTOINCREMENT,source_id INTEGER,target_user TEXT NOT NULL ,sender TEXT,message TEXT,status INTEGER,direction INTEGER,is_group INTEGER,timestamp INTEGER,media_thumb_uri TEXT,media_uri TEXT,media_type INTEGER,media_downloaded INTEGER,media_recorded INTEGER,media_duration INTEGER,media_size INTEGER,proposal_href TEXT,proposal_price TEXT,optional_text_1 TEXT,optional_text_2 TEXT,optional_text_3 TEXT,optional_text_4 TEXT,optional_text_5 TEXT,notice INTEGER,file_id TEXT,media_online_url TEXT,from_web_chat INTEGER,web_code TEXT,web_push_seq INTEGER)");
            }

        }

        if(newVersion >= 36 && oldVersion < 36) {

            try {
                // Existing messages get from_web_chat = 0 through the default.
                db.execSQL("ALTER TABLE my_private_message ADD COLUMN from_web_chat INTEGER DEFAULT 0");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_private_message",
                        "CREATE TABLE my_private_message(seq INTEGER PRIMARY KEY AUTOINCREMENT,source_id INTEGER,target_user TEXT NOT NULL ,sender TEXT,message TEXT,status INTEGER,direction INTEGER,is_group INTEGER,timestamp INTEGER,media_thumb_uri TEXT,media_uri TEXT,media_type INTEGER,media_downloaded INTEGER,media_recorded INTEGER,media_duration INTEGER,media_size INTEGER,proposal_href TEXT,proposal_price TEXT,optional_text_1 TEXT,optional_text_2 TEXT,optional_text_3 TEXT,optional_text_4 TEXT,optional_text_5 TEXT,notice INTEGER,file_id TEXT,media_online_url TEXT,from_web_chat INTEGER,web_code TEXT,web_push_seq INTEGER)");
            }

        }

        if(newVersion >= 37 && oldVersion < 37) {

            try {
                // web_push_seq is added before web_code; a failure on the first skips the second.
                db.execSQL("ALTER TABLE my_private_message ADD COLUMN web_push_seq INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE my_private_message ADD COLUMN web_code TEXT");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_private_message",
                        "CREATE TABLE my_private_message(seq INTEGER PRIMARY KEY AUTOINCREMENT,source_id INTEGER,target_user TEXT NOT NULL ,sender TEXT,message TEXT,status INTEGER,direction INTEGER,is_group INTEGER,timestamp INTEGER,media_thumb_uri TEXT,media_uri TEXT,media_type INTEGER,media_downloaded INTEGER,media_recorded INTEGER,media_duration INTEGER,media_size INTEGER,proposal_href TEXT,proposal_price TEXT,optional_text_1 TEXT,optional_text_2 TEXT,optional_text_3 TEXT,optional_text_4 TEXT,optional_text_5 TEXT,notice INTEGER,file_id TEXT,media_online_url TEXT,from_web_chat INTEGER,web_code TEXT,web_push_seq INTEGER)");
            }

        }

        // Unlike the other steps, the lower bound is 43, so every upgrade from a version between
        // 20 and 42 rebuilds the message indexes. Errors are logged and the upgrade continues.
        if(newVersion >= 38 && oldVersion < 43) {

            try {
                Log.w("DATABASELOG", "createIndexes: oldVersion: " + oldVersion + " - newVersion: " + newVersion);
                MessageActions.createIndexes(db);
            } catch(SQLiteException e) {
                e.printStackTrace();
                Log.w("DATABASELOG", e.getMessage());
            }

        }

        if(newVersion >= 44 && oldVersion < 44) {

            try {
                // Existing channels get event_ts = 0, which getEventChannels excludes because it
                // only selects event_ts > 0.
                db.execSQL("ALTER TABLE my_channel ADD COLUMN event_ts INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE my_channel ADD COLUMN event_title TEXT");
                db.execSQL("ALTER TABLE my_channel ADD COLUMN event_description TEXT");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_channel",
                        "CREATE TABLE my_channel(channel TEXT  NOT NULL, last_ts INTEGER, featured_id TEXT, avatar_id TEXT, event_ts INTEGER, event_title TEXT, event_description TEXT, quiz_id INTEGER, quiz_data TEXT, poll_id INTEGER, poll_data TEXT, sent_messages_count INTEGER, last_sent_message_ts INTEGER, tx_seconds_used INTEGER, last_tx_ts INTEGER, unsubscribed INTEGER, PRIMARY KEY (channel))");
            }
        }

        if(newVersion >= 45 && oldVersion < 45) {

            try {
                // token is what saveGroup fills from the group's description and getGroup reads
                // back.
                db.execSQL("ALTER TABLE my_groups ADD COLUMN token TEXT");
            } catch(SQLiteException e) {

                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_groups",
                        "CREATE TABLE my_groups(id TEXT NOT NULL,name TEXT,avatar TEXT,mute INTEGER,owner INTEGER,admin INTEGER,locked INTEGER,broadcast INTEGER,broadcast_followers INTEGER, token TEXT)");
            }
        }

        if(newVersion >= 46 && oldVersion < 46) {

            try {
                // quiz and poll ids start at 0 for existing channels; the data columns start as
                // NULL.
                db.execSQL("ALTER TABLE my_channel ADD COLUMN quiz_id INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE my_channel ADD COLUMN quiz_data TEXT");
                db.execSQL("ALTER TABLE my_channel ADD COLUMN poll_id INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE my_channel ADD COLUMN poll_data TEXT");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_channel",
                        "CREATE TABLE my_channel(channel TEXT  NOT NULL, last_ts INTEGER, featured_id TEXT, avatar_id TEXT, event_ts INTEGER, event_title TEXT, event_description TEXT, quiz_id INTEGER, quiz_data TEXT, poll_id INTEGER, poll_data TEXT, sent_messages_count INTEGER, last_sent_message_ts INTEGER, tx_seconds_used INTEGER, last_tx_ts INTEGER, unsubscribed INTEGER, PRIMARY KEY (channel))");
            }
        }

        if(newVersion >= 47 && oldVersion < 47) {

            try {
                // away_since and lives default to 0 for existing users.
                db.execSQL("ALTER TABLE my_user ADD COLUMN away_since INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE my_user ADD COLUMN lives INTEGER DEFAULT 0");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_user",
                        "CREATE TABLE my_user(nick TEXT UNIQUE NOT NULL ,name TEXT,avatar_id TEXT,following INTEGER DEFAULT 0,follower INTEGER DEFAULT 0,blocked INTEGER DEFAULT 0,chatting INTEGER DEFAULT 0,irm_user INTEGER DEFAULT 0,last_update INTEGER, phone_number TEXT, is_bot INTEGER DEFAULT 0, away_since INTEGER DEFAULT 0, lives INTEGER DEFAULT 0)");
                deleteSetting("last_update_relations");
            }

        }

        if(newVersion >= 49 && oldVersion < 49) {

            try {
                // The four counter columns default to 0, which the channel counter methods read
                // for existing channels.
                db.execSQL("ALTER TABLE my_channel ADD COLUMN sent_messages_count INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE my_channel ADD COLUMN last_sent_message_ts INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE my_channel ADD COLUMN tx_seconds_used INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE my_channel ADD COLUMN last_tx_ts INTEGER DEFAULT 0");
            } catch (SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_channel",
                        "CREATE TABLE my_channel(channel TEXT  NOT NULL, last_ts INTEGER, featured_id TEXT, avatar_id TEXT, event_ts INTEGER, event_title TEXT, event_description TEXT, quiz_id INTEGER, quiz_data TEXT, poll_id INTEGER, poll_data TEXT, sent_messages_count INTEGER, last_sent_message_ts INTEGER, tx_seconds_used INTEGER, last_tx_ts INTEGER, unsubscribed INTEGER, PRIMARY KEY (channel))");
            }

        }

        if(newVersion >= 50 && oldVersion < 50) {

            try {
                // Existing channels get unsubscribed = 0 through the default.
                db.execSQL("ALTER TABLE my_channel ADD COLUMN unsubscribed INTEGER DEFAULT 0");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS my_channel",
                        "CREATE TABLE my_channel(channel TEXT  NOT NULL, last_ts INTEGER, featured_id TEXT, avatar_id TEXT, event_ts INTEGER, event_title TEXT, event_description TEXT, quiz_id INTEGER, quiz_data TEXT, poll_id INTEGER, poll_data TEXT, sent_messages_count INTEGER, last_sent_message_ts INTEGER, tx_seconds_used INTEGER, last_tx_ts INTEGER, unsubscribed INTEGER, PRIMARY KEY (channel))");
            }
        }

        if(newVersion >= 51 && oldVersion < 51) {

            try {
                // The step that adds file_transfer; a failure to create it goes to the fallback.
                db.execSQL("CREATE TABLE file_transfer(file TEXT  NOT NULL, date_added_ts INTEGER, expiration_date_ts INTEGER, file_id TEXT, file_name TEXT)");
            } catch(SQLiteException e) {
                DbUpgradeHelper.recreateTable(e, db, "DROP TABLE IF EXISTS file_transfer",
                        "CREATE TABLE file_transfer(file TEXT  NOT NULL, date_added_ts INTEGER, expiration_date_ts INTEGER, file_id TEXT, file_name TEXT)");
            }

            // The file index is built in a separate try that runs whether or not the table step
            // above failed, and its errors are only logged.
            try {
                MessageActions.createFileIndex(db);
            }
            catch (SQLiteException e){
                e.printStackTrace();
                Log.w("DATABASELOG", e.getMessage());
            }

        }
    }

    /**
     * Drops and rebuilds every table except my_settings, leaving them empty, then rebuilds the
     * indexes. A null db makes it open the writable database itself; onUpgrade passes the db it is
     * upgrading instead.
     */
    public synchronized void recreateTables(SQLiteDatabase db, boolean reCreateSettings){

        if(db == null) {
            db = getWritableDatabase();
        }

        // my_settings is not dropped here; its fate depends on reCreateSettings at the end.
        db.execSQL("DROP TABLE IF EXISTS my_user");
        db.execSQL("DROP TABLE IF EXISTS my_private_message");
        db.execSQL("DROP TABLE IF EXISTS my_invite");
        db.execSQL("DROP TABLE IF EXISTS my_groups");
        db.execSQL("DROP TABLE IF EXISTS my_group_user");
        db.execSQL("DROP TABLE IF EXISTS my_cls_media");
        db.execSQL("DROP TABLE IF EXISTS my_group_message_status");
        db.execSQL("DROP TABLE IF EXISTS my_channel");
        db.execSQL("DROP TABLE IF EXISTS file_transfer");



        // Create
        db.execSQL("CREATE TABLE my_user(nick TEXT UNIQUE NOT NULL ,name TEXT,avatar_id TEXT,following INTEGER DEFAULT 0,follower INTEGER DEFAULT 0,blocked INTEGER DEFAULT 0,chatting INTEGER DEFAULT 0,irm_user INTEGER DEFAULT 0,last_update INTEGER, phone_number TEXT, is_bot INTEGER DEFAULT 0, away_since INTEGER DEFAULT 0, lives INTEGER DEFAULT 0)");

        // Same CREATE statements as onCreate; they must stay identical so a rebuilt database
        // matches a fresh one.
        db.execSQL("CREATE TABLE my_private_message(seq INTEGER PRIMARY KEY AUTOINCREMENT,source_id INTEGER,target_user TEXT NOT NULL ,sender TEXT,message TEXT,status INTEGER,direction INTEGER,is_group INTEGER,timestamp INTEGER,media_thumb_uri TEXT,media_uri TEXT,media_type INTEGER,media_downloaded INTEGER,media_recorded INTEGER,media_duration INTEGER,media_size INTEGER,proposal_href TEXT,proposal_price TEXT,optional_text_1 TEXT,optional_text_2 TEXT,optional_text_3 TEXT,optional_text_4 TEXT,optional_text_5 TEXT,notice INTEGER,file_id TEXT,media_online_url TEXT,from_web_chat INTEGER,web_code TEXT,web_push_seq INTEGER)");

        db.execSQL("CREATE TABLE my_invite(source TEXT NOT NULL ,id TEXT,type INTEGER,channel TEXT,password TEXT,topic TEXT,message TEXT,status INTEGER,timestamp INTEGER,group_id TEXT,is_group INTEGER)");

        db.execSQL("CREATE TABLE my_groups(id TEXT NOT NULL,name TEXT,avatar TEXT,mute INTEGER,owner INTEGER,admin INTEGER,locked INTEGER,broadcast INTEGER,broadcast_followers INTEGER, token TEXT)");

        db.execSQL("CREATE TABLE my_group_user(group_id TEXT  NOT NULL, nick TEXT NOT NULL, FOREIGN KEY (group_id) REFERENCES my_groups(id), FOREIGN KEY (nick) REFERENCES my_user(nick), PRIMARY KEY (group_id,nick))");

        db.execSQL("CREATE TABLE my_cls_media(id TEXT NOT NULL UNIQUE,awsid TEXT,name TEXT,channel TEXT,duration INTEGER,type INTEGER,status INTEGER,timestamp INTEGER)");

        db.execSQL("CREATE TABLE my_group_message_status(group_id TEXT  NOT NULL, message_id INTEGER, nick TEXT NOT NULL, status INTEGER, ts_received INTEGER, ts_read INTEGER, FOREIGN KEY (group_id) REFERENCES my_groups(id), FOREIGN KEY (message_id) REFERENCES my_private_message(seq), FOREIGN KEY (nick) REFERENCES my_user(nick), PRIMARY KEY (group_id,message_id,nick))");

        db.execSQL("CREATE TABLE my_channel(channel TEXT  NOT NULL, last_ts INTEGER, featured_id TEXT, avatar_id TEXT, event_ts INTEGER, event_title TEXT, event_description TEXT, quiz_id INTEGER, quiz_data TEXT, poll_id INTEGER, poll_data TEXT, sent_messages_count INTEGER, last_sent_message_ts INTEGER, tx_seconds_used INTEGER, last_tx_ts INTEGER, unsubscribed INTEGER, PRIMARY KEY (channel))");

        db.execSQL("CREATE TABLE file_transfer(file TEXT  NOT NULL, date_added_ts INTEGER, expiration_date_ts INTEGER, file_id TEXT, file_name TEXT)");


        // Both index blocks are wrapped so an index failure is logged without undoing the table
        // rebuild above.
        try {
            MessageActions.deleteIndexes(db);
            MessageActions.createIndexes(db);
        }
        catch (SQLiteException e){
            e.printStackTrace();
            Log.w("DATABASELOG", e.getMessage());
        }

        try {

            Log.v("DATABASELOG", "start deleteIndexes");
            // index_file is dropped by name before createFileIndex runs.
            db.execSQL("DROP INDEX IF EXISTS index_file");
            Log.v("DATABASELOG", "deleteIndexes success");
            MessageActions.createFileIndex(db);
        }
        catch (SQLiteException e){
            e.printStackTrace();
            Log.w("DATABASELOG", e.getMessage());
        }


        // true drops and recreates my_settings, losing every local setting; false keeps
        // my_settings and only removes the last_update_relations key through deleteSetting.
        if(reCreateSettings) {
            db.execSQL("DROP TABLE IF EXISTS my_settings");
            db.execSQL("CREATE TABLE my_settings(key TEXT UNIQUE NOT NULL ,value TEXT)");
        }
        else{
            deleteSetting("last_update_relations");
        }
    }

    /**
     * Removes the setting from the user configuration (for known keys) and from this database.
     */
    public synchronized void deleteSetting(String p_key) {

        int rev = AppSettings.revision;

        // For a known key the row is deleted from UserConfDb's my_settings table while holding the
        // UserConfDb object's lock.
        if(AppSettings.isKnownSettingKey(p_key)) {
            UserConfDb userConfDb = UserConfDb.instance;
            synchronized (userConfDb) {
                userConfDb.getWritableDatabase().delete("my_settings", "key=?", new String[]{p_key});
            }
        }

        try {
            // This delete runs for every key, known or not, so a key is removed from both stores;
            // a failure here is only logged.
            getWritableDatabase().delete("my_settings", "key=?", new String[]{p_key});
        }
        catch(Exception e) {
            Logger2.d(e);
        }
    }

    /**
     * Known keys go to UserConfDb.putStringSetting. Any other key is upserted in the local
     * my_settings table: the old value is read first to choose between insert and update.
     */
    public synchronized void setStringSetting(String p_key, String p_s_value) {

        int rev = AppSettings.revision;

        if(AppSettings.isKnownSettingKey(p_key)) {
            UserConfDb userConfDb = UserConfDb.instance;
            userConfDb.putStringSetting(p_key, p_s_value);
        }
        else {

            try {
                String oldText = getStringSetting(p_key);

                SQLiteDatabase sQLiteDatabase_4 = getWritableDatabase();
                ContentValues contentValues_3 = new ContentValues();
                contentValues_3.put("value", p_s_value);

                // A key whose stored value is NULL also reads back as null, so this branch can run
                // for a key that already has a row; CONFLICT_REPLACE then replaces that row
                // instead of failing on the UNIQUE key.
                if(oldText == null) {
                    contentValues_3.put("key", p_key);
                    sQLiteDatabase_4.insertWithOnConflict("my_settings", null, contentValues_3, SQLiteDatabase.CONFLICT_REPLACE);
                }
                else {
                    sQLiteDatabase_4.update("my_settings", contentValues_3, "key=?", new String[]{p_key});
                }
            }
            catch(SQLiteException e) {
                Logger2.d(e);
            }
        }
    }

    /**
     * Returns null when the key has no row, when its value is NULL, or when the query throws (the
     * exception is only logged). Known keys are answered by UserConfDb instead.
     */
    public synchronized String getStringSetting(String p_key) {

        int rev = AppSettings.revision;

        if(AppSettings.isKnownSettingKey(p_key)) {
            UserConfDb userConfDb = UserConfDb.instance;
            return userConfDb.getStringSetting(p_key);
        }

        // Table and column names are fixed strings formatted into the query; the key itself is
        // bound as a parameter.
        String query = String.format("SELECT * FROM %s WHERE %s = ?", "my_settings", "key");

        Cursor localObject = null;

        String setting = null;

        try {
            localObject = getReadableDatabase().rawQuery(query, new String[]{p_key});
            if(localObject != null) {
                localObject.moveToFirst();
            }

            // getCount guards the read, so an empty result leaves setting null instead of reading
            // from an invalid cursor position.
            if(localObject != null && localObject.getCount() > 0) {
                setting = localObject.getString(localObject.getColumnIndex("value"));
            }
        }
        catch(Exception e) {
            Logger2.d(e);
        }
        finally {
            if(localObject != null) {
                localObject.close();
            }
        }

        return setting;
    }

    /**
     * Same routing as setStringSetting. For local keys the row is updated when getLongSetting
     * finds one, and inserted otherwise.
     */
    public synchronized void setLongSetting(String p_s_key, Long p_l_value) {

        int rev = AppSettings.revision;

        if(AppSettings.isKnownSettingKey(p_s_key)) {
            UserConfDb userConfDb = UserConfDb.instance;
            userConfDb.putLongSetting(p_s_key, p_l_value);
        }
        else {

            try {
                Long oldValue = getLongSetting(p_s_key);
                SQLiteDatabase db = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("value", p_l_value);

                if(oldValue == null) {
                    values.put("key", p_s_key);
                    // Plain insert: unlike setStringSetting it does not replace, so it relies on
                    // getLongSetting returning null only when the key has no row.
                    db.insert("my_settings", null, values);
                }
                else {
                    db.update("my_settings", values, "key=?", new String[]{p_s_key});
                }
            }
            catch(SQLiteException e) {
                Logger2.d(e);
            }
        }
    }

    /**
     * Returns null when the key has no row or the query fails. A stored NULL value reads as 0
     * through Cursor.getLong, so an existing row always gives a non-null result here.
     */
    public synchronized Long getLongSetting(String p_s_key) {

        int rev = AppSettings.revision;

            if (AppSettings.isKnownSettingKey(p_s_key)) {
                UserConfDb userConfDb = UserConfDb.instance;
                return userConfDb.getLongSetting(p_s_key);
            }

        String query = String.format("SELECT * FROM %s WHERE %s = ?", "my_settings", "key");

        Cursor localObject = null;

        Long setting = null;
        try {
            localObject = getReadableDatabase().rawQuery(query, new String[]{p_s_key});
            if(localObject != null) {
                localObject.moveToFirst();
            }
            if(localObject != null && localObject.getCount() != 0) {
                setting = localObject.getLong(localObject.getColumnIndex("value"));
            }
        }
        catch(Exception e) {
            Logger2.d(e);
        }
        finally {

            if(localObject != null) {
                localObject.close();
            }
        }
        return setting;
    }

    /**
     * Unlike the other typed getters, it does not consult AppSettings or UserConfDb; double
     * settings always live in the local my_settings table.
     */
    public synchronized Double getDoubleSetting(String p_s_key) {
        String query = String.format("SELECT * FROM %s WHERE %s = ?", "my_settings", "key");

        Cursor localObject = null;

        Double setting = null;

        try {
            localObject = getReadableDatabase().rawQuery(query, new String[]{p_s_key});
            if(localObject != null) {
                localObject.moveToFirst();
            }
            if(localObject != null && localObject.getCount() != 0) {
                setting = localObject.getDouble(localObject.getColumnIndex("value"));
            }
        }
        catch(Exception e) {
            Logger2.d(e);
        }
        finally {

            if(localObject != null) {
                localObject.close();
            }
        }

        return setting;
    }

    /**
     * Always writes to the local table, matching getDoubleSetting; the read of the old value
     * decides between insert and update.
     */
    public synchronized void setDoubleSetting(String p_s_key, Double p_v_value) {
        try {
            Double oldValue = getDoubleSetting(p_s_key);
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("value", p_v_value);

            if(oldValue == null) {
                values.put("key", p_s_key);
                db.insert("my_settings", null, values);
            }
            else {
                db.update("my_settings", values, "key=?", new String[]{p_s_key});
            }
        }
        catch(SQLiteException e) {
            Logger2.d(e);
        }
    }

    /**
     * ContentValues stores the Boolean, which SQLite receives as 1 or 0; getBooleanSetting turns 1
     * back into true.
     */
    public synchronized void setBooleanSetting(String p_key, Boolean p_bool){

        int rev = AppSettings.revision;

        if(AppSettings.isKnownSettingKey(p_key)) {
            UserConfDb userConfDb = UserConfDb.instance;
            userConfDb.putBooleanSetting(p_key, p_bool);
        }
        else {

            try {
                Boolean oldValue = getBooleanSetting(p_key);

                SQLiteDatabase sQLiteDatabase_3 = getWritableDatabase();
                ContentValues contentValues_2 = new ContentValues();
                contentValues_2.put("value", p_bool);

                if(oldValue == null) {
                    contentValues_2.put("key", p_key);
                    sQLiteDatabase_3.insert("my_settings", null, contentValues_2);
                }
                else {
                    sQLiteDatabase_3.update("my_settings", contentValues_2, "key=?", new String[]{p_key});
                }
            }
            catch(SQLiteException e) {
                Logger2.d(e);
            }
        }
    }

    /**
     * Returns true only when the stored value is 1, false for any other value on an existing row,
     * and null when the key is missing or the query fails.
     */
    public synchronized Boolean getBooleanSetting(String p_s_key) {

        int rev = AppSettings.revision;

        if(AppSettings.isKnownSettingKey(p_s_key)) {
            UserConfDb userConfDb = UserConfDb.instance;
            return userConfDb.getBooleanSetting(p_s_key);
        }

        String query = String.format("SELECT * FROM %s WHERE %s = ?", "my_settings", "key");

        Cursor localObject = null;

        Boolean setting = null;

        try {
            localObject = getReadableDatabase().rawQuery(query, new String[]{p_s_key});
            if(localObject != null) {
                localObject.moveToFirst();
            }
            if(localObject != null && localObject.getCount() != 0) {
                setting = (1 == localObject.getInt(localObject.getColumnIndex("value")));
            }
        }
        catch(Exception e) {
            Logger2.d(e);
        }
        finally {

            if(localObject != null) {
                localObject.close();
            }
        }

        return setting;
    }

    /**
     * @param p_s_key the key
     * @param p_int_value the value
     */
    public synchronized void setIntSetting(String p_s_key, Integer p_int_value) {

        int rev = AppSettings.revision;
        // Known keys go to UserConfDb.putIntSetting; other keys are upserted locally after
        // getIntSetting reports whether a row exists.
        if(AppSettings.isKnownSettingKey(p_s_key)) {
            UserConfDb userConfDb = UserConfDb.instance;
            userConfDb.putIntSetting(p_s_key, p_int_value);
        }
        else {

            try {
                Integer oldValue = getIntSetting(p_s_key);

                SQLiteDatabase db = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("value", p_int_value);

                if(oldValue == null) {
                    values.put("key", p_s_key);
                    db.insert("my_settings", null, values);
                }
                else {
                    db.update("my_settings", values, "key=?", new String[]{p_s_key});
                }
            }
            catch(SQLiteException e) {
                Logger2.d(e);
            }
        }
    }

    /**
     * Returns null when the key is missing or the query fails; a stored NULL value reads as 0, so
     * an existing row gives a non-null result.
     */
    public synchronized Integer getIntSetting(String p_s_key) {

        int rev = AppSettings.revision;

        if(AppSettings.isKnownSettingKey(p_s_key)) {
            UserConfDb userConfDb = UserConfDb.instance;
            return userConfDb.getIntSetting(p_s_key);
        }

        String query = String.format("SELECT * FROM %s WHERE %s = ?", "my_settings", "key");

        Cursor localObject = null;

        Integer setting = null;

        try {
            localObject = getReadableDatabase().rawQuery(query, new String[]{p_s_key});
            if(localObject != null) {
                localObject.moveToFirst();
            }
            if(localObject != null && localObject.getCount() != 0) {
                setting = localObject.getInt(localObject.getColumnIndex("value"));
            }
        }
        catch(Exception e) {
            Logger2.d(e);
        }
        finally {

            if(localObject != null) {
                localObject.close();
            }
        }

        return setting;
    }

    /**
     * Returns users with both follower and following set to 1, ordered by name, each tagged with
     * kind = 1. Any exception is printed and the rows read up to that point are returned.
     */
    public synchronized ArrayList<User> getMutualUsers(){

        String query = String.format("SELECT * FROM %s WHERE %s=1 AND %s=1 ORDER BY %s ASC","my_user","follower","following","name");

        SQLiteDatabase db = getReadableDatabase();
        ArrayList<User> items = new ArrayList<User>();
        Cursor cursor = null;
        try {

            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {

               do {
                    User contact = User.fromCursor(cursor);
                    contact.kind = 1;
                    items.add(contact);
               }
               while(cursor.moveToNext());

            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Upserts the blocked flag for a nick. Null or empty nicks are ignored and the nick is
     * lowercased. An existing row has only blocked changed; a missing user gets a new row holding
     * the nick and this flag, with the other columns at their defaults.
     */
    public synchronized void setUserBlocked(String nick, boolean isBlock){

        if(nick==null || nick.isEmpty()){
            return;
        }

        // Lowercasing matches getUser, which also lowercases, so Alice and alice refer to the same
        // row.
        nick = nick.toLowerCase();

        User user = getUser(nick);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // The boolean is stored as 1 or 0 through ContentValues.
        values.put("blocked",isBlock);

        if(user!=null){

            db.update("my_user",values,"nick=?",new String[]{user.nick});
        }
        else{
            values.put("nick",nick);
            db.insert("my_user",null,values);
        }
    }

    /**
     * Builds the conversation list: one entry per target_user with its newest message, newest
     * first, followed by the groups that have no messages at all.
     */
    public synchronized List<ChatMessage2> getConversations(){

        // The inner SELECT takes MAX(seq) per target_user, so only each target's latest row passes
        // the filter. LEFT JOINs add the user's name and the group's name, mute and broadcast
        // flags, and they stay null when no user or group row matches.
        String query = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s.%s AS user_name, %s.%s AS group_name, %s.%s AS group_muted, %s.%s AS group_broadcast FROM %s LEFT JOIN %s ON %s.%s = %s.%s LEFT JOIN %s ON %s.%s = %s.%s WHERE %s.%s IN (SELECT MAX(%s) AS seq FROM %s GROUP BY %s ORDER BY %s DESC) ORDER BY %s DESC"  ,"seq","is_group","direction","status","timestamp","media_type","message","target_user","sender","my_user","name","my_groups","name","my_groups","mute","my_groups","broadcast","my_private_message","my_user","my_private_message","target_user","my_user","nick","my_groups","my_private_message","target_user","my_groups","id","my_private_message","seq","seq","my_private_message","target_user","seq","seq");

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = null;
        ArrayList<ChatMessage2> items = new ArrayList<ChatMessage2>();
        try {

            cursor = db.rawQuery(query,null);

               if(cursor.moveToFirst()){
                   do {
                       ChatMessage2 item = new ChatMessage2();
                       item.target = cursor.getString(cursor.getColumnIndex("target_user"));

                       // is_group on the message decides which joined columns are used: group
                       // columns for groups, the user name otherwise.
                       item.isGroup = (1==cursor.getInt(cursor.getColumnIndex("is_group")));

                       if(item.isGroup){
                           item.name = cursor.getString(cursor.getColumnIndex("group_name"));
                           item.muted = (1==cursor.getInt(cursor.getColumnIndex("group_muted")));
                           item.broadcast = (1==cursor.getInt(cursor.getColumnIndex("group_broadcast")));
                           item.chatType = ChatMessage2.ChatType.GROUP;
                       }
                       else{
                           String user_name = cursor.getString(cursor.getColumnIndex("user_name"));
                           // A contact with no my_user row or no name falls back to the target id
                           // as the display name.
                           item.name = (user_name==null)?item.target:user_name;
                           item.chatType = ChatMessage2.ChatType.CONVERSATION;
                       }

                       item.sequence = cursor.getInt(cursor.getColumnIndex("seq"));
                       item.status = cursor.getInt(cursor.getColumnIndex("status"));
                       // Only direction 1 counts as outgoing; any other value is treated as not
                       // outgoing.
                       item.outgoing = (cursor.getInt(cursor.getColumnIndex("direction")) == 1);
                       item.kind = cursor.getInt(cursor.getColumnIndex("media_type"));
                       item.text = cursor.getString(cursor.getColumnIndex("message"));
                       item.nick = cursor.getString(cursor.getColumnIndex("sender"));
                       item.lastUpdate = cursor.getLong(cursor.getColumnIndex("timestamp"));

                       items.add(item);
                   }
                   while(cursor.moveToNext());
               }
         }
         catch (Exception ex){
               ex.printStackTrace();
         }
        finally {
               if(cursor!=null){
                      cursor.close();
               }
         }
        // Groups without messages are appended after all conversations, so they always come last
        // regardless of their ids.
        items.addAll(getConversationlessGroups());
        return items;
    }

    /**
     * Finds groups with no message addressed to them. The LEFT JOIN keeps every group, and
     * target_user IS NULL keeps only groups with no matching message. Results are ordered by id
     * descending.
     */
    public synchronized List<ChatMessage2> getConversationlessGroups(){

        String query = String.format("SELECT %s, %s, %s FROM %s LEFT JOIN %s ON %s.%s = %s.%s WHERE %s.%s IS NULL ORDER BY %s DESC","id","name","broadcast","my_groups","my_private_message","my_private_message","target_user","my_groups","id","my_private_message","target_user","id");

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = null;
        ArrayList<ChatMessage2> items = new ArrayList<ChatMessage2>();
        try {

            cursor = db.rawQuery(query,null);
               if(cursor.moveToFirst()){
                do {
                    ChatMessage2 item = new ChatMessage2();

                    item.target = cursor.getString(cursor.getColumnIndex("id"));
                    item.name = cursor.getString(cursor.getColumnIndex("name"));
                    item.broadcast = (1==cursor.getInt(cursor.getColumnIndex("broadcast")));
                    // Only target, name, broadcast and isGroup are set; muted and chatType are
                    // left at ChatMessage2's defaults.
                    item.isGroup = true;

                    items.add(item);
                }
                while(cursor.moveToNext());
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return items;
    }

    /**
     * True when at least one invite has status 1; any exception gives false.
     */
    public synchronized boolean hasPendingInvites(){

        String query = String.format("SELECT %s FROM %s WHERE %s=%d","status","my_invite","status",1);

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = null;
        boolean result = false;
        try {

            cursor = db.rawQuery(query,null);

            // getCount alone answers the question, so the cursor is never moved.
            if(cursor!=null && cursor.getCount() > 0){
                result = true;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Marks one message's media as downloaded and stores its local uri. An unknown seq updates
     * nothing and raises no error.
     */
    public synchronized void setMediaUriDownloaded(long seq, String mediaUrl){

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("media_uri",mediaUrl);
        values.put("media_downloaded",true);
        db.update("my_private_message",values,"seq =?",new String[]{String.valueOf(seq)});
    }

    /**
     * Same as setMediaUriDownloaded, and also records the media size in the same update.
     */
    public synchronized void setMediaUriSizeDownloaded(long seq, String mediaUrl, long size){

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("media_uri",mediaUrl);
        values.put("media_size",size);
        values.put("media_downloaded",true);
        db.update("my_private_message",values,"seq =?",new String[]{String.valueOf(seq)});
    }

    /**
     * Stores the file id for one message by seq; no row changes when the seq is unknown.
     */
    public synchronized void setMessageFileId(long seq, String fileId){

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("file_id",fileId);
        db.update("my_private_message",values,"seq =?",new String[]{String.valueOf(seq)});
    }

    /**
     * Replaces the text of one message by seq; no row changes when the seq is unknown.
     */
    public synchronized void setMessageText(long seq, String msg){

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("message",msg);
        db.update("my_private_message",values,"seq =?",new String[]{String.valueOf(seq)});
    }

    /**
     * Stores the thumbnail uri for one message by seq.
     */
    public synchronized void setMediaThumbUri(long seq, String thumbUri){

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("media_thumb_uri",thumbUri);
        db.update("my_private_message",values,"seq =?",new String[]{String.valueOf(seq)});
    }

    /**
     * Sets a status unconditionally; updateMessageStatusIfLower is the variant that only raises
     * it.
     */
    public synchronized void setMessageStatus(long seq, int status){

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status",status);
        db.update("my_private_message",values,"seq =?",new String[]{String.valueOf(seq)});
    }


    /**
     * Finds a message by the sender-side source id within one conversation; the same source id
     * under another target_user is a different message. Returns null when nothing matches or on
     * error.
     */
    public synchronized ChatMessage getMessageBySourceId(long sourceId,String contact){

        // sourceId is a long formatted with %d straight into the SQL; only the contact is bound as
        // a parameter.
        String query = String.format("SELECT * FROM %s WHERE %s = %d AND %s = ?","my_private_message","source_id",sourceId,"target_user");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        ChatMessage item = null;
        try {
            cursor = db.rawQuery(query,new String[]{contact});
            if(cursor!=null){
                cursor.moveToFirst();
            }
            if(cursor!=null && cursor.getCount() > 0){
                item = ChatMessage.fromCursor(cursor);
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }


        return item;
    }

    /**
     * Looks up a message by its local seq; returns null when absent or on error.
     */
    public synchronized ChatMessage getMessage(long p_seq){

        String query = String.format("SELECT * FROM %s WHERE %s = %d","my_private_message","seq",p_seq);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        ChatMessage item = null;
        try {
            cursor = db.rawQuery(query,null);
            if(cursor!=null){
                cursor.moveToFirst();
            }
            if(cursor!=null && cursor.getCount() > 0){
                item = ChatMessage.fromCursor(cursor);
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }


        return item;
    }

    /**
     * Returns a page of messages for the target, oldest first.
     */
    public synchronized List<ChatMessage> getMessages(String target, int limit, int offset){

        // A null or empty target returns an empty list without touching the database.
        if(target==null || target.isEmpty()){
            return new ArrayList<ChatMessage>();
        }

        // The inner query takes the newest rows for the target after skipping offset newer ones,
        // and the outer query puts them in ascending seq order. With seq 1 to 100, limit 20 and
        // offset 0 give 81 to 100; offset 20 gives 61 to 80, each oldest first.
        String query = String.format("SELECT R1.* FROM(SELECT * FROM %s WHERE %s = ? ORDER BY %s DESC LIMIT %d OFFSET %d) AS R1 ORDER BY %s ASC","my_private_message","target_user","seq",limit,offset,"seq");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        ArrayList<ChatMessage> items = new ArrayList<ChatMessage>();
        try {
            cursor = db.rawQuery(query,new String[]{target});
            if(cursor.moveToFirst()){
                do {
                    items.add(ChatMessage.fromCursor(cursor));
                }
                while(cursor.moveToNext());
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Counts messages whose media_uri equals the given uri exactly; gives 0 on error or when none
     * match.
     */
    public synchronized int countMessagesWithMediaUri(String mediaUri){

        String query = String.format("SELECT COUNT(%s) AS total FROM %s WHERE %s = ?","seq","my_private_message","media_uri");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        int total = 0;
        try {
            cursor = db.rawQuery(query,new String[]{mediaUri});
            if(cursor!=null){
                cursor.moveToFirst();
            }
            if(cursor!=null && cursor.getCount() > 0){
                total = cursor.getInt(cursor.getColumnIndex("total"));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return total;
    }

    /**
     * Deletes every row in my_invite, whatever its status or type.
     */
    public synchronized void clearInvites(){

        SQLiteDatabase db = getWritableDatabase();
        db.delete("my_invite",null,null);
    }

    /**
     * Updates every invite row with this id, since my_invite puts no unique constraint on id.
     */
    public synchronized void setInviteStatus(String inviteId,int status){

        SQLiteDatabase db = getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put("status",status);
        db.update("my_invite",value,"id=?",new String[]{inviteId});
    }

    /**
     * Deletes one message by seq; SQLite errors are logged instead of thrown. Receipt rows in
     * my_group_message_status for that seq are not touched here.
     */
    public synchronized void deletePrivateMessage(long id){

        SQLiteDatabase db = getWritableDatabase();
        String[] whereValue = {String.format("%d", id)};
        try {
            db.delete("my_private_message", "seq=?", whereValue);
        }
        catch (SQLiteException ex){
            Logger2.d(ex);
        }
    }


    public synchronized int countUnreadIncoming(){

        // Counts messages across all conversations with status below 5, media_type other than 9
        // and direction 2.
        String query = String.format("SELECT COUNT(*) AS count FROM %s WHERE %s < %d AND %s <> %d AND %s = %d"  ,"my_private_message","status",5,"media_type",9,"direction",2);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        int count = 0;
        try {

            cursor = db.rawQuery(query,null);
            if(cursor.moveToFirst()){
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return count;
    }

    public synchronized int countUnreadFrom(String contact){

        // Same filters as countUnreadIncoming, limited to one target_user bound as a parameter.
        String query = String.format("SELECT COUNT(%s) AS count FROM %s WHERE %s=? AND %s < %d AND %s <> %d AND %s = %d"  ,"seq","my_private_message","target_user","status",5,"media_type",9,"direction",2);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        int count = 0;
        try {

            cursor = db.rawQuery(query,new String[]{contact});
            if(cursor.moveToFirst()){
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Returns the members of a group as User objects, in the order the my_group_user rows are
     * read.
     */
    public synchronized List<User> getGroupMembers(String grp_id){

        String query = String.format("SELECT * FROM %s WHERE %s = ?","my_group_user","group_id");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        ArrayList<User> items = new ArrayList<User>();
        try {
            cursor = db.rawQuery(query,new String[]{grp_id});
            if(cursor.moveToFirst()){
                do {
                   // Each nick goes through getUser, which returns null for a nick with no my_user
                   // row, so the list can hold null entries.
                   items.add(getUser(cursor.getString(cursor.getColumnIndex("nick"))));
                }
                while(cursor.moveToNext());
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return items;
    }

    /**
     * True when an invite of type 4 exists from this source; only the row count is checked.
     */
    public synchronized boolean hasInviteFromSource(String src){

        String query = String.format("SELECT %s FROM %s WHERE %s=? AND %s=%d","source","my_invite","source","type",4);
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        boolean result = false;
        try {
           c = db.rawQuery(query,new String[]{src});
           if(c!=null && c.getCount()> 0){
               result = true;
           }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(c!=null){
                c.close();
            }
        }

        return result;
    }

    /**
     * True when the target has at least one message with direction 2 and media_type from 10
     * through 11 inclusive.
     */
    public boolean hasMediaFromUser(String p_s_from){

        String query = String.format("SELECT COUNT(%s) AS total FROM %s WHERE %s = ? AND %s>=%d AND %s<=%d AND %s=%d","seq","my_private_message","target_user","media_type",10,"media_type",11,"direction",2);
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        int total = 0;
        try {
           c = db.rawQuery(query,new String[]{p_s_from});

            if(c!=null){
                c.moveToFirst();
            }

           if(c!=null && c.getCount()> 0){
               total = c.getInt(c.getColumnIndex("total"));
           }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(c!=null){
                c.close();
            }
        }

        return total > 0;
    }

    /**
     * inserts private message
     *
     */
    public synchronized long addPrivateMessage(ChatMessage chatMessage){
        // For messages with a nonzero sourceId, direction 2 and media type other than 9, an
        // existing row with the same source id and target is reused, so a repeated delivery
        // returns the stored seq instead of inserting a second row.
        if(chatMessage.sourceId != 0 && chatMessage.direction == 2 && chatMessage.mediaType != 9) {
            ChatMessage existingMessage = getMessageBySourceId(chatMessage.sourceId, chatMessage.targetUser);

            if (null != existingMessage) {
                return existingMessage.sequence;
            }
        }

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("source_id", chatMessage.sourceId);
        values.put("is_group",chatMessage.isGroup);
        values.put("target_user", chatMessage.targetUser);
        values.put("sender",chatMessage.sender);
        values.put("message", chatMessage.message);
        values.put("direction", chatMessage.direction);
        values.put("status", chatMessage.status);
        values.put("timestamp", chatMessage.timestamp);

        // Null optional fields are left out of the insert, so those columns stay NULL rather than
        // receiving an explicit value.
        if(null != chatMessage.mediaThumbUri){
            values.put("media_thumb_uri", chatMessage.mediaThumbUri);
        }

        if(null != chatMessage.mediaUri){
            values.put("media_uri", chatMessage.mediaUri);
        }

        // Booleans such as is_group, media_downloaded and media_recorded are stored as 1 or 0.
        values.put("media_type", chatMessage.mediaType);
        values.put("media_downloaded",chatMessage.mediaDownloaded);
        values.put("media_recorded",chatMessage.mediaRecorded);

        values.put("media_duration",chatMessage.mediaDuration);
        values.put("media_size",chatMessage.mediaSize);

        if(null != chatMessage.proposalHref){
            values.put("proposal_href", chatMessage.proposalHref);
        }

        if(null != chatMessage.proposalPrice){
            values.put("proposal_price", chatMessage.proposalPrice);
        }

        if(null != chatMessage.optionalText1){
            values.put("optional_text_1", chatMessage.optionalText1);
        }

        if(null != chatMessage.optionalText2){
            values.put("optional_text_2", chatMessage.optionalText2);
        }

        if(null != chatMessage.optionalText3){
            values.put("optional_text_3", chatMessage.optionalText3);
        }

        if(null != chatMessage.optionalText4){
            values.put("optional_text_4", chatMessage.optionalText4);
        }

        if(null != chatMessage.optionalText5){
            values.put("optional_text_5", chatMessage.optionalText5);
        }

        values.put("notice", chatMessage.notice);

        if(null != chatMessage.fileId){
            values.put("file_id", chatMessage.fileId);
        }

        if(null != chatMessage.fileUrl){
            values.put("media_online_url", chatMessage.fileUrl);
        }

        values.put("from_web_chat",chatMessage.fromWebChat);

        if(null != chatMessage.webCode){
            values.put("web_code", chatMessage.webCode);
        }

        values.put("web_push_seq", chatMessage.webPushSeq);

        // Returns the new seq, or -1 when SQLiteDatabase.insert fails, for example when
        // target_user is null and breaks its NOT NULL constraint.
        long generatedSeq = db.insert("my_private_message", null, values);
        Log.d("CHATLOG", "addPrivateMessage ADDED: sourceid" + chatMessage.sourceId + " - seq: " + generatedSeq);

        return generatedSeq;
    }

    /**
     * Changes the status only if the stored one is lower. With a stored 3, a call with 2 leaves 3;
     * a call with 4 writes 4. An unknown seq changes nothing.
     */
    public synchronized void updateMessageStatusIfLower(long seq, int status){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status",status);
        // The new status is concatenated into the WHERE clause as an int; only seq is bound as a
        // parameter.
        db.update("my_private_message",values,"seq =? AND status < " + status, new String[]{String.valueOf(seq)});
    }

    /**
     * Removes every membership row of the group; the group row itself stays.
     */
    public synchronized void deleteGroupMembers(String grp_id){
        SQLiteDatabase db = getWritableDatabase();

        db.delete("my_group_user","group_id=?",new String[]{grp_id});
    }

    /**
     * Deletes the group row only; its member rows and messages remain.
     */
    public synchronized void clearGroup(String grp_id){
        SQLiteDatabase db = getWritableDatabase();

        db.delete("my_groups","id=?",new String[]{grp_id});
    }

    /**
     * Deletes the media row whose id matches exactly.
     */
    public synchronized void deleteMedia(String id){

        SQLiteDatabase db = getWritableDatabase();

        db.delete("my_cls_media", String.format("%s=?", "id"), new String[] { id });
    }

    /**
     * Deletes every invite row with this id.
     */
    public synchronized void deleteInvite(String id){

        SQLiteDatabase db = getWritableDatabase();

        db.delete("my_invite","id=?",new String[]{id});
    }

    /**
     * Reads one receipt for a group, message and nick; msgId is formatted into the SQL while group
     * and nick are bound. Returns null when no row exists.
     */
    public synchronized MessageReceipt getGroupMessageStatus(String grp, long msgId, String user){

        String query = String.format("SELECT * FROM %s WHERE %s = ? AND %s = %d AND %s = ?","my_group_message_status","group_id","message_id",msgId,"nick");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        MessageReceipt item = null;
        try {
            cursor = db.rawQuery(query,new String[]{grp,user});
            if(cursor.moveToFirst()){
                    item = MessageReceipt.fromCursor(cursor);
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return item;
    }


    /**
     * Builds a GroupInfo from the row with this id, or returns null. The columns map as id to
     * avatarUrl, avatar to topic, token to description, mute to isPublic, admin to isMuted, owner
     * to isAdmin, locked to isLocked, broadcast to isArchived and broadcast_followers to isHidden.
     */
    public synchronized GroupInfo getGroup(String grpId){
        String query = String.format("SELECT * FROM %s WHERE %s=?","my_groups","id");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        GroupInfo item = null;
        try {
            cursor = db.rawQuery(query,new String[]{grpId});
            if(cursor.moveToFirst()){

                item = new GroupInfo();
                item.avatarUrl = cursor.getString(cursor.getColumnIndex("id"));
                item.name = cursor.getString(cursor.getColumnIndex("name"));
                item.topic = cursor.getString(cursor.getColumnIndex("avatar"));
                item.description = cursor.getString(cursor.getColumnIndex("token"));
                // saveGroup writes these same pairings in reverse, so a group saved and read back
                // keeps its values; changing one side requires changing the other.
                item.isPublic = 1 == cursor.getInt(cursor.getColumnIndex("mute"));
                item.isMuted = 1 == cursor.getInt(cursor.getColumnIndex("admin"));
                item.isAdmin = 1 == cursor.getInt(cursor.getColumnIndex("owner"));
                item.isLocked = 1 == cursor.getInt(cursor.getColumnIndex("locked"));
                item.isArchived = 1 == cursor.getInt(cursor.getColumnIndex("broadcast"));
                item.isHidden = 1 == cursor.getInt(cursor.getColumnIndex("broadcast_followers"));

                cursor.close();
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }


        return item;
    }

    /**
     * Upserts the locked flag: an existing group is updated through its stored id held in
     * avatarUrl, and a missing group gets a new row with only id and locked set.
     */
    public synchronized void setGroupLocked(String id,boolean locked){

        GroupInfo grp = getGroup(id);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("locked",locked);

        if(grp!=null){

            db.update("my_groups",values,"id=?",new String[]{grp.avatarUrl});
        }
        else{
            values.put("id",id);
            db.insert("my_groups",null,values);
        }
    }

    /**
     * True only when the group row exists and locked is 1; a missing group or an error gives
     * false.
     */
    public synchronized boolean isGroupLocked(String id){

        String query = String.format("SELECT %s FROM %s WHERE %s=?","locked","my_groups","id");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;


        boolean result = false;

        try {
            cursor = db.rawQuery(query,new String[]{id});
            if(null != cursor){
                cursor.moveToFirst();
            }
            if(null != cursor && cursor.getCount() > 0 && 1==cursor.getInt(cursor.getColumnIndex("locked"))){
                result = true;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Saves the group and replaces its member list.
     */
    public void saveGroupWithMembers(GroupInfo grp, List<String> members){
        // Holding the helper's lock for the whole sequence keeps other synchronized methods from
        // reading the group between the member delete and the re-inserts. The steps are not in a
        // database transaction, so a failure partway leaves the members written so far.
        synchronized (this) {
            saveGroup(grp);

            // The group id is carried in avatarUrl, the same field getGroup fills from the id
            // column.
            deleteGroupMembers(grp.avatarUrl);

            for(String member: members){
                String grpId = grp.avatarUrl;
                // The lock is already held by this thread; re-entering it is allowed in Java and
                // changes nothing.
                synchronized (this) {
                    SQLiteDatabase db = getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("group_id",grpId);
                    values.put("nick",member);

                    try {
                        // A duplicate member violates the (group_id, nick) primary key; that
                        // insert stores nothing and the loop continues with the next member.
                        db.insert("my_group_user", null, values);
                    }
                    catch (SQLiteConstraintException ex){
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public synchronized void saveGroup(GroupInfo grp){

        // The lookup uses the id held in avatarUrl to choose between updating the existing row and
        // inserting a new one.
        GroupInfo oldValue = getGroup(grp.avatarUrl);
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name",grp.name);
            values.put("avatar",grp.topic);
            // The field-to-column pairing mirrors getGroup's reads exactly, for instance isPublic
            // to mute and isMuted to admin.
            values.put("mute",grp.isPublic);
            values.put("owner",grp.isAdmin);
            values.put("admin",grp.isMuted);
            values.put("locked",grp.isLocked);
            values.put("broadcast",grp.isArchived);
            values.put("broadcast_followers",grp.isHidden);
            values.put("token", grp.getDescription());

            // On update the id column is left unchanged; on insert it is taken from avatarUrl.
            if(oldValue!=null){
                db.update("my_groups",values,"id=?",new String[]{oldValue.avatarUrl});
            }
            else{
                values.put("id",grp.avatarUrl);
                db.insert("my_groups",null,values);
            }
    }

    /**
     * Reads the first invite row with this id into a CallRequest, or returns null. topic maps to
     * key, status to flags, type to mediaType and timestamp to serverTime, the same pairing
     * insertInvite writes.
     */
    public synchronized CallRequest getInvite(String id){

        String query = String.format("SELECT * FROM %s WHERE %s=?","my_invite","id");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        CallRequest item = null;
        try {
            cursor = db.rawQuery(query,new String[]{id});
            if(cursor.moveToFirst()){

                item = new CallRequest();

                item.id = cursor.getString(cursor.getColumnIndex("id"));
                item.channel = cursor.getString(cursor.getColumnIndex("channel"));
                item.password = cursor.getString(cursor.getColumnIndex("password"));
                item.message = cursor.getString(cursor.getColumnIndex("message"));
                item.source = cursor.getString(cursor.getColumnIndex("source"));
                item.key = cursor.getString(cursor.getColumnIndex("topic"));
                item.flags = cursor.getInt(cursor.getColumnIndex("status"));
                item.mediaType = cursor.getInt(cursor.getColumnIndex("type"));
                item.serverTime = cursor.getLong(cursor.getColumnIndex("timestamp"));
                item.groupId = cursor.getString(cursor.getColumnIndex("group_id"));
                item.isGroup = (1==cursor.getInt(cursor.getColumnIndex("is_group")));

                cursor.close();
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }


        return item;
    }

    /**
     * Stores the aws id only for a media row that already exists; an unknown id is ignored with no
     * insert.
     */
    public synchronized void setMediaAwsId(String id, String awsId){

        BaseMedia item = getMedia(id);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("awsid",awsId);

        if(item!=null){
            db.update("my_cls_media",values,"id=?",new String[]{item.title});
        }
    }

    /**
     * Stores the upload state as its enum ordinal, so reordering RecordingItem.UploadState
     * constants would change what existing rows mean. Missing media rows are not created.
     */
    public synchronized void setMediaStatus(String id, RecordingItem.UploadState status){

        BaseMedia item = getMedia(id);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status",status.ordinal());

        if(item!=null){
            db.update("my_cls_media",values,"id=?",new String[]{item.title});
        }
    }

    /**
     * Reads one media row: id becomes title, awsid becomes fileName and name becomes url. The type
     * and status integers go through setMediaKind and setUploadState. Returns null when absent.
     */
    public synchronized RecordingItem getMedia(String p){

        String query = String.format("SELECT * FROM %s WHERE %s=?","my_cls_media","id");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        RecordingItem item = null;
        try {
            cursor = db.rawQuery(query,new String[]{p});
            if(cursor.moveToFirst()){

                item = new RecordingItem();

                item.title = cursor.getString(cursor.getColumnIndex("id"));
                item.fileName = cursor.getString(cursor.getColumnIndex("awsid"));
                item.url = cursor.getString(cursor.getColumnIndex("name"));
                item.channel = cursor.getString(cursor.getColumnIndex("channel"));
                item.durationSeconds = cursor.getInt(cursor.getColumnIndex("duration"));
                item.setMediaKind(cursor.getInt(cursor.getColumnIndex("type")));
                item.setUploadState(cursor.getInt(cursor.getColumnIndex("status")));
                item.createdAt = cursor.getLong(cursor.getColumnIndex("timestamp"));
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }


        return item;
    }

    /**
     * Upserts the phone number for a nick with the same null check, lowercasing and
     * update-or-insert pattern as setUserBlocked.
     */
    public synchronized void setUserPhoneNumber(String p_nick, String p_phone_number){

        if(p_nick==null || p_nick.isEmpty()){
            return;
        }

        p_nick = p_nick.toLowerCase();

        User user = getUser(p_nick);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("phone_number",p_phone_number);

        if(user!=null){

            db.update("my_user",values,"nick=?",new String[]{user.nick});
        }
        else{
            values.put("nick",p_nick);
            db.insert("my_user",null,values);
        }

    }

    /**
     * Upserts the bot flag, stored as 1 or 0, which isBotUser reads back.
     */
    public synchronized void setUserBot(String p_nick, boolean isBot){

        if(p_nick==null || p_nick.isEmpty()){
            return;
        }

        p_nick = p_nick.toLowerCase();

        User user = getUser(p_nick);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_bot",isBot);

        if(user!=null){

            db.update("my_user",values,"nick=?",new String[]{user.nick});
        }
        else{
            values.put("nick",p_nick);
            db.insert("my_user",null,values);
        }
    }

    /**
     * Returns null for a null or empty nick, for no match, or on error. The nick is lowercased
     * before the lookup, so only lowercase stored nicks can be found.
     */
    public synchronized User getUser(String p_nick){

        if(p_nick==null || p_nick.isEmpty()){
            return null;
        }
        String query = String.format("SELECT * FROM %s WHERE %s = ?","my_user","nick");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;


        User user = null;
        try {
            cursor = db.rawQuery(query,new String[]{p_nick.toLowerCase()});
            if(cursor!=null){
                cursor.moveToFirst();
            }
            if(cursor!=null && cursor.getCount() > 0){
                user = User.fromCursor(cursor);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return user;
    }

    /**
     * Matches phone_number exactly as given, without lowercasing or other normalizing, and returns
     * the first matching nick or null.
     */
    public synchronized String getNickByPhoneNumber(String phone_number){

        if(phone_number==null || phone_number.isEmpty()){
            return null;
        }
        String query = String.format("SELECT %s FROM %s WHERE %s = ?","nick","my_user","phone_number");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;


        String nick = null;
        try {
            cursor = db.rawQuery(query,new String[]{phone_number});
            if(cursor!=null){
                cursor.moveToFirst();
            }
            if(cursor!=null && cursor.getCount() > 0){

                nick = cursor.getString(cursor.getColumnIndex("nick"));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return nick;
    }

    /**
     * Upserts the avatar id for a nick following the setUserBlocked pattern.
     */
    public synchronized void setUserAvatarId(String p_nick, String p_avatar_id){

        if(p_nick==null || p_nick.isEmpty()){
            return;
        }

        p_nick = p_nick.toLowerCase();

        User user = getUser(p_nick);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("avatar_id",p_avatar_id);

        if(user!=null){
            db.update("my_user",values,"nick=?",new String[]{user.nick});
        }else{
            values.put("nick",p_nick);
            db.insert("my_user",null,values);
        }
    }

    /**
     * Returns the avatar id of a lowercased nick, or null when the user is missing or has none.
     */
    public synchronized String getUserAvatarId(String p_nick){

        if(p_nick==null || p_nick.isEmpty()){
            return null;
        }
        String query = String.format("SELECT %s FROM %s WHERE %s = ?","avatar_id","my_user","nick");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;


        String owner = null;
        try {
            cursor = db.rawQuery(query,new String[]{p_nick.toLowerCase()});
            if(cursor!=null){
                cursor.moveToFirst();
            }
            if(cursor!=null && cursor.getCount() > 0){
                owner = cursor.getString(cursor.getColumnIndex("avatar_id"));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return owner;
    }

    /**
     * Upserts the display name for a nick; getConversations shows this name for one-to-one chats.
     */
    public synchronized void setUserName(String p_nick, String p_name){

        if(p_nick==null || p_nick.isEmpty()){
            return;
        }

        p_nick = p_nick.toLowerCase();

        User user = getUser(p_nick);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name",p_name);

        if(user!=null){
            db.update("my_user",values,"nick=?",new String[]{user.nick});
        }else{
            values.put("nick",p_nick);
            db.insert("my_user",null,values);
        }
    }

    /**
     * Returns the stored name of a lowercased nick, or null when the user or the name is missing.
     */
    public synchronized String getUserName(String p_nick){

        if(p_nick==null || p_nick.isEmpty()){
            return null;
        }
        String query = String.format("SELECT %s FROM %s WHERE %s = ?","name","my_user","nick");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;


        String owner = null;
        try {
            cursor = db.rawQuery(query,new String[]{p_nick.toLowerCase()});
            if(cursor!=null){
                cursor.moveToFirst();
            }
            if(cursor!=null && cursor.getCount() > 0){
                owner = cursor.getString(cursor.getColumnIndex("name"));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return owner;
    }

    /**
     * Reads every invite with the same column pairing as getInvite. On an exception the invites
     * read up to that point are returned.
     */
    public synchronized List<CallRequest> getAllInvites(){

        String query = String.format("SELECT * FROM %s","my_invite");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;


        List<CallRequest> items = new ArrayList<CallRequest>();
        try {
            cursor = db.rawQuery(query,null);
            if(cursor.moveToFirst()){
                do {
                    CallRequest item = new CallRequest();

                    item.id = cursor.getString(cursor.getColumnIndex("id"));
                    item.channel = cursor.getString(cursor.getColumnIndex("channel"));
                    item.password = cursor.getString(cursor.getColumnIndex("password"));
                    item.message = cursor.getString(cursor.getColumnIndex("message"));
                    item.source = cursor.getString(cursor.getColumnIndex("source"));
                    item.key = cursor.getString(cursor.getColumnIndex("topic"));
                    item.flags = cursor.getInt(cursor.getColumnIndex("status"));
                    item.mediaType = cursor.getInt(cursor.getColumnIndex("type"));
                    item.serverTime = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    item.groupId = cursor.getString(cursor.getColumnIndex("group_id"));
                    item.isGroup = (1==cursor.getInt(cursor.getColumnIndex("is_group")));

                    items.add(item);
                }
                while (cursor.moveToNext());
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }


        return items;
    }

    /**
     * Same as getAllInvites, limited to one type value formatted into the SQL as an int.
     */
    public synchronized List<CallRequest> getInvitesByType(int type){

        String query = String.format("SELECT * FROM %s WHERE %s=%d","my_invite","type",type);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;


        List<CallRequest> items = new ArrayList<CallRequest>();
        try {
            cursor = db.rawQuery(query,null);
            if(cursor.moveToFirst()){
                do {
                    CallRequest item = new CallRequest();

                    item.id = cursor.getString(cursor.getColumnIndex("id"));
                    item.channel = cursor.getString(cursor.getColumnIndex("channel"));
                    item.password = cursor.getString(cursor.getColumnIndex("password"));
                    item.message = cursor.getString(cursor.getColumnIndex("message"));
                    item.source = cursor.getString(cursor.getColumnIndex("source"));
                    item.key = cursor.getString(cursor.getColumnIndex("topic"));
                    item.flags = cursor.getInt(cursor.getColumnIndex("status"));
                    item.mediaType = cursor.getInt(cursor.getColumnIndex("type"));
                    item.serverTime = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    item.groupId = cursor.getString(cursor.getColumnIndex("group_id"));
                    item.isGroup = (1==cursor.getInt(cursor.getColumnIndex("is_group")));

                    items.add(item);
                }
                while (cursor.moveToNext());
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }


        return items;
    }

    /**
     * Same as getAllInvites, limited to one channel bound as a parameter.
     */
    public synchronized List<CallRequest> getInvitesByChannel(String channel){

        String query = String.format("SELECT * FROM %s WHERE %s=?","my_invite","channel");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;


        List<CallRequest> items = new ArrayList<CallRequest>();
        try {
            cursor = db.rawQuery(query,new String[]{channel});
            if(cursor.moveToFirst()){
                do {
                    CallRequest item = new CallRequest();

                    item.id = cursor.getString(cursor.getColumnIndex("id"));
                    item.channel = cursor.getString(cursor.getColumnIndex("channel"));
                    item.password = cursor.getString(cursor.getColumnIndex("password"));
                    item.message = cursor.getString(cursor.getColumnIndex("message"));
                    item.source = cursor.getString(cursor.getColumnIndex("source"));
                    item.key = cursor.getString(cursor.getColumnIndex("topic"));
                    item.flags = cursor.getInt(cursor.getColumnIndex("status"));
                    item.mediaType = cursor.getInt(cursor.getColumnIndex("type"));
                    item.serverTime = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    item.groupId = cursor.getString(cursor.getColumnIndex("group_id"));
                    item.isGroup = (1==cursor.getInt(cursor.getColumnIndex("is_group")));

                    items.add(item);
                }
                while (cursor.moveToNext());
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }


        return items;
    }

    /**
     * Always inserts; my_invite has no unique constraint on id, so inserting the same id twice
     * stores two rows and getInvite returns the first.
     */
    public synchronized void insertInvite(CallRequest request){

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", request.id);

        values.put("channel", request.channel);
        values.put("password", request.password);
        values.put("message", request.message);
        values.put("source", request.source);
        values.put("status", request.flags);
        values.put("topic",request.key);
        values.put("type",request.mediaType);
        values.put("timestamp",request.serverTime);
        values.put("group_id",request.groupId);
        values.put("is_group", request.isGroup);

        db.insert("my_invite", null, values);
    }

    /**
     * Upserts the irm_user flag following the setUserBlocked pattern.
     */
    public synchronized void setUserIrm(String nick, boolean isIRM){

        if(nick==null || nick.isEmpty()){
            return;
        }

        nick = nick.toLowerCase();

        User user = getUser(nick);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("irm_user",isIRM);

        if(user!=null){
            db.update("my_user",values,"nick=?",new String[]{user.nick});
        }
        else{
            values.put("nick",nick);
            db.insert("my_user",null,values);
        }
    }

    /**
     * True only when the lowercased nick exists and irm_user is 1; otherwise false.
     */
    public synchronized boolean isIrmUser(String nick){
        if(nick==null || nick.isEmpty()){
            return false;
        }
        String query = String.format("SELECT %s FROM %s WHERE %s=?","irm_user","my_user","nick");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;


        boolean result = false;

        try {
            cursor = db.rawQuery(query,new String[]{nick.toLowerCase()});
            if(null != cursor){
                cursor.moveToFirst();
            }
            if(null != cursor && cursor.getCount() > 0){
                result = (1==cursor.getInt(cursor.getColumnIndex("irm_user")));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Upserts the chatting flag following the setUserBlocked pattern.
     */
    public synchronized void setUserChatting(String nick, boolean isChatting){

        if(nick==null || nick.isEmpty()){
            return;
        }

        nick = nick.toLowerCase();

        User user = getUser(nick);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("chatting",isChatting);

        if(user!=null){
            db.update("my_user",values,"nick=?",new String[]{user.nick});
        }
        else{
            values.put("nick",nick);
            db.insert("my_user",null,values);
        }
    }

    /**
     * True only when the lowercased nick exists and chatting is 1.
     */
    public synchronized boolean isChattingUser(String nick){
        if(nick==null || nick.isEmpty()){
            return false;
        }
        String query = String.format("SELECT %s FROM %s WHERE %s=?","chatting","my_user","nick");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;


        boolean result = false;

        try {
            cursor = db.rawQuery(query,new String[]{nick.toLowerCase()});
            if(null != cursor){
                cursor.moveToFirst();
            }
            if(null != cursor && cursor.getCount() > 0){
                result = (1==cursor.getInt(cursor.getColumnIndex("chatting")));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return result;
    }

    /**
     * True only when the lowercased nick exists and is_bot is 1.
     */
    public synchronized boolean isBotUser(String nick){
        if(nick==null || nick.isEmpty()){
            return false;
        }
        String query = String.format("SELECT %s FROM %s WHERE %s=?","is_bot","my_user","nick");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;


        boolean result = false;

        try {
            cursor = db.rawQuery(query,new String[]{nick.toLowerCase()});
            if(null != cursor){
                cursor.moveToFirst();
            }
            if(null != cursor && cursor.getCount() > 0){
                result = (1==cursor.getInt(cursor.getColumnIndex("is_bot")));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Upserts the following flag; getMutualUsers needs both this and follower set to 1.
     */
    public synchronized void setUserFollowing(String nick,boolean follow){

        if(nick==null || nick.isEmpty()){
            return;
        }

        nick = nick.toLowerCase();

        User user = getUser(nick);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("following",follow);

        if(user!=null){
            db.update("my_user",values,"nick=?",new String[]{user.nick});
        }
        else{
            values.put("nick",nick);
            db.insert("my_user",null,values);
        }
    }

    /**
     * Upserts the follower flag; the counterpart of setUserFollowing for getMutualUsers.
     */
    public synchronized void setUserFollower(String nick,boolean follower){

        if(nick==null || nick.isEmpty()){
            return;
        }

        nick = nick.toLowerCase();

        User user = getUser(nick);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("follower",follower);

        if(user!=null){
            db.update("my_user",values,"nick=?",new String[]{user.nick});
        }
        else{
            values.put("nick",nick);
            db.insert("my_user",null,values);
        }
    }

    /**
     * True when a my_channel row exists for this exact name; the channel setters use it to choose
     * update or insert.
     */
    public synchronized boolean channelExists(String ch_name){

        String query = String.format("SELECT * FROM %s WHERE %s = ?","my_channel","channel");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        boolean result = false;

        try {
            cursor = db.rawQuery(query,new String[]{ch_name});
            if(cursor!=null){
                cursor.moveToFirst();
            }
            if(cursor!=null && cursor.getCount() > 0){
                result = true;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return result;
    }

    /**
     * file_transfer
     */
    public synchronized boolean fileTransferExists(String file_encoded){
        if(file_encoded==null){
            return false;
        }
        String query = String.format("SELECT * FROM %s WHERE %s = ?","file_transfer","file");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        boolean result = false;

        try {
            cursor = db.rawQuery(query,new String[]{file_encoded});
            if(cursor!=null){
                cursor.moveToFirst();
            }
            if(cursor!=null && cursor.getCount() > 0){
                result = true;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns -1 for a null name, a missing channel row, or an error; a row whose count is NULL
     * reads as 0.
     */
    public synchronized int getSentMessagesCount(String ch_name){

        if(ch_name == null){
            return -1;
        }
        String query = String.format("SELECT %s FROM %s WHERE %s = ?","sent_messages_count","my_channel","channel");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        int count = -1;

        try {
            cursor = db.rawQuery(query,new String[]{ch_name});
            if(cursor!=null){
                cursor.moveToFirst();
            }
            if(cursor!=null && cursor.getCount() > 0){
                count = cursor.getInt(cursor.getColumnIndex("sent_messages_count"));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Reads the count, adds one and writes it back under the helper's lock, so two synchronized
     * callers cannot both read the same old value. With a stored 4 the row becomes 5 and 5 is
     * returned; a null or empty name returns 0 and writes nothing.
     */
    public synchronized int incrementSentMessagesCount(String ch_name){

        if(ch_name == null || ch_name.isEmpty()){
            return 0;
        }
        int sent_messages_count = getSentMessagesCount(ch_name);

        boolean channel_exists = channelExists(ch_name);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sent_messages_count", sent_messages_count + 1);

        if(channel_exists){

            db.update("my_channel",values,"channel=?",new String[]{ch_name});
        }
        else{
            values.put("channel", ch_name);
            db.insert("my_channel",null,values);
        }

        return sent_messages_count + 1;
    }

    /**
     * Returns 0 for a null name, a missing channel, a NULL value or an error.
     */
    public synchronized long getLastSentMessageTs(String ch_name){

        if(ch_name == null){
            return 0;
        }
        String query = String.format("SELECT %s FROM %s WHERE %s = ?","last_sent_message_ts","my_channel","channel");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        long millis = 0;

        try {
            cursor = db.rawQuery(query,new String[]{ch_name});
            if(cursor!=null){
                cursor.moveToFirst();
            }
            if(cursor!=null && cursor.getCount() > 0){
                millis = cursor.getLong(cursor.getColumnIndex("last_sent_message_ts"));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return millis;
    }

    /**
     * Upserts last_sent_message_ts; a missing channel gets a new row with only this column and the
     * name set.
     */
    public synchronized void setLastSentMessageTs(String ch_name, long last_sent_message_ts){

        if(ch_name == null || ch_name.isEmpty()){
            return;
        }

        boolean channel_exists = channelExists(ch_name);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("last_sent_message_ts", last_sent_message_ts);

        if(channel_exists){

            db.update("my_channel",values,"channel=?",new String[]{ch_name});
        }
        else{
            values.put("channel", ch_name);
            db.insert("my_channel",null,values);
        }
    }

    /**
     * Returns the stored seconds, with negatives clamped to 0 (a stored -3 gives 0); a missing
     * channel or a null name also gives 0.
     */
    public synchronized int getTxSecondsUsed(String ch_name){

        if(ch_name == null){
            return 0;
        }
        String query = String.format("SELECT %s FROM %s WHERE %s = ?","tx_seconds_used","my_channel","channel");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        int seconds = 0;

        try {
            cursor = db.rawQuery(query,new String[]{ch_name});
            if(cursor!=null){
                cursor.moveToFirst();
            }
            if(cursor!=null && cursor.getCount() > 0){
                seconds = cursor.getInt(cursor.getColumnIndex("tx_seconds_used"));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return seconds < 0? 0: seconds;
    }

    /**
     * Sets tx_seconds_used to 0, creating the channel row when it does not exist.
     */
    public synchronized void resetTxSecondsUsed(String ch_name){

        if(ch_name == null || ch_name.isEmpty()){
            return;
        }

        boolean channel_exists = channelExists(ch_name);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("tx_seconds_used", 0L);

        if(channel_exists){

            db.update("my_channel",values,"channel=?",new String[]{ch_name});
        }
        else{
            values.put("channel", ch_name);
            db.insert("my_channel",null,values);
        }
    }

    /**
     * Sets sent_messages_count to 0, creating the channel row when needed, so the next increment
     * returns 1.
     */
    public synchronized void resetSentMessagesCount(String ch_name){

        if(ch_name == null || ch_name.isEmpty()){
            return;
        }

        boolean channel_exists = channelExists(ch_name);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sent_messages_count", 0);

        if(channel_exists){

            db.update("my_channel",values,"channel=?",new String[]{ch_name});
        }
        else{
            values.put("channel", ch_name);
            db.insert("my_channel",null,values);
        }
    }

    /**
     * Upserts the channel's avatar id; unlike the counter setters, an empty name is not rejected
     * here.
     */
    public synchronized void setChannelAvatarId(String ch_name, String avatar_id){

        if(ch_name == null){
            return;
        }

        boolean channel_exists = channelExists(ch_name);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("avatar_id",avatar_id);

        if(channel_exists){

            db.update("my_channel",values,"channel=?",new String[]{ch_name});
        }
        else{
            values.put("channel",ch_name);
            db.insert("my_channel",null,values);
        }
    }

    /**
     * Returns the avatar id, or null when the name is null, the channel is missing, or no avatar
     * is stored.
     */
    public synchronized String getChannelAvatarId(String ch_name){

        if(ch_name == null){
            return null;
        }
        String query = String.format("SELECT %s FROM %s WHERE %s = ?","avatar_id","my_channel","channel");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;


        String avatar_id = null;

        try {
            cursor = db.rawQuery(query,new String[]{ch_name});
            if(cursor!=null){
                cursor.moveToFirst();
            }
            if(cursor!=null && cursor.getCount() > 0){
                avatar_id = cursor.getString(cursor.getColumnIndex("avatar_id"));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return avatar_id;
    }

    /**
     * Upserts last_ts; a null Long stores NULL in the column.
     */
    public synchronized void setChannelLastTs(String ch_name, Long last_ts){

        if(ch_name == null){
            return;
        }

        boolean channel_exists = channelExists(ch_name);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("last_ts",last_ts);

        if(channel_exists){

            db.update("my_channel",values,"channel=?",new String[]{ch_name});
        }
        else{
            values.put("channel",ch_name);
            db.insert("my_channel",null,values);
        }
    }

    /**
     * Writes the event time, title and description in one update or insert. getEventChannels lists
     * a channel only while event_ts is above 0.
     */
    public synchronized void setChannelEvent(String ch_name, Long event_ts, String event_title, String event_description){

        if(ch_name == null){
            return;
        }

        boolean channel_exists = channelExists(ch_name);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("event_ts",event_ts);
        values.put("event_title",event_title);
        values.put("event_description",event_description);

        if(channel_exists){

            db.update("my_channel",values,"channel=?",new String[]{ch_name});
        }
        else{
            values.put("channel",ch_name);
            db.insert("my_channel",null,values);
        }
    }

    /**
     * Stores the poll id and its data together, replacing any earlier poll for the channel.
     */
    public synchronized void setChannelPoll(String ch_name, int poll_id, String poll_data){

        if(ch_name == null){
            return;
        }

        boolean channel_exists = channelExists(ch_name);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("poll_id",poll_id);
        values.put("poll_data",poll_data);

        if(channel_exists){

            db.update("my_channel",values,"channel=?",new String[]{ch_name});
        }
        else{
            values.put("channel",ch_name);
            db.insert("my_channel",null,values);
        }
    }

    /**
     * Returns an empty string for a null name, a missing channel or an error, but null when the
     * row exists and poll_data is NULL.
     */
    public synchronized String getChannelPollData(String ch_name){

        if(ch_name == null){
            return "";
        }
        String query = String.format("SELECT %s FROM %s WHERE %s = ?","poll_data","my_channel","channel");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;


        String poll_data = "";

        try {
            cursor = db.rawQuery(query,new String[]{ch_name});
            if(cursor!=null){
                cursor.moveToFirst();
            }
            if(cursor!=null && cursor.getCount() > 0){
                poll_data = cursor.getString(cursor.getColumnIndex("poll_data"));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return poll_data;
    }

    /**
     * Lists channels with event_ts above 0; rows with event_ts 0 or NULL are left out, since NULL
     * > 0 is not true in SQLite.
     */
    public synchronized List<CachedChannel> getEventChannels(){
        String query = String.format("SELECT * FROM %s WHERE %s > 0","my_channel","event_ts");

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = null;
        ArrayList<CachedChannel> items = new ArrayList<CachedChannel>();
        try {
            cursor = db.rawQuery(query,null);
            if(cursor.moveToFirst()){
                do {
                    CachedChannel item = new CachedChannel();
                    item.channelName = cursor.getString(cursor.getColumnIndex("channel"));
                    item.eventTime = cursor.getLong(cursor.getColumnIndex("event_ts"));
                    item.eventTitle = cursor.getString(cursor.getColumnIndex("event_title"));
                    item.description = cursor.getString(cursor.getColumnIndex("event_description"));

                    items.add(item);
                }
                while(cursor.moveToNext());
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return items;
    }


}
