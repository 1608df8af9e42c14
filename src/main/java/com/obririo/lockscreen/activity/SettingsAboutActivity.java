/*
 * Shows an About screen with the installed version name, the app icon and two underlined links
 * that open a URL in WebBrowserActivity. onCreate loads the layout, sets up the shared settings
 * action bar and then fills the views. onStart and onStop report the page start and end to
 * MobclickAgent and LoggerWithQuasar. Each link is a TextClickable span over its whole text, which
 * logs a click event under its name before it starts the browser.
 */
package com.obririo.lockscreen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obririo.lockscreen.R;
import com.obririo.lockscreen.instrumentation.LoggerWithQuasar;
import com.umeng.analytics.MobclickAgent;

public class SettingsAboutActivity extends Activity {
    private TextView versionTv;
    private TextView userTv;
    private TextView stateTv;
    /**
     * Cached in onCreate before initView runs, because refreshUIText reads the link labels and
     * URLs through it.
     */
    private Resources mRes;
    private Drawable logoDrawable;
    /**
     * Application context set in onCreate and passed to LoggerWithQuasar in onStart, which the
     * lifecycle always calls after onCreate.
     */
    private Context mAppContext;

    private TextView feedbackTv;
    private ImageView aboutLogo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_about);
        mRes = getResources();

        mAppContext = getApplicationContext();
        // Must run after setContentView, because SettingsActionBarHelper looks up the bar views in
        // this activity's current layout.
        setupActionBar();
        initView();
    }
    
    @Override
    protected void onStart() {
        MobclickAgent.onPageStart("SettingAboutActivity");
        LoggerWithQuasar.getInstance().onStart(mAppContext);
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        MobclickAgent.onPageEnd("SettingAboutActivity");
        LoggerWithQuasar.getInstance().onStop();
        super.onStop();
    }

    private void setupActionBar() {
        SettingsActionBarHelper.setActionBarTitle(this, getActionBarTitle());
        SettingsActionBarHelper.setActionBarHomeBtnClickListener(this, getActionBarHomeBtnClickListener());
    }

    /**
     * Protected hooks, so a subclass can change the title or what the home button does; by default
     * the button just finishes this screen.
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
        return getString(R.string.prefs_text_other_about);
    }

    private void initView() {
        aboutLogo = (ImageView) findViewById(R.id.about_logo_img);
        logoDrawable = getResources().getDrawable(R.drawable.appicon);
        versionTv = (TextView) findViewById(R.id.about_version);
        userTv = (TextView) findViewById(R.id.about_privacy);
        stateTv = (TextView) findViewById(R.id.about_legal);
        refreshUIText();
    }

    /**
     * Puts one clickable span over the whole text, from 0 to text.length(). LinkMovementMethod is
     * what passes taps on the TextView to the span, so without it the link would not respond.
     */
    private void initClickTv(TextView tv, String text, String url, String name) {
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new TextClickable(url, name,getApplicationContext()), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ss);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * An inner class so that onClick can start the browser from the enclosing activity. The name
     * is also the event id sent to both MobclickAgent and LoggerWithQuasar.
     */
    class TextClickable extends ClickableSpan implements View.OnClickListener {
        String url;
        String name;
        Context mAppContext;

        public TextClickable(String u, String n, Context c) {
            url = u;
            name = n;
            mAppContext = c;
        }

        @Override
        public void onClick(View widget) {
            MobclickAgent.onEvent(mAppContext, name);
            LoggerWithQuasar.getInstance().addClickEvent(name);
            Intent intent = new Intent(SettingsAboutActivity.this, WebBrowserActivity.class);
            Bundle b = new Bundle();
            // The browser screen receives the target address in the extras under the key "url".
            b.putString("url", url);
            intent.putExtras(b);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SettingsAboutActivity.this.startActivity(intent);
            
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.settings_click_link));
            ds.setUnderlineText(true);
        }

    }

    /**
     * If the package lookup throws, only the version text is skipped: the text keeps its value
     * from the layout, and the links and logo are still set up.
     */
    private void refreshUIText() {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            // versionName fills the format placeholder in current_version_detail.
            String aboutText = String.format(getString(R.string.current_version_detail), versionName);
            versionTv.setText(aboutText);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // userTv (about_privacy) gets the legal statement link and stateTv (about_legal) gets the
        // privacy policy link; the last argument is the event name logged on click.
        initClickTv(userTv, mRes.getString(R.string.prefs_text_privacylegal_legalstatement),
                mRes.getString(R.string.url_string_legal), "LegalStatement");

        initClickTv(stateTv, mRes.getString(R.string.prefs_text_privacylegal_privacypolicy),
                mRes.getString(R.string.url_string_privacy), "PrivacyPolicy");

        // logoDrawable is loaded in initView, which runs just before this.
        aboutLogo.setImageDrawable(logoDrawable);
    }
}
