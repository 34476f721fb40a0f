package com.norlerio.armorxmail.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

//使用其官方Activity
public class CaptureActivityPortrait extends CaptureActivity {
}
