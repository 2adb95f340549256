/*
 * Drives MainActivity's message list screen through Robolectric, in both an active and an inactive
 * logged-in state. Each test acts on the list, its add popup, a row's buttons or the payment
 * screen, then checks rows, toasts, dialogs, started intents or the values saved through App. The
 * private helpers build on one another: startActive gives user 1 a package, queues rows and waits
 * until they are listed; popup opens the add button's menu and taps an item; importFile answers
 * the chooser and confirms the dialog. Most checks go through waitUntil first, since results
 * arrive only after the requests that the actions start.
 */
package id.co.weldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentWaTest extends BackendTest {

    /** Logged in with a paid package, as after the admin's verification, and these rows queued. */
    private MainActivity startActive(String... names) throws Exception {
        // Package 1 for user 1. The status test shows that without an activation the list
        // container stays INVISIBLE, so the wait below would not be met.
        backend.activate("1", "1");
        saveUser();
        for (String name : names) {
            // Each number ends in its name's length, so Andi gets 0812000004. The WhatsApp test
            // checks exactly that value in its link.
            addMessage(name, "081200000" + name.length(), "Halo " + name);
        }
        MainActivity activity = startLoggedIn();
        // Both conditions must hold, so a test acts only once the rows are counted and the
        // container is visible. With no names this waits for zero rows.
        waitUntil(() -> shown(activity) == names.length
                && activity.findViewById(R.id.parent).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Returns null when the empty-state view is not VISIBLE, so assertEquals(null, nodata(...))
     * checks that it is hidden. Otherwise it returns the text it shows.
     */
    private static String nodata(Activity activity) {
        TextView nodata = activity.findViewById(R.id.nodata);
        return nodata.getVisibility() == View.VISIBLE ? nodata.getText().toString() : null;
    }

    /** Opens the add button's popup and taps one of its items. */
    private static void popup(Activity activity, int item) {
        activity.findViewById(R.id.add).performClick();
        // The popup is taken as the application's latest popup window, so the click above must
        // have opened it. The item is then found and clicked within that popup's content view.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    /**
     * Grants both storage permissions, which the import and download tests set before tapping
     * their popup items.
     */
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void listShowsTheRolesUnsentMessagesAndPullRefreshes() throws Exception {
        // No rows are queued, so the screen comes up with the default empty-state text.
        startActive();
        // The rest of the test uses the activity returned here, not the one started above.
        MainActivity activity = turnedWhileReturning();
        waitUntil(() -> activity.getString(R.string.nodata).equals(nodata(activity)));

        // Only the row added while the saved role is budi should be listed. The middle row is
        // added while the role is lain, and the role is set back to budi before the pull.
        addMessage("Andi", "0811", "Halo Andi");
        App.saveData(API.ROLE, "lain");
        addMessage("Orang lain", "0822", "Bukan untuk budi");
        App.saveData(API.ROLE, "budi");
        pull(activity.findViewById(R.id.swipe_refresh));
        // Waiting for exactly one row shows that the other role's row was left out.
        waitUntil(() -> shown(activity) == 1);
        assertEquals("Andi", text(row(activity, 0), R.id.nama));
        // The empty-state text is hidden again once a row shows.
        assertEquals(null, nodata(activity));
    }

    @Test
    public void searchKeepsNamesContainingTheTextInAnyCase() throws Exception {
        MainActivity activity = startActive("Andi", "Budi", "Dani");
        SearchView search = activity.findViewById(R.id.seacrh);
        // Case is ignored: AN keeps Andi and Dani, which contain an, and drops Budi.
        search.setQuery("AN", false);
        waitUntil(() -> shown(activity) == 2);
        addMessage("Anton", "0899", "Halo Anton");
        pull(activity.findViewById(R.id.swipe_refresh));
        // The refresh keeps the filter. Anton also matches, giving three, and Dani stays at
        // position 1, so the new row comes after the earlier ones.
        waitUntil(() -> shown(activity) == 3);
        assertEquals("Dani", text(row(activity, 1), R.id.nama));

        search.setQuery("zzz", false);
        waitUntil(() -> shown(activity) == 0);
        // With no match, the empty-state view shows a not-found text rather than the default
        // nodata string.
        assertEquals("Data tidak ditemukan", nodata(activity));
    }

    @Test
    public void statusWithoutPackageShowsThePaymentNoticeAndHidesTheList() throws Exception {
        // No activate call here, so user 1 has no package: the notice shows, the list and add
        // button are INVISIBLE, and MASA_AKTIF is saved as tidak_aktif.
        MainActivity inactive = startLoggedIn();
        waitUntil(() -> inactive.findViewById(R.id.status).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, inactive.findViewById(R.id.parent).getVisibility());
        assertEquals(View.INVISIBLE, inactive.findViewById(R.id.add).getVisibility());
        assertEquals("tidak_aktif", App.getData(API.MASA_AKTIF));

        // With package 2 granted, a fresh start saves that package's quotas. JUMLAH_NOMOR is
        // awaited before the other saved values are read.
        backend.activate("1", "2");
        MainActivity active = startLoggedIn();
        waitUntil(() -> App.getData(API.JUMLAH_NOMOR).equals("2000"));
        assertEquals("5000", App.getData(API.DATABASE_NOMOR));
        // Only the yyyy-mm-dd shape of the end date is checked, since the date itself depends on
        // the day the test runs.
        assertTrue(App.getData(API.MASA_AKTIF).matches("\\d{4}-\\d\\d-\\d\\d"));
        assertEquals(View.GONE, active.findViewById(R.id.status).getVisibility());
        assertEquals(View.VISIBLE, active.findViewById(R.id.add).getVisibility());
    }

    @Test
    public void payingConfirmsAPackageThatWaitsForVerification() throws Exception {
        MainActivity activity = startLoggedIn();
        // The user is inactive, so the payment notice and its pay button are shown.
        waitUntil(() -> activity.findViewById(R.id.status).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.button_paynow).performClick();
        Activity pembayaran = follow(activity);
        ListView paket = pembayaran.findViewById(R.id.paket);
        // Both the adapter's count and the laid-out children are awaited, because performItemClick
        // below needs the child view at position 1.
        waitUntil(() -> paket.getCount() == 3 && paket.getChildCount() == 3);
        assertEquals("3 bulan 0 hari - Rp 250000 - 2000 nomor", paket.getItemAtPosition(1));

        // Position 1 is the package that the backend knows as id 2, as the confirmation's id_paket
        // shows.
        paket.performItemClick(paket.getChildAt(1), 1, 1);
        TextView info = pembayaran.findViewById(R.id.info);
        waitUntil(() -> info.getText().toString().contains("Menunggu verifikasi"));
        assertEquals("2", backend.confirmations.get(0).getString("id_paket"));
        // A confirmation only waits for verification: a new start still shows the payment notice.
        MainActivity again = startLoggedIn();
        waitUntil(() -> again.findViewById(R.id.status).getVisibility() == View.VISIBLE);
    }

    @Test
    public void addedMessageShowsOnReturn() throws Exception {
        MainActivity activity = startActive();
        popup(activity, R.id.tambahpesan);
        // The add item opens another activity, which is followed and given a name, number and text
        // to save.
        saveMessage(follow(activity), "Citra", "0833", "Promo");
        assertEquals("Berhasil menambah pesan :)", ShadowToast.getTextOfLatestToast());
        returnToMain();
        // The new row is expected only after coming back to MainActivity.
        waitUntil(() -> shown(activity) == 1);
        assertEquals("0833", text(row(activity, 0), R.id.notelp));
    }

    /** Picks in the import's chooser and confirms the file that the dialog names. */
    private static void importFile(MainActivity activity, File file, Intent picked) throws Exception {
        grantStorage();
        popup(activity, R.id.importexcell);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser's intent-for-result is answered with picked, as if the user had chosen in
        // it.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        // The dialog must name the file before its positive button is pressed. The file parameter
        // serves only this check, while picked carries the choice.
        assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().contains(file.getName()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void importedSheetRowsAppear() throws Exception {
        MainActivity activity = startActive();
        File kontak = workbook("kontak.xlsx", new String[]{"name", "number", "text"},
                new String[]{"Eka", "0844", "Halo Eka"}, new String[]{"Fajar", "0855", "Halo Fajar"});
        // Two files are picked at once. The dialog must name kontak, the first of them, and only
        // its two rows are expected to show.
        ClipData two = ClipData.newRawUri("", picked(kontak));
        two.addItem(new ClipData.Item(picked(workbook("lain.xlsx"))));
        Intent picked = new Intent();
        picked.setClipData(two);
        importFile(activity, kontak, picked);
        waitUntil(() -> shown(activity) == 2);
        assertEquals("Berhasil mengimport data :)", ShadowToast.getTextOfLatestToast());
        assertEquals("Halo Fajar", text(row(activity, 1), R.id.pesan));
    }

    @Test
    public void importOfAFileNotInTheFormatIsRefused() throws Exception {
        MainActivity activity = startActive();
        // The headers nama and telepon differ from name, number and text, so the import is refused
        // with a format message and no row is added.
        File salah = workbook("salah.xlsx", new String[]{"nama", "telepon"}, new String[]{"Eka", "0844"});
        // A single pick goes in the intent's data instead of its ClipData.
        importFile(activity, salah, new Intent().setData(picked(salah)));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Maaf, gagal import data. Format tidak sesuai.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shown(activity));
    }

    @Test
    public void downloadedFormatOpensThroughTheFileProvider() throws Exception {
        MainActivity activity = startActive();
        grantStorage();
        popup(activity, R.id.downloadexcell);
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        Cursor download = manager.query(new DownloadManager.Query());
        download.moveToFirst();
        // The download is found by querying DownloadManager, and its id leads to the request the
        // app enqueued.
        long id = download.getLong(download.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        assertEquals(API.DOWNLOAD_FORMAT, shadowOf(request).getUri().toString());
        File destination = new File(shadowOf(request).getDestination().getPath());
        assertTrue(destination.getName().matches("format_import_wa\\d{14}\\.xlsx"));

        // the host's part: DownloadManager fetches the file and announces it
        try (InputStream in = new URL(API.DOWNLOAD_FORMAT).openStream()) {
            // Writing to the request's own destination lets the app open that same file after the
            // broadcast.
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The completion broadcast carries the request's id, as DownloadManager's own broadcast
        // would.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals("Sukses Download :)", ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Earlier started activities are cleared, so the next one read is the one that the
        // dialog's button opens.
        shadowOf(activity).clearNextStartedActivities();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is handed to the viewer as a content URI from the app's FileProvider, under its
        // download path, not as a file path.
        assertEquals("content://id.co.weldatix.fileprovider/download/" + destination.getName(), open.getData().toString());

        // Tearing the activity down through main must unregister the download-complete receiver:
        // no registered receiver may still match that action.
        main.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(receiver -> receiver.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }

    @Test
    public void deleteAllEmptiesTheList() throws Exception {
        MainActivity activity = startActive("Andi", "Budi");
        popup(activity, R.id.hapus);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shown(activity) == 0);
        // After the confirmation every row is gone and the default empty-state text shows.
        assertEquals(activity.getString(R.string.nodata), nodata(activity));
    }

    @Test
    public void sendingByWhatsappOpensTheLinkAndTheSentRowLeaves() throws Exception {
        MainActivity activity = startActive("Andi", "Budi");
        row(activity, 0).findViewById(R.id.whatsapp).performClick();
        // Andi's number 0812000004 is sent with its leading 0 replaced by +62, giving
        // +62812000004, and the message goes in the text parameter.
        assertEquals("https://api.whatsapp.com/send?phone=+6281200000" + "4&text=Halo Andi",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        // The sent row leaves the list, so Budi moves to position 0.
        waitUntil(() -> shown(activity) == 1);
        assertEquals("Budi", text(row(activity, 0), R.id.nama));
    }

    @Test
    public void deletingOneRowReloadsWithoutIt() throws Exception {
        MainActivity activity = startActive("Andi", "Budi");
        row(activity, 1).findViewById(R.id.delete).performClick();
        // Row 1 is Budi, and its delete asks for confirmation before anything is removed.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shown(activity) == 1);
        assertEquals("Berhasil menghapus data :)", ShadowToast.getTextOfLatestToast());
        assertEquals("Andi", text(row(activity, 0), R.id.nama));
    }

    @Test
    public void startAsksForStoragePermissions() {
        MainActivity activity = startLoggedIn();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Only the low 16 bits are compared. A request made through a fragment can carry an index
        // in the bits above them, so masking reduces the check to the code 200.
        assertEquals(200, asked.requestCode & 0xffff);
        // WRITE_EXTERNAL_STORAGE is expected second in the requested array.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[1]);
    }

    @Test
    public void helpOpensTheVideo() {
        MainActivity activity = startLoggedIn();
        activity.findViewById(R.id.help).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        // The help button opens the video link with ACTION_VIEW, not inside the app.
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://youtu.be/e0ShmqoHx9g", help.getData().toString());
    }
}
