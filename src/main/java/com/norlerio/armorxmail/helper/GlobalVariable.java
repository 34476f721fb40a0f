package com.norlerio.armorxmail.helper;

import android.app.Application;

/* 全域變數設定 */
public class GlobalVariable extends Application {
}
