/*
 * PreferenceActivity base that routes action bar, menu inflation, content view and lifecycle calls
 * through a lazily created AppCompatDelegate. This gives framework preference screens an AppCompat
 * action bar, reached by subclasses through getSupportActionBar. The content view overrides
 * replace the framework ones so the delegate owns the layout, and each lifecycle override forwards
 * to the delegate next to the framework call.
 */
package com.norlerio.armorxmail.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * AppCompatDelegate 包裝器, 需繼承 PreferenceActivity
 * 統整管理 actionbar, navigation 的快速呼叫
 * getSupportActionBar, onConfigurationChanged, onPostCreate, onTitleChanged
 * ...etc
 */

public abstract class DelegatingPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    /**
     * getSupportActionBar
     */
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    /**
     * Created on first use with this activity and no callback. Every override goes through this
     * getter, so the delegate exists even when a method runs before onCreate.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // Added views go through the delegate so they land in its decor like the main content.
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        // The delegate's inflater matches the AppCompat action bar rather than the framework one.
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The framework handles the change first, then the delegate updates its action bar for the
        // new configuration.
        getDelegate().onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppCompat requires installViewFactory and the delegate's onCreate to run before
        // super.onCreate, so it can intercept view inflation and prepare its decor.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delegate is torn down only after the framework destroy has run.
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Lets the delegate finish its own setup once the activity's post-create work is done.
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the AppCompat action bar title in step with the activity title.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResId) {
        // All three setContentView variants go to the delegate so the content is placed inside its
        // decor, not straight into the framework window.
        getDelegate().setContentView(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
