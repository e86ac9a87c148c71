/*
 * Loads a query in the background as an ObjectCursor, keeps the latest result in mCursor and
 * closes each cursor it replaces or drops. loadInBackground queries and registers mObserver on the
 * result, so a change notification on that cursor starts a reload. deliverResult swaps mCursor and
 * closes the old one. onStartLoading redelivers the kept cursor, and onReset cancels work and
 * closes it.
 */
package com.dorderex.timetable.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loads an {@link ObjectCursor} the way a CursorLoader loads a cursor, and reloads when the
 * provider notifies the cursor's URI.
 */
public class ObjectCursorLoader<T> extends AsyncTaskLoader<ObjectCursor<T>> {

    private final ForceLoadContentObserver mObserver;
    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;
    private final Class<?> mConverter;

    private ObjectCursor<T> mCursor;

    public ObjectCursorLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, Class<?> converter) {
        super(context);
        mObserver = new ForceLoadContentObserver();
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
        mConverter = converter;
    }

    @Override
    public ObjectCursor<T> loadInBackground() {
        Cursor cursor = getContext().getContentResolver().query(mUri, mProjection, mSelection,
                mSelectionArgs, mSortOrder);
        if (cursor != null) {
            // Fill the window here, off the main thread, and watch for changes.
            cursor.getCount();
            cursor.registerContentObserver(mObserver);
        }
        return new ObjectCursor<>(cursor, mConverter);
    }

    @Override
    public void deliverResult(ObjectCursor<T> cursor) {
        // After a reset nothing receives results, so the cursor is closed here instead of being
        // kept.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        ObjectCursor<T> oldCursor = mCursor;
        mCursor = cursor;

        // While stopped, the new cursor is only stored, and onStartLoading delivers it later.
        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed after the new one is handed out. The identity check keeps a
        // redelivered mCursor from being closed.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // takeContentChanged reports a change notification that arrived while the loader was
        // stopped. With no cursor kept, a first load is needed.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // A load cancelled here returns its result through onCanceled, which closes it.
        cancelLoad();
    }

    @Override
    public void onCanceled(ObjectCursor<T> cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Pending work is cancelled before the kept cursor is closed and cleared.
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
