/*
 * A content provider used only for its startup hook: onCreate passes its context to
 * TapTapKit.startInitialize and logs any failure. Every data method checks its Uri and then
 * returns an empty result.
 */
package com.taptap.sdk.kit.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import log.Logger;

public final class TapTapKitInitProvider extends ContentProvider {

  public static final Companion Companion = new Companion(null);

  @Override
  public boolean onCreate() {
    // A missing context is turned into an exception so it reaches the same logging path as an
    // initialization failure.
    try {
      Context context = getContext();
      if (context == null) {
        throw new IllegalArgumentException("Required value was null.");
      }
      TapTapKit.INSTANCE.startInitialize(context);
      return false;
    } catch (Exception e) {
      Logger.error("TapTapKitInitProvider", "Failed to init the TapTapKit", e);
      return false;
    }
  }

  /**
   * Each data operation throws NullPointerException for a null Uri and otherwise returns zero rows
   * or null.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    Intrinsics.checkNotNullParameter(uri, "uri");
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    Intrinsics.checkNotNullParameter(uri, "uri");
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    Intrinsics.checkNotNullParameter(uri, "uri");
    return null;
  }

  @Override
  public Cursor query(
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder) {
    Intrinsics.checkNotNullParameter(uri, "uri");
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    Intrinsics.checkNotNullParameter(uri, "uri");
    return 0;
  }

  public static final class Companion {
    private Companion() {}

    public Companion(DefaultConstructorMarker $constructor_marker) {
      this();
    }
  }
}
