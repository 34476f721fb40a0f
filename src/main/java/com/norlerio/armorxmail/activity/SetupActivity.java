/*
 * Setup screen that applies the screenshot block when MainActivity requires it and then inflates
 * activity_setup; the window flag is set before the content view is added.
 */
package com.norlerio.armorxmail.activity;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.norlerio.armorxmail.R;

public class SetupActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MainActivity.isScreenshotBlocked()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);  // 禁止螢幕截圖
        }
        setContentView(R.layout.activity_setup);
    }
}
