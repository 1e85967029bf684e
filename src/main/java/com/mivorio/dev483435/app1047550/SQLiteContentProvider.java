/*
 * Abstract ContentProvider base holding a Boolean flag kept separately for each thread.
 */
package com.mivorio.dev483435.app1047550;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
  private final ThreadLocal<Boolean> batchFlag = new ThreadLocal<Boolean>();
}
