/*
 * Keeps the lock mode and its password in the default shared preferences. It loads them once in
 * the constructor and writes both keys back on every change. Views built here send their
 * components' save and check requests back to setupPassword and verifyPassword. showVerifyActivity
 * holds one IVerifyCallback and starts SecurityUnlockActivity, and onVerifyOkay or onVerifyCancel
 * fires that callback once and then clears it.
 */
package com.obririo.lockscreen.security;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.obririo.lockscreen.util.DebugLog;

public class SecurityManager implements ISecurityManager {

    /**
     * Holds a mode and its password text, serialized as the mode index, then ###, then the text.
     * The public paths turn a null text into an empty string.
     */
    private static class Password {
        SecurityMode mode;
        String data;
        public Password(SecurityMode mode, String data) {
            this.mode = mode;
            if (data == null) {
                this.data = "";
            } else {
                this.data = data;
            }
        }
        private Password(int modeIndex, String data) {
            mode = SecurityMode.valueOf(modeIndex);
            this.data = data;
        }
        public String toString() {
            return mode.getIndex() + "###" + data;
        }
        public boolean verify(String password) {
            return data.equals(password);
        }
        public void setPassword(String password) {
            if (password == null) {
                this.data = "";
            } else {
                this.data = password;
            }
        }
        /**
         * Parsing needs exactly two pieces around ###. An empty string, a record with no
         * separator, or a record with an empty text part (split drops trailing empty pieces)
         * therefore returns null, and a non-numeric index makes parseInt throw.
         */
        public static Password create(String str) {
            if (!TextUtils.isEmpty(str)) {
                String[] data = str.split("###");
                if (data != null && data.length == 2) {
                    return new Password(Integer.parseInt(data[0]), data[1]);
                }
            }
            return null;
        }
    }

    private static final String TAG = SecurityManager.class.getSimpleName();

    public static final String KEY_SECURITY_MODE = "key.security_mode";
    public static final String KEY_SECURITY_PASSWORD = "key.password";

    private SharedPreferences mPrefs;
    private SecurityMode mMode;
    private Password mPassword;
    private Context mAppContext;
    private IVerifyCallback mVerifyCallback;

    public SecurityManager(Context context) {
        mAppContext = context.getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        loadSettings();
    }

    @Override
    public boolean isSecure() {
        return mMode != SecurityMode.None;
    }

    @Override
    public SecurityMode getSecurityMode() {
        return mMode;
    }

    /**
     * If a stored non-None mode has a password record that can't be parsed, it is treated as no
     * lock: the mode falls back to None and that state is saved. For example, a record of 1###abc
     * loads as Pattern with the text abc.
     */
    private void loadSettings() {
        int modeIndex = mPrefs.getInt(KEY_SECURITY_MODE, SecurityMode.None.getIndex());
        mMode = SecurityMode.valueOf(modeIndex);
        if (mMode != SecurityMode.None) {
            String pdata = mPrefs.getString(KEY_SECURITY_PASSWORD, "");
            mPassword = Password.create(pdata);
            if (mPassword == null) {
                DebugLog.e(TAG, "Password should not be empty! " + mMode.getIndex());
                mMode = SecurityMode.None;
                mPassword = new Password(SecurityMode.None, "");
                saveSettings();
            }
        } else {
            mPassword = new Password(SecurityMode.None, "");
        }
    }

    private void saveSettings() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(KEY_SECURITY_MODE, mMode.getIndex());
        editor.putString(KEY_SECURITY_PASSWORD, mPassword.toString());
        editor.commit();
    }

    /**
     * This only replaces the text when a lock is active. With mode None nothing is saved, but the
     * result is still true.
     */
    private boolean changePassword(String password) {
        if (isSecure()) {
            // setup
            mPassword.setPassword(password);
            saveSettings();
        }
        return true;
    }

    /**
     * If the mode is the same, the text is changed in place and true is returned. If the mode
     * differs, a new record replaces the old one, both keys are saved and false is returned, so
     * passing None with an empty string turns the lock off.
     */
    protected boolean setupPassword(SecurityMode type, String password) {
        if (mMode == type) {
            return changePassword(password);
        } else {
            mPassword = new Password(type, password);
            mMode = type;
            saveSettings();
        }
        return false;
    }

    /**
     * With no lock, every input passes. Otherwise the mode must match the stored mode and the text
     * must be exactly equal.
     */
    protected boolean verifyPassword(SecurityMode type, String password) {
        if (isSecure()) {
            return mMode == type ? mPassword.verify(password) : false;
        }
        return true;
    }

    /**
     * Only Pattern gets a component here: a PatternView with grid length 3.
     */
    protected AbsSecurityComponent getSecurityCompoment(SecurityMode type,
            AbsSecurityComponent.ISecurityComponentCallback callback) {
        AbsSecurityComponent ret = null;
        if (type == SecurityMode.Pattern) {
            PatternView view = new PatternView(mAppContext, this, callback);
            view.setGridLength(3);
            ret = view;
        }
        return ret;
    }

    @Override
    public SecurityView getSecurityView(SecurityMode type, SecurityView.ISecurityViewCallback callback) {
        return new SecurityView(mAppContext, type, this, callback);
    }

    @Override
    public void showVerifyActivity(IVerifyCallback callback) {
        // A later call replaces any callback still waiting, so only the newest caller hears the
        // result.
        mVerifyCallback = callback;
        Intent intent = new Intent(mAppContext, SecurityUnlockActivity.class);
        // NEW_TASK is required when starting an activity from the application context. The other
        // flags reuse an instance already on top and keep the screen out of history and recents.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        intent.addFlags(flags);
        mAppContext.startActivity(intent);
    }

    public void onVerifyCancel() {
        if (mVerifyCallback != null) {
            mVerifyCallback.canceled();
            mVerifyCallback = null;
        }
    }

    public void onVerifyOkay() {
        if (mVerifyCallback != null) {
            mVerifyCallback.passed();
            mVerifyCallback = null;
        }
    }
}
