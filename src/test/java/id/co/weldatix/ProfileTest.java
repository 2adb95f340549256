/*
 * Checks the profile tab and its two edit screens for user 1: the fields shown, saving a new bio
 * and phone number, and uploading a photo that Picasso then loads into both the profile and the
 * next edit screen. startProfile waits until the name field is filled, field reads any view in the
 * window by id, and photo waits until Picasso has set a bitmap. The last test resets Picasso's
 * singleton to show that loading still works with a fresh instance.
 */
package id.co.weldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends BackendTest {

    private static MainActivity startProfile() throws Exception {
        MainActivity activity = startLoggedIn();
        activity.findViewById(R.id.menu_profile).performClick();
        // The name stays empty until the profile has loaded, so the wait is on non-empty text, not
        // only on the view existing.
        waitUntil(() -> activity.findViewById(R.id.nama) != null && !field(activity, R.id.nama).isEmpty());
        return activity;
    }

    /** The text of one of the screen's fields. */
    private static String field(Activity activity, int id) {
        // Searching from the decor view reaches the fragment's views as well as the activity's.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The bitmap that Picasso put in the view, once it has come. */
    private static BitmapDrawable photo(ImageView view) throws Exception {
        // Until a BitmapDrawable is set, the load is treated as still pending.
        waitUntil(() -> view.getDrawable() instanceof BitmapDrawable);
        return (BitmapDrawable) view.getDrawable();
    }

    @Test
    public void profileShowsTheUserWithADashForANullBio() throws Exception {
        MainActivity activity = startProfile();
        assertEquals("Budi Santoso", field(activity, R.id.nama));
        assertEquals("budi@example.com", field(activity, R.id.email));
        assertEquals("081234567890", field(activity, R.id.notelp));
        // A null bio shows as a dash on the profile, while the edit screen below shows it as empty
        // text.
        assertEquals("-", field(activity, R.id.bio));
    }

    @Test
    public void editedProfileShowsOnReturn() throws Exception {
        MainActivity activity = startProfile();
        activity.findViewById(R.id.ubah).performClick();
        Activity ubah = follow(activity);
        // The edit form is filled after it loads, so the name is awaited before the bio is read.
        waitUntil(() -> field(ubah, R.id.nama).equals("Budi Santoso"));
        assertEquals("", field(ubah, R.id.bio));
        ((EditText) ubah.findViewById(R.id.bio)).setText("Penjual kue");
        ((EditText) ubah.findViewById(R.id.notelp)).setText("0899");
        ubah.findViewById(R.id.simpan).performClick();
        // Saving finishes the edit screen and shows a toast. The new values reach the profile only
        // after the return.
        waitUntil(ubah::isFinishing);
        assertEquals("Berhasil mengubah profil :)", ShadowToast.getTextOfLatestToast());

        returnToMain();
        waitUntil(() -> field(activity, R.id.bio).equals("Penjual kue"));
        assertEquals("0899", field(activity, R.id.notelp));
    }

    @Test
    public void changedPhotoShowsOnReturnAndInTheNextChange() throws Exception {
        MainActivity activity = startProfile();
        activity.findViewById(R.id.profile_image).performClick();
        Activity ubah = follow(activity);
        ubah.findViewById(R.id.pilih).performClick();
        Intent chooser = shadowOf(ubah).getNextStartedActivityForResult().intent;
        // The pick goes through a chooser whose wrapped intent asks for images.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "foto.png");
        image.getParentFile().mkdirs();
        // A real PNG from the app's drawables is copied into the public Downloads folder, so the
        // picked URI points at decodable image bytes. Its size of 48 is what the checks below
        // expect.
        Files.copy(Paths.get("src/main/res/drawable/ic_delete.png"), image.toPath());
        shadowOf(ubah).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked(image)));
        waitUntil(ubah::isFinishing);
        assertEquals("Berhasil mengubah foto :)", ShadowToast.getTextOfLatestToast());

        returnToMain();
        // After the return the profile image shows the uploaded bitmap, 48 pixels wide.
        assertEquals(48, photo(activity.findViewById(R.id.profile_image)).getBitmap().getWidth());
        activity.findViewById(R.id.profile_image).performClick();
        Activity again = follow(activity);
        // The edit screen receives the photo's URL in the url extra. The name that the backend
        // gave it starts with foto_1_ for user 1.
        assertTrue(again.getIntent().getStringExtra("url").startsWith(API.URL_FOTO + "foto_1_"));
        assertEquals(48, photo(again.findViewById(R.id.image)).getBitmap().getHeight());

        // as in a new start of the app, Picasso makes its instance with the first screen that asks
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        // The turned activity below therefore cannot reuse the earlier instance or its memory
        // cache, so its load must go through a newly built Picasso.
        picasso.set(null, null);
        MainActivity turned = turnedWhileReturning();
        assertEquals(48, photo(turned.findViewById(R.id.profile_image)).getBitmap().getWidth());
    }
}
