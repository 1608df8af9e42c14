/*
 * Keeps the local gallery current by running network work on a single background thread. invoke
 * inspects the stored gallery on the caller's thread and picks one path. UpdateChecker fetches new
 * image metadata, merges it by date key and keeps the newest six, then DataSync downloads data for
 * any stored item that is not yet valid. If today's image is already present, only DataSync runs.
 * mInWorking prevents overlapping runs and is cleared through setResult, which also delivers
 * success or failure to the IUpdateResult handler.
 */
package com.obririo.lockscreen.gallery;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import com.obririo.lockscreen.util.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class GalleryUpdater {
    /**
     * Called on the executor thread when a run ends; isSuccess is false after a fetch or sync
     * error.
     */
    public interface IUpdateResult {
        void onResult(boolean isSuccess);
    }

    private static final String TAG = GalleryUpdater.class.getSimpleName();

    private Context mAppContext;
    /**
     * Set when a run starts and cleared by setResult, or when there is nothing to do; invoke
     * ignores calls while it is set.
     */
    private volatile boolean mInWorking;
    /**
     * Single thread, so update and sync tasks run one after another in the order they were
     * submitted.
     */
    private ExecutorService mThreadPool;

    public GalleryUpdater(final Context context) {
        mAppContext = context.getApplicationContext();
        mThreadPool = Executors.newSingleThreadExecutor();
    }

    /**
     * The flag is cleared before the callback, so the handler may start another run from inside
     * onResult.
     */
    private void setResult(final IUpdateResult resultHandler, final boolean isSuccess) {
        mInWorking = false;
        resultHandler.onResult(isSuccess);
    }

    /**
     * Runs an update when the newest stored key is older than today or missing. Otherwise it runs
     * a sync when any stored item fails validation, and otherwise does nothing. Database reads
     * happen on the caller's thread; only the fetch and the sync run on the executor. When nothing
     * is needed, the handler is not called.
     */
    public void invoke(final IUpdateResult resultHandler) {
        if (!mInWorking) {
            mInWorking = true;
            String lastestKey = getLastestKey(mAppContext);
            if (needUpdate(lastestKey)) {
                invokeUpdate(resultHandler);
            } else if (needSyncData()) {
                invokeSyncData(resultHandler);
            } else {
                mInWorking = false;
            }
        }
    }

    /**
     * Sorts keys numerically ascending in place and returns the same list. Keys must be digit
     * strings, since a non-numeric key makes parseInt throw. Eight-digit keys stay below 10^8, so
     * the subtraction cannot overflow.
     */
    private List<String> sortIndex(final List<String> index) {
        Collections.sort(index, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                int lhv = Integer.parseInt(lhs);
                int rhv = Integer.parseInt(rhs);

                return lhv - rhv;
            }
        });

        return index;
    }

    /**
     * Returns the largest key after the numeric sort, or an empty string when the database is
     * empty or unreadable. The empty string makes needUpdate ask for an update.
     */
    private String getLastestKey(final Context context) {
        Map<String, GalleryItem> galleries = loadGallery(context);
        if (galleries != null) {
            List<String> keys = new ArrayList<>(galleries.size());
            keys.addAll(galleries.keySet());
            keys = sortIndex(keys);
            if (keys.size() > 0) {
                return keys.get(keys.size() - 1);
            }
        }

        return "";
    }

    private Map<String, GalleryItem> loadGallery(final Context context) {
        GalleryDatabase db = new GalleryDatabase(context);
        Map<String, GalleryItem> galleries = null;
        try {
            galleries = db.readDatabase();
        } catch (GalleryDatabaseException e) {
            DebugLog.e(TAG, "Read database failed.", e);
        }
        return galleries;
    }

    /**
     * Compares the key with today encoded as the number yyyyMMdd; Time.month counts from zero,
     * hence the +1. A key equal to or later than today means today's image is already stored. An
     * empty or non-numeric key fails parsing and leaves needed true.
     */
    private boolean needUpdate(final String lastestKey) {
        boolean needed = true;
        try {
            long lastest = Long.parseLong(lastestKey);
            Time now = new Time();
            now.setToNow();
            String todayStr = String.format(Locale.US, "%04d%02d%02d", now.year, now.month + 1, now.monthDay);
            long today = Long.parseLong(todayStr);
            if (today <= lastest) {
                needed = false;
            }
        } catch (NumberFormatException ignore) {
            // no valid key yet, an update is needed
        }
        return needed;
    }

    /**
     * True as soon as one stored item fails GalleryItem.isValid; an empty map yields false.
     */
    private boolean needSyncData() {
        boolean needed = true;
        Map<String, GalleryItem> galleries = loadGallery(mAppContext);
        for (String key : galleries.keySet()) {
            GalleryItem gi = galleries.get(key);
            if (!GalleryItem.isValid(mAppContext, gi, true)) {
                return needed;
            }
        }
        needed = false;
        return needed;
    }

    /**
     * Runs UpdateChecker on the executor. On success, its done hook chains into invokeSyncData
     * whether or not a key came back, so fresh items get their data downloaded. An exception
     * reports failure at once, without a sync.
     */
    private void invokeUpdate(final IUpdateResult resultHandler) {
        UpdateChecker checker = new UpdateChecker(mAppContext);
        FutureTask<String> task = new FutureTask<String>(checker) {
            @Override
            protected void done() {
                try {
                    if (!isCancelled()) {
                        // done runs only after the task has completed, so get returns at once
                        // instead of blocking.
                        String key = get();
                        DebugLog.i(TAG, "Fetched lastest key = " + key);
                        if (!TextUtils.isEmpty(key)) {
                            invokeSyncData(resultHandler);
                        } else {
                            DebugLog.i(TAG, "forward to \"taskSyncData\"");
                            invokeSyncData(resultHandler);
                        }
                    } else {
                        DebugLog.w(TAG, "\"taskDailyUpdate\" canceled.");
                    }
                } catch (ExecutionException e) {
                    DebugLog.e(TAG, "Got exception during executing \"taskDailyUpdate\".", e);
                    setResult(resultHandler, false);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                } finally {
                    DebugLog.i(TAG, "\"taskDailyUpdate\" finished.");
                }
            }
        };

        mThreadPool.submit(task);
    }

    /**
     * Runs DataSync on the executor and passes its boolean result to the handler; an exception
     * inside the sync is reported as failure.
     */
    private void invokeSyncData(final IUpdateResult resultHandler) {
        DataSync sync = new DataSync(mAppContext);
        FutureTask<Boolean> task = new FutureTask<Boolean>(sync) {
            @Override
            protected void done() {
                try {
                    if (!isCancelled()) {
                        boolean ready = get();
                        if (ready) {
                            DebugLog.i(TAG, "All done.");
                            setResult(resultHandler, true);
                        } else {
                            DebugLog.i(TAG, "Need retry");
                            setResult(resultHandler, false);
                        }
                    } else {
                        DebugLog.w(TAG, "\"taskSyncData\" canceled.");
                    }
                } catch (ExecutionException e) {
                    DebugLog.e(TAG, "Got exception during executing \"taskSyncData\".", e);
                    setResult(resultHandler, false);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                } finally {
                    DebugLog.i(TAG, "\"taskSyncData\" finished.");
                }
            }
        };

        mThreadPool.submit(task);
    }

    /**
     * Fetches new metadata, merges it into the stored gallery and returns the newest key after
     * merging.
     */
    private static class UpdateChecker implements Callable<String> {
        private GalleryDatabase mGalleryDatabase;
        private Context mAppContext;

        public UpdateChecker(final Context context) {
            mAppContext = context.getApplicationContext();
            mGalleryDatabase = new GalleryDatabase(mAppContext);

        }

        @Override
        public String call() throws GalleryException {
            Map<String, GalleryItem> galleries;
            try {
                galleries = mGalleryDatabase.readDatabase();
            } catch (GalleryDatabaseException e) {
                DebugLog.e(TAG, "Read database failed.", e);
                throw new GalleryException(e);
            }
            if (galleries == null) {
                galleries = new HashMap<String, GalleryItem>();
            }

            // Fetch size is six when the store is empty or holds only built-in items. When fewer
            // than six items are stored it is enough to reach six, otherwise just one. Example:
            // four stored items, not all built-in, give a fetch of two. The fetch always starts at
            // today, so dates already stored are skipped when merging.
            int fetchCount;
            if (galleries == null || isOnlyContainBuiltin(galleries)) {
                fetchCount = 6;
            } else {
                if (galleries.size() < 6) {
                    fetchCount = 6 - galleries.size();
                } else {
                    fetchCount = 1;
                }
            }

            // A GalleryException from the provider propagates, and the database is left unchanged.
            List<GalleryItem> toBeFetched = GalleryProvider.fetchLastX(mAppContext, fetchCount);
            if (toBeFetched != null && toBeFetched.size() > 0) {
                updateDatabase(galleries, toBeFetched);
            }

            // The key comes from the merged map, so it is the newest stored key even when nothing
            // new was added.
            return getLastestKey(galleries);
        }

        private String getLastestKey(final Map<String, GalleryItem> galleries) {
            List<String> keys = new ArrayList<>(galleries.size());
            keys.addAll(galleries.keySet());
            keys = sortIndex(keys);

            // last item is the lastest one
            return keys.size() > 0 ? keys.get(keys.size() - 1) : "";
        }

        /**
         * New items are added only when their date key is absent, so stored entries are never
         * replaced. Then the oldest keys beyond six are dropped: with eight keys, start is 2 and
         * the two smallest keys are removed. The database is written only when something was added
         * or removed; a write failure becomes GalleryException.
         */
        private void updateDatabase(final Map<String, GalleryItem> galleries, final List<GalleryItem> items)
                throws GalleryException {
            boolean changed = false;
            // add downloaded key in cache
            for (GalleryItem gi : items) {
                if (!galleries.containsKey(gi.getDate())) {
                    galleries.put(gi.getDate(), gi);
                    changed = true;
                }
            }

            // keep only the newest 6 entries
            List<String> toRemove = null;
            List<String> keys = new ArrayList<>(galleries.size());
            keys.addAll(galleries.keySet());
            keys = sortIndex(keys);
            if (keys.size() > 6) {
                int start = keys.size() - 6;
                int end = keys.size();
                if (start > 0) {
                    // toRemove is a view of keys; it stays usable because only the map, not keys,
                    // changes while it is iterated.
                    toRemove = keys.subList(0, start);
                    keys.subList(start, end); // ignore temp
                }
            }

            if (toRemove != null) {
                changed = true;
                for (String key : toRemove) {
                    if (galleries.containsKey(key)) {
                        GalleryItem removeItem = galleries.remove(key);
                        if (!removeItem.isBuiltin()) {
                            // todo:remove the image files
                        }
                    }
                }
            }

            if (changed) {
                try {
                    mGalleryDatabase.writeDatabase(galleries);
                } catch (GalleryDatabaseException e) {
                    DebugLog.e(TAG, "Write database failed.", e);
                    throw new GalleryException(e);
                }
            }
        }

        /**
         * Same numeric ascending sort as the outer sortIndex, repeated here because this static
         * nested class cannot call the outer instance method.
         */
        private List<String> sortIndex(final List<String> index) {
            Collections.sort(index, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    int lhv = Integer.parseInt(lhs);
                    int rhv = Integer.parseInt(rhs);

                    return lhv - rhv;
                }
            });

            return index;
        }

        /**
         * Also true for an empty map; null entries count as built-in.
         */
        private boolean isOnlyContainBuiltin(final Map<String, GalleryItem> galleries) {
            boolean result = true;
            for (String key : galleries.keySet()) {
                GalleryItem gi = galleries.get(key);
                if (gi != null && !gi.isBuiltin()) {
                    result = false;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Downloads missing data for every stored item that fails validation, and reports whether the
     * whole store ended up valid.
     */
    private static class DataSync implements Callable<Boolean> {
        private GalleryDatabase mGalleryDatabase;
        private Context mAppContext;

        public DataSync(final Context context) {
            mAppContext = context.getApplicationContext();
            mGalleryDatabase = new GalleryDatabase(mAppContext);
        }

        @Override
        public Boolean call() throws GalleryException {
            Map<String, GalleryItem> galleries;
            try {
                galleries = mGalleryDatabase.readDatabase();
            } catch (GalleryDatabaseException e) {
                DebugLog.e(TAG, "Read database failed.", e);
                throw new GalleryException(e);
            }
            if (galleries == null) {
                galleries = new HashMap<String, GalleryItem>();
            }

            // A failed download is logged and the loop carries on, so every invalid item gets one
            // attempt before the result is decided.
            boolean fetchDataFailed = false;
            for (String key : galleries.keySet()) {
                GalleryItem item = galleries.get(key);
                if (!GalleryItem.isValid(mAppContext, item, true)) {
                    if (!GalleryItem.fetchData(mAppContext, item)) {
                        DebugLog.e(TAG, "Fetch data for " + item.getDate() + " failed.");
                        fetchDataFailed = true;
                    }
                }
            }

            // The second pass catches items for which fetchData reported success but which still
            // fail isValid. An empty store passes both loops and returns true.
            if (!fetchDataFailed) {
                // check again
                for (String key : galleries.keySet()) {
                    GalleryItem item = galleries.get(key);
                    if (!GalleryItem.isValid(mAppContext, item, true)) {
                        DebugLog.w(TAG, "Found invalid image.");
                        fetchDataFailed = true;
                    }
                }
            }

            return !fetchDataFailed;
        }
    }
}
