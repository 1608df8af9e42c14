/*
 * Displays the tutorial layout and closes when its close button is tapped, returning to the
 * activity that opened it.
 */
package com.obririo.lockscreen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obririo.lockscreen.R;

/**
 * The first-run tutorial that SettingActivity opens once over the settings. Its button closes it.
 */
public class TutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.views_shared_tutorialview);

        Button close = (Button) findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
