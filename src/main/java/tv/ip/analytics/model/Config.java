/*
 * Immutable holder for the analytics schedule: a flush interval, a collect interval and the list
 * of fact models, with a toString that prints all three.
 */
package tv.ip.analytics.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import tv.ip.analytics.database.FactModelEntity;

public final class Config {

	private final long flushInterval;
	private final long collectInterval;
	private final List<FactModelEntity> facts;

	public Config(long flushInterval, long collectInterval, List<FactModelEntity> facts) {
		Intrinsics.checkNotNullParameter(facts, "facts");
		this.flushInterval = flushInterval;
		this.collectInterval = collectInterval;
		this.facts = facts;
	}

	public final long getCollectInterval() {
		return this.collectInterval;
	}

	public final List<FactModelEntity> getFacts() {
		return this.facts;
	}

	public final long getFlushInterval() {
		return this.flushInterval;
	}

	/**
	 * Bit 1 of mask replaces flushInterval with 60 and bit 2 replaces collectInterval with 30. For
	 * example, mask 3 gives (60, 30, list), and mask 2 keeps the given flush interval but uses 30.
	 */
	public /* synthetic */ Config(long flushInterval, long collectInterval, List list, int mask, DefaultConstructorMarker marker) {
		this((mask & 1) != 0 ? 60L : flushInterval, (mask & 2) != 0 ? 30L : collectInterval, list);
	}

	@Override
	public String toString() {
		return "flushInterval: " + this.flushInterval + ", collectInterval: " + this.collectInterval + ", facts: " + this.facts;
	}
}
