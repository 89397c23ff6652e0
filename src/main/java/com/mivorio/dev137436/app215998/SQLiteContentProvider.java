package com.mivorio.dev137436.app215998;

import android.content.ContentProvider;

/**
 * A {@link ContentProvider} based on a SQLite database backend.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	/**
	 * This holds per-thread state, so each thread tracks its own transaction flag.
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
