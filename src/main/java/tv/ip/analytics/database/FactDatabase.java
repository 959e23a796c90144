/*
 * Abstract Room database for analytics facts, exposing one DAO for fact rows and one for fact
 * models, both supplied by FactDatabase_Impl, plus a static volatile instance slot and an empty
 * companion.
 */
package tv.ip.analytics.database;

import androidx.room.RoomDatabase;

import kotlin.jvm.internal.DefaultConstructorMarker;

import tv.ip.analytics.dao.FactDao;
import tv.ip.analytics.dao.FactModelDao;

public abstract class FactDatabase extends RoomDatabase {
	
	// region companion object
	
	public static final Companion companion =  new Companion(null);
	
	public static volatile FactDatabase instance;
	
	public static final class Companion {
		public Companion(DefaultConstructorMarker marker) {
		}
	}
	
	// endregion
	
	public abstract FactDao getFactDao();
	public abstract FactModelDao getFactModelDao();
}
