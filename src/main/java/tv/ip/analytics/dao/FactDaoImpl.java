package tv.ip.analytics.dao;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import org.json.JSONObject;

import java.util.Map;

import tv.ip.analytics.Clock;

public final class FactDaoImpl implements FactDao {

    private final RoomDatabase __db;

    public FactDaoImpl(RoomDatabase __db) {
        this.__db = __db;
    }

    @Override
    public void incrementMetric(long modelId, Map<String, String> dimensions, String metric, double value, long finishAt) {
        // the dimensions (a sorted map) as one JSON text: the row's key with the metric name
        String dims = new JSONObject(dimensions).toString();
        long now = Clock.now();
        // Throws if this thread is inside a suspending Room transaction, since this code opens a
        // blocking one.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The UPDATE runs first and the INSERT only when no row matched. The transaction keeps
            // the two steps together.
            SupportSQLiteStatement update = __db.compileStatement(
                    "UPDATE fact_entity SET metric_value = metric_value + ?, last_update = ? WHERE dimensions = ? AND metric_name = ?");
            update.bindDouble(1, value);
            update.bindLong(2, now);
            update.bindString(3, dims);
            update.bindString(4, metric);
            // Zero rows updated means this dimensions and metric pair has no row yet.
            if (update.executeUpdateDelete() == 0) {
                // seq is one more than the model's highest, or 1 for its first fact. For example,
                // seqs 1 and 2 give 3.
                SupportSQLiteStatement insert = __db.compileStatement(
                        "INSERT INTO fact_entity (dimensions, metric_name, metric_value, seq, model_id, finish_at, create_at, last_update) "
                                + "VALUES (?, ?, ?, (SELECT IFNULL(MAX(seq), 0) + 1 FROM fact_entity WHERE model_id = ?), ?, ?, ?, ?)");
                insert.bindString(1, dims);
                insert.bindString(2, metric);
                insert.bindDouble(3, value);
                // modelId is bound twice: once for the seq subquery and once for the model_id
                // column.
                insert.bindLong(4, modelId);
                insert.bindLong(5, modelId);
                insert.bindLong(6, finishAt);
                // A new row starts with create_at and last_update both set to the same now.
                insert.bindLong(7, now);
                insert.bindLong(8, now);
                insert.executeInsert();
            }
            // Without this call, endTransaction rolls back both statements.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteUserFacts(String userId) {
        __db.assertNotSuspendingTransaction();
        // This reads fact_model_entity, so it must run while the user's models still exist.
        SupportSQLiteStatement _stmt = __db.compileStatement(
                "DELETE FROM fact_entity WHERE model_id IN (SELECT fact_model_id FROM fact_model_entity WHERE user_id = ?)");
        _stmt.bindString(1, userId);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
