/*
 * Robolectric shadow of ContentResolver that reroutes the five-argument query into the
 * Bundle-based query.
 */
package com.lorronor.restore.backuppro;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Hands the five-argument query on to a provider's Bundle form, as a device's ContentResolver
 * does; Robolectric's own calls the pre-O form, which a DocumentsProvider refuses.
 */
@Implements(ContentResolver.class)
public class BundleQueryShadow extends ShadowContentResolver {

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The trailing null is the CancellationSignal; createSqlQueryBundle packs selection,
        // arguments and sort order, and the four-argument overload is a different method, so this
        // one does not recurse.
        return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
