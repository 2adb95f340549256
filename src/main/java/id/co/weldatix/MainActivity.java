package id.co.weldatix;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import id.co.weldatix.menu.FragmentDatabase;
import id.co.weldatix.menu.FragmentProfile;
import id.co.weldatix.menu.FragmentWa;

/**
 * The start: the login screen when no user is saved, else FragmentWa with buttons to switch
 * between the three screens.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.getData(API.ID).isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        findViewById(R.id.menu_wa).setOnClickListener(v -> show(new FragmentWa()));
        findViewById(R.id.menu_database).setOnClickListener(v -> show(new FragmentDatabase()));
        findViewById(R.id.menu_profile).setOnClickListener(v -> show(new FragmentProfile()));
        if (savedInstanceState == null) {
            show(new FragmentWa());
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
