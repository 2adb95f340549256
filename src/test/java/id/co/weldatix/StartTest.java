/*
 * Checks where the start leads. With no saved user, MainActivity hands over to login and finishes.
 * Once logged in, the WA fragment is shown first, and each menu item swaps its own fragment into
 * R.id.container.
 */
package id.co.weldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.Fragment;

import id.co.weldatix.menu.FragmentDatabase;
import id.co.weldatix.menu.FragmentProfile;
import id.co.weldatix.menu.FragmentWa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends BackendTest {

    @Test
    public void withoutSavedUserTheStartOpensLogin() {
        MainActivity main = launch(MainActivity.class);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void eachScreenOpensInsideMainActivity() throws Exception {
        MainActivity main = startLoggedIn();
        assertTrue(fragment(main) instanceof FragmentWa);
        main.findViewById(R.id.menu_database).performClick();
        // Fragment changes land after the click, hence a wait after each one.
        waitUntil(() -> fragment(main) instanceof FragmentDatabase);
        main.findViewById(R.id.menu_profile).performClick();
        waitUntil(() -> fragment(main) instanceof FragmentProfile);
        main.findViewById(R.id.menu_wa).performClick();
        // Back on the WA tab the search view must also exist, which shows that the fragment's view
        // has been created again.
        waitUntil(() -> fragment(main) instanceof FragmentWa && main.findViewById(R.id.seacrh) != null);
    }

    private static Fragment fragment(MainActivity main) {
        // Returns the fragment currently in the container, or null when there is none.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
