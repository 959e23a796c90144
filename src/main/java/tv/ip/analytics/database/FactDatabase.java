package tv.ip.analytics.database;

import g.v.i_2;

import j.i.b.c;

import tv.ip.analytics.dao.FactDao;
import tv.ip.analytics.dao.FactModelDao;

public abstract class FactDatabase extends i_2 {
	
	// region companion object
	
	public static final Companion companion =  new Companion(null);
	
	public static volatile FactDatabase instance;
	
	public static final class Companion {
		public Companion(c marker) {
		}
	}
	
	// endregion
	
	public abstract FactDao getFactDao();
	public abstract FactModelDao getFactModelDao();
}
