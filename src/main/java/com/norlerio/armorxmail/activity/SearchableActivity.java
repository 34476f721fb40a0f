/*
 * Hosts the mail search screen: it blocks screenshots when MainActivity says to, inflates a
 * container layout and puts a new SearchFragment into it. The fragment is added only on a fresh
 * start.
 */
package com.norlerio.armorxmail.activity;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.norlerio.armorxmail.R;
import com.norlerio.armorxmail.activity.search.SearchFragment;

public class SearchableActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The secure flag is set before setContentView, so the search results are never captured.
        if (MainActivity.isScreenshotBlocked()) getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.mailsearchable_activity);


        // On recreation, the fragment manager restores the existing SearchFragment, and adding
        // another here would stack a second copy.
        if (savedInstanceState == null) {
            // Create the Fragment
            // and add it to the activity using a fragment transaction.
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, SearchFragment.newInstance());
            transaction.commit();
        }
    }


}
