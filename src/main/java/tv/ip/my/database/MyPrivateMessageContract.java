/*
 * Names the my_private_message table and builds its CREATE TABLE statement. The seq column is the
 * row identity that my_group_message_status.message_id refers to, and an is_group column sits
 * alongside the target user. Other columns hold sender, text, status, direction and timestamp.
 * Further groups cover media file details, a proposal link and price, and five optional text
 * slots. A last set of columns carries notice, file id and web chat fields.
 */
package tv.ip.my.database;

import android.provider.BaseColumns;

public class MyPrivateMessageContract {

    public static abstract class MyPrivateMessageEntry implements BaseColumns {
        public static final String TABLE = "my_private_message";
        public static final String COLUMN_SEQ = "seq";
        public static final String COLUMN_SOURCE_ID = "source_id";
        public static final String COLUMN_TARGET_USER = "target_user";
        public static final String COLUMN_SENDER = "sender";
        public static final String COLUMN_MESSAGE = "message";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_DIRECTION = "direction";
        public static final String COLUMN_IS_GROUP = "is_group";
        public static final String COLUMN_TIMESTAMP = "timestamp";
        public static final String COLUMN_MEDIA_THUMB_URI = "media_thumb_uri";
        public static final String COLUMN_MEDIA_URI = "media_uri";
        public static final String COLUMN_MEDIA_TYPE = "media_type";
        public static final String COLUMN_MEDIA_DOWNLOADED = "media_downloaded";
        public static final String COLUMN_MEDIA_RECORDED = "media_recorded";
        public static final String COLUMN_MEDIA_DURATION = "media_duration";
        public static final String COLUMN_MEDIA_SIZE = "media_size";
        public static final String COLUMN_PROPOSAL_HREF = "proposal_href";
        public static final String COLUMN_PROPOSAL_PRICE = "proposal_price";
        public static final String COLUMN_OPTIONAL_TEXT_1 = "optional_text_1";
        public static final String COLUMN_OPTIONAL_TEXT_2 = "optional_text_2";
        public static final String COLUMN_OPTIONAL_TEXT_3 = "optional_text_3";
        public static final String COLUMN_OPTIONAL_TEXT_4 = "optional_text_4";
        public static final String COLUMN_OPTIONAL_TEXT_5 = "optional_text_5";
        public static final String COLUMN_NOTICE = "notice";
        public static final String COLUMN_FILE_ID = "file_id";
        public static final String COLUMN_MEDIA_ONLINE_URL = "media_online_url";
        public static final String COLUMN_FROM_WEB_CHAT = "from_web_chat";
        public static final String COLUMN_WEB_CODE = "web_code";
        public static final String COLUMN_WEB_PUSH_SEQ = "web_push_seq";

        /**
         * seq is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns it when an insert omits it
         * and never reuses a value, even after the highest row is deleted. Apart from seq,
         * target_user is the only NOT NULL column. No column declares a DEFAULT, so
         * media_downloaded, notice, from_web_chat and the rest read null rather than 0 when an
         * insert leaves them out.
         */
        public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + "(" +
                COLUMN_SEQ  + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COLUMN_SOURCE_ID  + " INTEGER," +
                COLUMN_TARGET_USER  + " TEXT NOT NULL ," +
                COLUMN_SENDER + " TEXT," +
                COLUMN_MESSAGE + " TEXT," +
                COLUMN_STATUS + " INTEGER," +
                COLUMN_DIRECTION + " INTEGER," +
                COLUMN_IS_GROUP + " INTEGER," +
                COLUMN_TIMESTAMP + " INTEGER," +
                COLUMN_MEDIA_THUMB_URI + " TEXT," +
                COLUMN_MEDIA_URI + " TEXT," +
                COLUMN_MEDIA_TYPE + " INTEGER," +
                COLUMN_MEDIA_DOWNLOADED + " INTEGER," +
                COLUMN_MEDIA_RECORDED + " INTEGER," +
                COLUMN_MEDIA_DURATION + " INTEGER," +
                COLUMN_MEDIA_SIZE + " INTEGER," +
                COLUMN_PROPOSAL_HREF + " TEXT," +
                COLUMN_PROPOSAL_PRICE + " TEXT," +
                COLUMN_OPTIONAL_TEXT_1 + " TEXT," +
                COLUMN_OPTIONAL_TEXT_2 + " TEXT," +
                COLUMN_OPTIONAL_TEXT_3 + " TEXT," +
                COLUMN_OPTIONAL_TEXT_4 + " TEXT," +
                COLUMN_OPTIONAL_TEXT_5 + " TEXT," +
                COLUMN_NOTICE + " INTEGER," +
                COLUMN_FILE_ID + " TEXT," +
                COLUMN_MEDIA_ONLINE_URL + " TEXT," +
                COLUMN_FROM_WEB_CHAT  + " INTEGER," +
                COLUMN_WEB_CODE  + " TEXT," +
                COLUMN_WEB_PUSH_SEQ  + " INTEGER" +
                ")";
    }
}
