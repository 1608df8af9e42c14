/*
 * Settings screen for the lock screen, built from a preference XML resource. onCreate may first
 * open the tutorial, then inflates the preferences, makes sure SettingManager is initialized and
 * registers this activity as the change listener. Clicks are dispatched by preference key to other
 * screens, the store, a share chooser or an update check, and toggles start or stop
 * LockScreenService; analytics events go to both MobclickAgent and LoggerWithQuasar. The update
 * check runs on an AsyncTask, swaps the check-update entry for a hint entry, notifies the
 * application and can queue the APK download. onResume resyncs that entry with the application's
 * new-version flag.
 */
package com.obririo.lockscreen.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.obririo.lockscreen.LockScreenApplication;
import com.obririo.lockscreen.MessageDefinition;
import com.obririo.lockscreen.R;
import com.obririo.lockscreen.instrumentation.LoggerWithQuasar;
import com.obririo.lockscreen.launcher.ScreenLockerLauncher;
import com.obririo.lockscreen.service.LockScreenService;
import com.obririo.lockscreen.settings.SettingManager;
import com.obririo.lockscreen.update.UpdateNotifyTask;
import com.umeng.analytics.MobclickAgent;

public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private Context mAppContext;
    /**
     * Re-read from LockScreenApplication on every onResume.
     */
    private boolean mHasUpdate;

    private CheckBoxPreference mEnableBingLockScreenSwitchView;
    private CheckBoxPreference mChangeImagesDailySwitchView;
    private CheckBoxPreference mUpdateOnlyInWifiSwitchView;
    private PreferenceScreen mAboutTextView;
    private PreferenceScreen mUnclockStyle;
    /**
     * otherGroup holds the check-update entry and the hint entry. showUpdateHintView and
     * hideUpdateHintView keep only one of the two in the group, and both do nothing unless all
     * three were found.
     */
    private PreferenceGroup otherGroup = null;
    private PreferenceScreen checkUpdateView = null;
    private PreferenceScreen checkUpdateHintView = null;
    private String updateNew = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first-run flag is consumed right after the tutorial starts, so the tutorial opens
        // only on the launch that sees the flag.
        if (LockScreenApplication.isFirstRun(this)) {
            Intent intent = new Intent(this, TutorialActivity.class);
            startActivity(intent);
            LockScreenApplication.consumeFirstRunFlag(this);
        }

        addPreferencesFromResource(R.layout.activity_settingactivity);
        setContentView(R.layout.settings_activity_frame);
        setupActionBar();
        // Set here so that onStart, which runs after onCreate, can pass it to LoggerWithQuasar.
        mAppContext = getApplicationContext();

        // Initializes the shared SettingManager with the application context if no other component
        // has done so yet.
        if (! SettingManager.isInitialized()) {
            SettingManager.initialize(mAppContext);
        }

        Initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the hint entry matches the current flag even after the user
        // returns from another screen.
        mHasUpdate = LockScreenApplication.hasNewVersion(this);
        if (mHasUpdate)
        {
            showUpdateHintView();
        }
        else
        {
            hideUpdateHintView();
        }
    }

    @Override
    protected void onStart() {
        // The page start here pairs with the page end in onStop.
        MobclickAgent.onPageStart("SettingActivity");
        LoggerWithQuasar.getInstance().onStart(mAppContext);
        super.onStart();
    }

    @Override
    protected void onStop() {
        MobclickAgent.onPageEnd("SettingActivity");
        LoggerWithQuasar.getInstance().onStop();
        super.onStop();
    }

    private void Initialize() {
        // Keys come from string resources and must match the preference XML. A missing key, or one
        // bound to another preference type, makes the casts or the listener calls below fail.
        mEnableBingLockScreenSwitchView = (CheckBoxPreference) findPreference(getString(R.string.prefs_id_basic_enable_lock_screen));
        mChangeImagesDailySwitchView = (CheckBoxPreference) findPreference(getString(R.string.prefs_id_advanced_update_image_daily));
        mUpdateOnlyInWifiSwitchView = (CheckBoxPreference) findPreference(getString(R.string.prefs_id_advanced_update_image_wifi_only));
        mAboutTextView = (PreferenceScreen) findPreference(getString(R.string.prefs_id_other_about));

        otherGroup = (PreferenceGroup)findPreference(getString(R.string.prefs_id_other));
        checkUpdateView = (PreferenceScreen)findPreference(getString(R.string.prefs_id_other_check_update));
        checkUpdateHintView = (PreferenceScreen)findPreference(getString(R.string.prefs_id_other_check_update_hint));
        updateNew = getString(R.string.prefs_text_other_check_update_new);

        mUnclockStyle = (PreferenceScreen)findPreference(getString(R.string.prefs_id_advanced_unlock_style));


        mEnableBingLockScreenSwitchView.setOnPreferenceChangeListener(this);
        mChangeImagesDailySwitchView.setOnPreferenceChangeListener(this);
        mUpdateOnlyInWifiSwitchView.setOnPreferenceChangeListener(this);
        mAboutTextView.setOnPreferenceChangeListener(this);
        mUnclockStyle.setOnPreferenceChangeListener(this);

        // Shows the installed versionName in the About summary. If the package lookup fails, the
        // stack trace is printed and the summary keeps its XML value.
        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            mAboutTextView.setSummary(getString(R.string.current_version)
                    + packageInfo.versionName );

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void setupActionBar() {
        SettingsActionBarHelper.setActionBarTitle(this, getActionBarTitle());
        SettingsActionBarHelper.setActionBarHomeBtnClickListener(this, getActionBarHomeBtnClickListener());
    }

    /**
     * Protected, like getActionBarTitle, so a subclass can change the home action; the default
     * only finishes this activity.
     */
    protected View.OnClickListener getActionBarHomeBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
    }

    protected String getActionBarTitle() {
        return getString(R.string.prefs_settings);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Each key is tested in its own if block rather than with else-if, so every matching
        // branch runs before the superclass handles the click.
        String key = preference.getKey();
        if (key.equals(getString(R.string.prefs_id_other_about))) {
            MobclickAgent.onEvent(mAppContext, "About");
            LoggerWithQuasar.getInstance().addClickEvent("About");
            Intent intent = new Intent(this, SettingsAboutActivity.class);
            startActivity(intent);
        }

        if (key.equals(getString(R.string.prefs_id_advanced_disable_system_lock_screen))) {
            MobclickAgent.onEvent(mAppContext, "TurnOffSysLockScreen");
            LoggerWithQuasar.getInstance().addClickEvent("TurnOffSysLockScreen");
            ScreenLockerLauncher.launch(mAppContext);
        }

        if (key.equals(getString(R.string.prefs_id_other_check_update)) ||
                key.equals(getString(R.string.prefs_id_other_check_update_hint))) {
            MobclickAgent.onEvent(mAppContext, "CheckUpdate");
            LoggerWithQuasar.getInstance().addClickEvent("CheckUpdate");
            checkNewVersion();
        }

        if (key.equals(getString(R.string.prefs_id_other_rate))) {
            try {
                LoggerWithQuasar.getInstance().addClickEvent("RateApp");
                // Opens this app's store page. Any exception, such as no app handling market
                // links, is swallowed, and the click then does nothing.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent =new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
            }
        }

        if(key.equals(getString(R.string.prefs_id_other_share))){
            MobclickAgent.onEvent(mAppContext, "ShareApp");
            LoggerWithQuasar.getInstance().addClickEvent("ShareApp");
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text_content));
            sendIntent.setType("text/plain");
            // Wraps the plain-text share intent in a chooser so the user picks the target app.
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_text_chooser)));
        }

        if (key.equals(getString(R.string.prefs_id_advanced_unlock_style))) {
            Intent intent = new Intent(mAppContext, UnlockStyleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals(getString(R.string.prefs_id_basic_enable_lock_screen))) {
            // The enable switch is a CheckBoxPreference, so newValue is a Boolean. Turning it on
            // starts LockScreenService and turning it off stops it.
            boolean isLockScreenEnabled = (Boolean)newValue;
            if (isLockScreenEnabled) {
                MobclickAgent.onEvent(mAppContext, "TurnOnApp");
                LoggerWithQuasar.getInstance().addClickEvent("TurnOnApp");
                Log.i(SettingActivity.class.getSimpleName(), "There is no service running, starting service..");
                this.startService(new Intent(this, LockScreenService.class));
            } else {
                MobclickAgent.onEvent(mAppContext, "TurnOffApp");
                LoggerWithQuasar.getInstance().addClickEvent("TurnOffApp");
                Log.i(SettingActivity.class.getSimpleName(),"There is no service running, starting service..");
                this.stopService(new Intent(this, LockScreenService.class));
            }
        } else if (preference.getKey().equals(getString(R.string.prefs_id_advanced_update_image_daily))) {
            MobclickAgent.onEvent(mAppContext, "UpdateImageDaily");
            LoggerWithQuasar.getInstance().addClickEvent("UpdateImageDaily");
        } else if (preference.getKey().equals(getString(R.string.prefs_id_advanced_update_image_wifi_only))) {
            MobclickAgent.onEvent(mAppContext, "UpdateImageWifiOnly");
            LoggerWithQuasar.getInstance().addClickEvent("UpdateImageWifiOnly");
        }
        return true;
    }

    private boolean isServiceRunning() {
        // Scans every running service for one whose class name equals LockScreenService's.
        ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LockScreenService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private Drawable convertDrawableToGrayScale(Drawable drawable) {
        if (drawable == null)
            return null;

        // mutate gives this drawable its own state, so the gray filter does not spread to other
        // drawables loaded from the same resource. SRC_IN keeps the image's alpha and paints it
        // gray.
        Drawable res = drawable.mutate();
        res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return res;
    }


    private void hideUpdateHintView()
    {
        if (otherGroup != null && checkUpdateView != null && checkUpdateHintView != null )
        {
            // Removing the hint and adding the normal entry back returns the group to its
            // no-update state.
            otherGroup.removePreference(checkUpdateHintView);
            otherGroup.addPreference(checkUpdateView);
        }
    }

    public void showUpdateHintView()
    {
        if (otherGroup != null && checkUpdateView != null && checkUpdateHintView != null )
        {
            otherGroup.removePreference(checkUpdateView);
            otherGroup.addPreference(checkUpdateHintView);
            // The hint entry's title is replaced with the new-version text.
            checkUpdateHintView.setTitle(updateNew);
        }
    }
    /**
     * Queues the download over mobile or Wi-Fi and marks it as an APK. It is hidden from the
     * Downloads UI but posts a notification on completion, and it is saved in the public Downloads
     * directory under the URL's last path segment, so a path ending in app.apk is saved as
     * app.apk.
     */
    private final void submitDownloadTaskNew(DownloadManager dm, Uri target) {
        DownloadManager.Request request = new DownloadManager.Request(target);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                | DownloadManager.Request.NETWORK_WIFI);

        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        String filename = target.getLastPathSegment();
        request.setMimeType("application/vnd.android.package-archive");
        request.setVisibleInDownloadsUi(false);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                filename);
        dm.enqueue(request);
    }

    private void checkNewVersion() {

        // onPreExecute and onPostExecute run on the UI thread, and only checkUpdate runs in the
        // background; a new task is created and executed on every click.
        new AsyncTask<Void, Void, UpdateNotifyTask.UpdateInfo> () {

            // Kept so that onPostExecute can cancel the progress toast once the result arrives.
            Toast processing = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                processing = Toast.makeText(mAppContext, R.string.update_processing,
                        Toast.LENGTH_LONG);
                processing.show();
            }

            @Override
            protected void onPostExecute(final
                    UpdateNotifyTask.UpdateInfo result) {
                super.onPostExecute(result);
                processing.cancel();

                // Outcomes are checked in order: failed request, no newer version, newer version
                // without a download URL, and only then the hint, message and dialog.
                if (!result.success) {
                    Toast.makeText(mAppContext, R.string.update_get_error,
                            Toast.LENGTH_SHORT).show();
                } else if (!result.updateAvailable) {
                    Toast.makeText(mAppContext, R.string.update_no_new_version,
                            Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(result.downloadUrl)) {
                    Toast.makeText(mAppContext, R.string.update_server_error,
                            Toast.LENGTH_SHORT).show();
                } else {
                    showUpdateHintView();

                    // Tells the application through sendMessage that a newer version exists.
                    final int what = MessageDefinition.MSG_VERSION_UPDATE_CHECK;
                    Bundle data = new Bundle();
                    data.putBoolean(MessageDefinition.EXTRA_HAS_NEW_VERSION, true);
                    LockScreenApplication.sendMessage(SettingActivity.this, what, data);

                    // has new version
                    final DialogInterface.OnClickListener postponeHdlr =
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Postpone only closes the dialog; nothing is downloaded and
                                    // the hint stays visible.
                                    dialog.dismiss();
                                }
                              };

                    final DialogInterface.OnClickListener updateHdlr =
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // The download is queued only when the user picks the download
                                    // button, using the URL from this result.
                                    DownloadManager dm = (DownloadManager)
                                            mAppContext.getSystemService(Context.DOWNLOAD_SERVICE);
                                    Uri target = Uri.parse(result.downloadUrl);
                                    submitDownloadTaskNew(dm, target);
                                }
                            };

                    new AlertDialog.Builder(SettingActivity.this)
                            .setTitle(R.string.update_notification_title)
                            .setMessage(R.string.update_ask_msg)
                            .setNegativeButton(R.string.update_btn_postpone,
                                    postponeHdlr)
                            .setPositiveButton(R.string.update_btn_download,
                                    updateHdlr).create().show();
                }
            }

            @Override
            protected UpdateNotifyTask.UpdateInfo doInBackground(Void... params) {
                return UpdateNotifyTask.checkUpdate(mAppContext);
            }
        }.execute();
    }
}
