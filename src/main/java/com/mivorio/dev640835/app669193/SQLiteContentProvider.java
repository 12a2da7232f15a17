/*
 * Abstract ContentProvider base holding a per-thread Boolean flag, inTransaction, which is unset
 * until a thread stores a value.
 */
package com.mivorio.dev640835.app669193;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
