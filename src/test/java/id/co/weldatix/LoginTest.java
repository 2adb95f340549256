/*
 * Covers signing in and out. A start with no saved user leads to the login screen, whose form is
 * filled and submitted, and then the ID and ROLE saved through App and the next screen are
 * checked. Logging out from the profile tab clears both values and returns to login.
 */
package id.co.weldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends BackendTest {

    private Activity loginFromStart(String password) throws Exception {
        // Launching MainActivity with nothing saved starts the login activity, which follow
        // returns.
        Activity login = follow(launch(MainActivity.class));
        ((EditText) login.findViewById(R.id.email)).setText("budi@example.com");
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void loginSavesTheUserAndShowsTheWaScreenWithItsStatus() throws Exception {
        Activity login = loginFromStart("rahasia");
        // The login activity finishes on success, after which ID and ROLE hold the signed-in
        // user's values.
        waitUntil(login::isFinishing);
        assertEquals("1", App.getData(API.ID));
        assertEquals("budi", App.getData(API.ROLE));

        // MainActivity then shows the payment notice, since this user has no package.
        Activity main = follow(login);
        waitUntil(() -> main.findViewById(R.id.status).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) main.findViewById(R.id.statusText)).getText().toString().contains("pembayaran"));
    }

    @Test
    public void wrongPasswordToastsAndSavesNothing() throws Exception {
        Activity login = loginFromStart("salah");
        // On failure a toast appears, ID stays empty and the login screen stays open.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Email atau password salah", ShadowToast.getTextOfLatestToast());
        assertEquals("", App.getData(API.ID));
        assertTrue(!login.isFinishing());
    }

    @Test
    public void logoutClearsTheUserAndOpensLogin() throws Exception {
        MainActivity main = startLoggedIn();
        main.findViewById(R.id.menu_profile).performClick();
        // The profile fragment is added after the tap, so its logout button is awaited before it
        // is clicked.
        waitUntil(() -> main.findViewById(R.id.keluar) != null);
        main.findViewById(R.id.keluar).performClick();
        assertEquals("", App.getData(API.ID));
        assertEquals("", App.getData(API.ROLE));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
