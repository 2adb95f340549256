/*
 * Keeps the application object reachable statically, shares one lazily created Volley queue, and
 * wraps the one preferences file that holds the user's id and role. The static helpers all depend
 * on onCreate having set the instance first.
 */
package id.co.weldatix;

import android.app.Application;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley queue and the data saved for the logged-in user.
 */
public class App extends Application {
    /**
     * This is set in onCreate. Until then getInstance returns null, and every preference helper
     * would fail.
     */
    private static App instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * The queue is created on the first request and reused after that, so all screens share it.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        requestQueue.add(request);
    }

    private static SharedPreferences preferences() {
        return instance.getSharedPreferences("weldatix", MODE_PRIVATE);
    }

    /** The saved value, or "" when none is saved. */
    public static String getData(String key) {
        return preferences().getString(key, "");
    }

    public static void saveData(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background. A
        // getData call made right after it already sees the new value.
        preferences().edit().putString(key, value).apply();
    }

    public static void logout() {
        // This removes every key, including ID, so the next MainActivity start goes to the login
        // screen.
        preferences().edit().clear().apply();
    }
}
