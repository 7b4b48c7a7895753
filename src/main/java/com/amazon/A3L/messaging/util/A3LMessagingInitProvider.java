/*
 * Content provider used only as a startup hook: when Android creates it for the app's process,
 * onCreate initializes A3LMessaging with the provider's context and no callback. It serves no
 * data, so every query and change method returns null or zero rows.
 */
package com.amazon.A3L.messaging.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.amazon.A3L.messaging.A3LMessaging;

public class A3LMessagingInitProvider extends ContentProvider {
    
    private final static String TAG = "A3LMessaging";
    
    @Override
    public boolean onCreate() {
        A3LMessaging.init(getContext(), /* no callback */ null);
        Log.i(TAG, "Initialized A3L Messaging");
        // Returning true tells Android that the provider loaded successfully.
        return true;
    }
    
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        return null;
    }
    
    @Override
    public String getType(final Uri uri) {
        return null;
    }
    
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }
    
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }
    
    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }
}
