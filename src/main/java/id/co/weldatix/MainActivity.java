package id.co.weldatix;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import id.co.weldatix.menu.FragmentDatabase;
import id.co.weldatix.menu.FragmentProfile;
import id.co.weldatix.menu.FragmentWa;

/**
 * The start: the login screen when no user is saved, else FragmentWa with buttons to switch
 * between the three screens.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Indexes 0, 1 and 2 map to FragmentWa, FragmentDatabase and FragmentProfile in show(), so
     * this order must stay the same.
     */
    private static final String[] TAGS = {"wa", "database", "profile"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a logged-out start never builds the main layout.
        if (App.getData(API.ID).isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        findViewById(R.id.menu_wa).setOnClickListener(v -> show(0));
        findViewById(R.id.menu_database).setOnClickListener(v -> show(1));
        findViewById(R.id.menu_profile).setOnClickListener(v -> show(2));
        // After a recreation the fragment manager restores the fragments itself, and adding them
        // again would make duplicates.
        if (savedInstanceState == null) {
            show(0);
        }
    }

    /**
     * Attaches one screen and detaches the others: a detached screen keeps its host, so a reply
     * that comes after the switch still finds it, and it starts (and reloads) when shown again.
     */
    private void show(int screen) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < TAGS.length; i++) {
            Fragment fragment = manager.findFragmentByTag(TAGS[i]);
            if (i != screen) {
                if (fragment != null) transaction.detach(fragment);
            } else if (fragment != null) {
                transaction.attach(fragment);
            } else {
                transaction.add(R.id.container, i == 0 ? new FragmentWa() : i == 1 ? new FragmentDatabase() : new FragmentProfile(), TAGS[i]);
            }
        }
        // Applied at once rather than queued, so the next tap's findFragmentByTag sees what this
        // one added.
        transaction.commitNow();
    }
}
