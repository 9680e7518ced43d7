/*
 * Abstract content provider that runs a subclass's insertInternal, updateInternal and
 * deleteInternal inside SQLite transactions and holds back change notifications until the work is
 * done. A single insert, update or delete opens its own transaction, unless the calling thread is
 * inside applyBatch, which sets a thread-local flag so those calls join the batch's one
 * transaction. Subclasses queue URIs with scheduleNotify, and notifyPendingChanges sends each
 * queued URI once after the transaction ends. onCreate has to run first, because it creates the
 * open helper and the pending-URI set.
 */
package com.mivorio.dev483435.app956671;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Created in onCreate. The database field below is reassigned at every write entry point and
     * is shared by all threads that call this provider.
     */
    SQLiteOpenHelper dbHelper;
    protected SQLiteDatabase database;

    /**
     * The content URIs that have changes pending
     */
    private Set<Uri> pendingNotifyUris;

    /**
     * True if the current thread is inside a bulk operation
     */
    private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();

    /**
     * Creates and returns the SQLiteOpenHelper for this instance
     */
    public abstract SQLiteOpenHelper createOpenHelper(Context context);

    /**
     * Performs the work for the delete operation. Will be called inside a
     * database transaction.
     */
    public abstract int deleteInternal(Uri uri, String selection,
                                       String[] selectionArgs);

    /**
     * Performs the work for the insert operation. Will be called inside a
     * database transaction.
     */
    public abstract Uri insertInternal(Uri uri, ContentValues values);

    /**
     * Performs the work for the update operation. Will be called inside a
     * database transaction.
     */
    public abstract int updateInternal(Uri uri, ContentValues values,
                                       String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        // The pending set is created here, so scheduleNotify and notifyPendingChanges need
        // onCreate to have run first.
        dbHelper = createOpenHelper(getContext());
        pendingNotifyUris = new HashSet<Uri>();
        return true;
    }

    /**
     * Schedules a change notification for the specified Uri.
     */
    protected final void scheduleNotify(Uri uri) {
        // Guarded by a lock because provider methods can run on several threads at once.
        synchronized (pendingNotifyUris) {
            pendingNotifyUris.add(uri);
        }
    }

    private boolean isBatchMode() {
        // A thread that never entered applyBatch has a null value here, which counts as not
        // batching.
        return inBatch.get() != null && inBatch.get().booleanValue();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
        // Outside a batch: if insertInternal throws, the transaction is never marked successful
        // and endTransaction rolls it back, and no notifications are sent.
        if (!isBatchMode()) {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                result = insertInternal(uri, values);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            notifyPendingChanges();
        } else {
            // Inside applyBatch, the insert joins the batch transaction, and notifications wait
            // until the batch ends.
            result = insertInternal(uri, values);
        }

        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] allValues) {
        // Returns the number of values passed in, whatever insertInternal returned for each one.
        int valuesCount = allValues.length;
        database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            for (ContentValues values : allValues) {
                insertInternal(uri, values);
                // If another thread is waiting, this commits the rows inserted so far and starts a
                // new transaction, so an exception after a yield rolls back only the rows after
                // it.
                database.yieldIfContendedSafely();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        notifyPendingChanges();
        return valuesCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int result;
        if (!isBatchMode()) {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                result = updateInternal(uri, values, selection, selectionArgs);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // Queued notifications go out only after the transaction has committed.
            notifyPendingChanges();
        } else {
            result = updateInternal(uri, values, selection, selectionArgs);
        }

        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result;
        if (!isBatchMode()) {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                result = deleteInternal(uri, selection, selectionArgs);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            notifyPendingChanges();
        } else {
            result = deleteInternal(uri, selection, selectionArgs);
        }
        return result;
    }

    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // One transaction covers every operation, and the inBatch flag makes insert, update and
        // delete called by the operations skip their own transactions.
        database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        int opsSinceYield = 0;
        int yieldCount = 0;
        try {
            inBatch.set(Boolean.TRUE);
            ContentProviderResult[] results = new ContentProviderResult[operations.size()];
            int numOperations = operations.size();
            int i = 0;
            for (; i < numOperations; i++) {
                // Counts operations since the last yield point. Starting at zero, indexes 0 to 498
                // pass, and index 499 makes the count 500 and throws, reporting yieldCount.
                if (++opsSinceYield >= 500) {
                    throw new OperationApplicationException("Too many content provider operations between yield points. The maximum number of operations per yield point is 500", yieldCount);
                }
                final ContentProviderOperation operation = operations.get(i);
                operation.getUri();
                // The first operation's yield flag is ignored. For later ones the counter is reset
                // whether or not a yield actually happened; 4000 is the sleep-after-yield delay in
                // milliseconds.
                if (i > 0 && operation.isYieldAllowed()) {
                    if (database.yieldIfContendedSafely(4000)) {
                        yieldCount++;
                    }
                    opsSinceYield = 0;
                }
                // Each operation gets the results so far, so it can refer back to earlier results.
                results[i] = operation.apply(this, results, i);
            }
            database.setTransactionSuccessful();
            return results;
        } finally {
            // Runs on success and on failure: the flag is cleared, endTransaction commits or rolls
            // back, and queued notifications are sent in both cases.
            inBatch.set(false);
            database.endTransaction();
            notifyPendingChanges();
        }
    }

    private void notifyPendingChanges() {
        Set<Uri> uris;
        synchronized (pendingNotifyUris) {
            // Copies and clears the set under the lock, then notifies outside it, so
            // scheduleNotify on other threads does not wait on resolver calls; each URI is sent
            // with no observer and syncToNetwork false.
            uris = new HashSet<Uri>(pendingNotifyUris);
            pendingNotifyUris.clear();
        }
        ContentResolver resolver = getContext().getContentResolver();
        for (Uri uri : uris) {
            resolver.notifyChange(uri, null, false);

        }

    }


}
