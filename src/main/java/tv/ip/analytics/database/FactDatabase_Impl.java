/*
 * Room database implementation behind FactDatabase: it creates, validates and clears the
 * fact_entity and fact_model_entity tables and lazily builds the two DAOs. createOpenHelper passes
 * a schema delegate to the platform open helper. The helper calls createAllTables on a fresh file,
 * onValidateSchema to compare the live tables with the expected shape, and onOpen on every open.
 * Each fact_entity row points at a fact_model_entity row through model_id, so the model table is
 * the parent. Deleting a model row, or changing its key, cascades to its facts.
 */
package tv.ip.analytics.database;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import tv.ip.analytics.dao.FactDao;
import tv.ip.analytics.dao.FactDaoImpl;
import tv.ip.analytics.dao.FactModelDao;
import tv.ip.analytics.dao.FactModelDaoImpl;

public final class FactDatabase_Impl extends FactDatabase {
	
	// MARK: - schema

	@Override
	public InvalidationTracker createInvalidationTracker() {
		// Empty maps mean no shadow tables or views are registered; the tracker watches only the
		// two named tables for change notifications.
		HashMap hashMap = new HashMap(0);
		HashMap hashMap2 = new HashMap(0);
		return new InvalidationTracker(this, hashMap, hashMap2, "fact_entity", "fact_model_entity");
	}

	@Override
	public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
		// The delegate carries schema version 4; the two hash strings passed after it are checked
		// against the one stored in room_master_table to detect a file whose schema no longer
		// matches.
		RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
			@Override
			public void createAllTables(SupportSQLiteDatabase db) {
				// A fact is keyed by its dimensions string plus metric name, so there is one row
				// per metric per dimension set. Deleting or renumbering its model row removes or
				// rewrites it through the cascading foreign key, which only fires with
				// foreign_keys enabled in onOpen.
				db.execSQL("CREATE TABLE IF NOT EXISTS `fact_entity` (`dimensions` TEXT NOT NULL, `metric_name` TEXT NOT NULL, `metric_value` REAL NOT NULL DEFAULT 0, `seq` INTEGER NOT NULL, `model_id` INTEGER NOT NULL, `finish_at` INTEGER NOT NULL, `create_at` INTEGER NOT NULL, `last_update` INTEGER NOT NULL, PRIMARY KEY(`dimensions`, `metric_name`), FOREIGN KEY(`model_id`) REFERENCES `fact_model_entity`(`fact_model_id`) ON UPDATE CASCADE ON DELETE CASCADE )");
				// Within one model each seq value may appear once; inserting a second row with the
				// same (seq, model_id) pair violates this index.
				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fact_entity_seq_model_id` ON `fact_entity` (`seq`, `model_id`)");
				db.execSQL("CREATE TABLE IF NOT EXISTS `fact_model_entity` (`fact_model_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` TEXT NOT NULL, `fact` TEXT NOT NULL, `bucket_interval` INTEGER NOT NULL, `expires` INTEGER NOT NULL, `dimensions` TEXT NOT NULL, `metrics` TEXT NOT NULL, `auth_token` TEXT NOT NULL)");
				// Each user_id may own at most one model per fact value.
				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fact_model_entity_user_id_fact` ON `fact_model_entity` (`user_id`, `fact`)");
				db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				// Row 42 holds the identity hash that is read back on later opens to confirm the
				// file matches this schema.
				db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f497c10e4f45ea7fd1766f0a2871008a')");
			}

			@Override
			public void dropAllTables(SupportSQLiteDatabase db) {
				// fact_entity is dropped first because it references fact_model_entity.
				db.execSQL("DROP TABLE IF EXISTS `fact_entity`");
				db.execSQL("DROP TABLE IF EXISTS `fact_model_entity`");
			}

			@Override
			public void onCreate(SupportSQLiteDatabase db) {
			}

			@Override
			public void onOpen(SupportSQLiteDatabase db) {
				mDatabase = db;
				db.execSQL("PRAGMA foreign_keys = ON");
				internalInitInvalidationTracker(db);
			}

			@Override
			public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
				// Each expected column gives type, not-null flag, primary-key position (1 and 2
				// for the composite key, 0 otherwise) and default. These must mirror
				// createAllTables exactly, or equals fails and the open is rejected with the
				// message built below.
				HashMap hashMap = new HashMap(8);
				hashMap.put("dimensions", new TableInfo.Column("dimensions", "TEXT", true, 1, null, 1));
				hashMap.put("metric_name", new TableInfo.Column("metric_name", "TEXT", true, 2, null, 1));
				// metric_value is the only column with a default, "0", matching DEFAULT 0 in the
				// DDL.
				hashMap.put("metric_value", new TableInfo.Column("metric_value", "REAL", true, 0, "0", 1));
				hashMap.put("seq", new TableInfo.Column("seq", "INTEGER", true, 0, null, 1));
				hashMap.put("model_id", new TableInfo.Column("model_id", "INTEGER", true, 0, null, 1));
				hashMap.put("finish_at", new TableInfo.Column("finish_at", "INTEGER", true, 0, null, 1));
				hashMap.put("create_at", new TableInfo.Column("create_at", "INTEGER", true, 0, null, 1));
				hashMap.put("last_update", new TableInfo.Column("last_update", "INTEGER", true, 0, null, 1));
				HashSet hashSet = new HashSet(1);
				hashSet.add(new TableInfo.ForeignKey("fact_model_entity", "CASCADE", "CASCADE", Arrays.asList(new String[]{"model_id"}), Arrays.asList(new String[]{"fact_model_id"})));
				HashSet hashSet2 = new HashSet(1);
				hashSet2.add(new TableInfo.Index("index_fact_entity_seq_model_id", true, Arrays.asList(new String[]{"seq", "model_id"})));
				TableInfo expected = new TableInfo("fact_entity", hashMap, hashSet, hashSet2);
				TableInfo existing = TableInfo.read(db, "fact_entity");
				// Validation stops at the first table that differs, so a mismatch in fact_entity
				// hides any mismatch in fact_model_entity.
				if (!expected.equals(existing)) {
					return new RoomOpenHelper.ValidationResult(false, "fact_entity(tv.ip.analytics.database.FactEntity).\n Expected:\n" + expected + "\n Found:\n" + existing);
				}
				HashMap hashMap2 = new HashMap(8);
				hashMap2.put("fact_model_id", new TableInfo.Column("fact_model_id", "INTEGER", true, 1, null, 1));
				hashMap2.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
				hashMap2.put("fact", new TableInfo.Column("fact", "TEXT", true, 0, null, 1));
				hashMap2.put("bucket_interval", new TableInfo.Column("bucket_interval", "INTEGER", true, 0, null, 1));
				hashMap2.put("expires", new TableInfo.Column("expires", "INTEGER", true, 0, null, 1));
				hashMap2.put("dimensions", new TableInfo.Column("dimensions", "TEXT", true, 0, null, 1));
				hashMap2.put("metrics", new TableInfo.Column("metrics", "TEXT", true, 0, null, 1));
				hashMap2.put("auth_token", new TableInfo.Column("auth_token", "TEXT", true, 0, null, 1));
				// fact_model_entity declares no foreign keys, so its set stays empty.
				HashSet hashSet3 = new HashSet(0);
				HashSet hashSet4 = new HashSet(1);
				hashSet4.add(new TableInfo.Index("index_fact_model_entity_user_id_fact", true, Arrays.asList(new String[]{"user_id", "fact"})));
				TableInfo expected2 = new TableInfo("fact_model_entity", hashMap2, hashSet3, hashSet4);
				TableInfo existing2 = TableInfo.read(db, "fact_model_entity");
				if (expected2.equals(existing2)) {
					return new RoomOpenHelper.ValidationResult(true, null);
				}
				return new RoomOpenHelper.ValidationResult(false, "fact_model_entity(tv.ip.analytics.database.FactModelEntity).\n Expected:\n" + expected2 + "\n Found:\n" + existing2);
			}
		}, "f497c10e4f45ea7fd1766f0a2871008a", "738d912e5a71213bdf94c7a226dc8693");
		Context context = configuration.context;
		String str = configuration.name;
		// The context check runs after the helper is built, so a missing context fails here before
		// the SQLite factory is reached.
		if (context == null) {
			throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
		}
		return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(context).name(str).callback(openHelper).build());
	}

	@Override
	public void clearAllTables() {
		// Clearing does blocking disk I/O, so it is refused on the main thread.
		super.assertNotMainThread();
		SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
		try {
			super.beginTransaction();
			// Deferring foreign-key checks to commit lets the child and parent deletes run without
			// a constraint failure midway; the clear commits or rolls back as a single
			// transaction.
			db.execSQL("PRAGMA defer_foreign_keys = TRUE");
			db.execSQL("DELETE FROM `fact_entity`");
			db.execSQL("DELETE FROM `fact_model_entity`");
			super.setTransactionSuccessful();
		} finally {
			super.endTransaction();
		}
	}

	@Override
	public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
		// Neither DAO needs type converters, so each maps to an empty list.
		HashMap hashMap = new HashMap();
		hashMap.put(FactModelDao.class, Collections.emptyList());
		hashMap.put(FactDao.class, Collections.emptyList());
		return hashMap;
	}

	// MARK: - FactDatabase

	public volatile FactModelDao factModelDao;
	public volatile FactDao factDao;

	@Override
	public FactDao getFactDao() {
		// Double-checked locking: the volatile read skips the lock once the field is set, and the
		// second check inside synchronized stops two threads from each building a FactDaoImpl.
		if (this.factDao != null) {
			return this.factDao;
		}
		synchronized (this) {
			if (this.factDao == null) {
				this.factDao = new FactDaoImpl(this);
			}
			return this.factDao;
		}
	}

	@Override
	public FactModelDao getFactModelDao() {
		// Same lazy pattern as getFactDao and the same lock on this, so the two DAOs are never
		// built concurrently.
		if (this.factModelDao != null) {
			return this.factModelDao;
		}
		synchronized (this) {
			if (this.factModelDao == null) {
				this.factModelDao = new FactModelDaoImpl(this);
			}
			return this.factModelDao;
		}
	}
}
