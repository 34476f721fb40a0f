/*
 * Application subclass that keeps the application context in a static field, which is set in
 * onCreate and is null before that.
 */
package com.norlerio.armorxmail.helper;

import android.app.Application;
import android.content.Context;

/* 全域變數設定 */
public class GlobalVariable extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
