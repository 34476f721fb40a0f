package com.norlerio.armorxmail.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by AuthcodeActivity once the server accepts the device auth code.
 */
public class WebviewActivity extends AppCompatActivity {
}
