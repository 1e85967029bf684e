package com.mivorio.dev483435.app1047550;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each new, so one never replaces another.
 */
public final class IdGenerator
{
	private static final AtomicInteger next = new AtomicInteger(1000);

	private IdGenerator() { }

	public static int nextId() { return next.getAndIncrement(); }
}
