/*
 * Runs UpdateNotifyTask.checkUpdate off the UI thread, then reports the outcome on the UI thread
 * through IUpdateCheckCallback. A fetch or parse failure, no newer version, or an empty URL each
 * yields a message string id; otherwise the download URL is passed on. Manual runs show a toast
 * for the duration of the check. Automatic runs that succeed hand the result to
 * UpdateNotifyTask.reset.
 */
package com.obririo.lockscreen.update;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.obririo.lockscreen.R;

public class CheckUpdateTask extends AsyncTask<Void, Void, Void> {

    public interface IUpdateCheckCallback {
        public void onSuccess(String downloadUrl);

        public void onError(int errorMessageId);
    }

    private UpdateNotifyTask.UpdateInfo info;
    /**
     * Boxed flag: a null here would throw on unboxing in onPreExecute.
     */
    private Boolean mIsManualClick;
    private IUpdateCheckCallback mCallback;

    final private Context owner;
    private Toast check;

    public CheckUpdateTask(Context c, Boolean bManual, IUpdateCheckCallback cb) {
        owner = c;
        mIsManualClick = bManual;
        mCallback = cb;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        info = UpdateNotifyTask.checkUpdate(owner);
        return null;
    }

    @Override
    protected void onPreExecute() {
        if (mIsManualClick) {
            check = Toast.makeText(owner, R.string.update_processing, Toast.LENGTH_LONG);
            check.show();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mIsManualClick) {
            // The toast exists only when onPreExecute created it, so the cancel is guarded by the
            // same flag.
            check.cancel();
        }

        // The checks run in this order. A device that the update ratio rules out has
        // updateAvailable false and so receives update_no_new_version, not a success.
        if (info.success == false) {
            if (mCallback != null) {
                mCallback.onError(R.string.update_get_error);
            }
        } else if (info.updateAvailable == false) {
            if (mCallback != null) {
                mCallback.onError(R.string.update_no_new_version);
            }
        } else if (TextUtils.isEmpty(info.downloadUrl)) {
            if (mCallback != null) {
                mCallback.onError(R.string.update_server_error);
            }
        } else {
            if (mCallback != null) {
                mCallback.onSuccess(info.downloadUrl);
            }

            if (mIsManualClick == false) {
                // Only this branch reaches reset, so it always sees success and a non-empty URL:
                // it posts the notification and schedules the next check one day later.
                UpdateNotifyTask.reset(owner, info);
            }
        }
    }
}
