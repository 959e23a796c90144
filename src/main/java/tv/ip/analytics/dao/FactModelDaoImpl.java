package tv.ip.analytics.dao;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class FactModelDaoImpl implements FactModelDao {

    private final RoomDatabase __db;

    public FactModelDaoImpl(RoomDatabase __db) {
        this.__db = __db;
    }

    @Override
    public void deleteUserModels(String userId) {
        // Throws if the current thread is inside a suspending Room transaction.
        __db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = __db.compileStatement("DELETE FROM fact_model_entity WHERE user_id = ?");
        _stmt.bindString(1, userId);
        // Opens its own transaction, which nests inside the caller's when run from
        // Analytics.logout.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
