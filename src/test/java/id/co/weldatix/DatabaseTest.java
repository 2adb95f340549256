/*
 * Exercises the database screen against the test backend. It covers listing records across roles,
 * search filtering and pull to refresh, opening WhatsApp only when its package is installed, and
 * importing spreadsheets from a content Uri. Records are added through AddMessageActivity and the
 * screen is reached by its menu button. Each check waits on the main looper because replies arrive
 * from network threads.
 */
package id.co.weldatix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric supplies the Android framework, so activities, dialogs and toasts run in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest extends BackendTest {

    /**
     * Logs in and opens the database screen, then returns once the expected number of rows is
     * shown.
     */
    private static MainActivity startDatabase(int rows) throws Exception {
        MainActivity activity = startLoggedIn();
        activity.findViewById(R.id.menu_database).performClick();
        // Both conditions are needed. The import button appears once the fragment is attached, but
        // the rows only appear after the list reply arrives.
        waitUntil(() -> activity.findViewById(R.id.importexcell) != null && shown(activity) == rows);
        return activity;
    }

    @Test
    public void listsEveryRecordSearchesAndOpensWhatsappWhenInstalled() throws Exception {
        // The user is saved first because AddMessageActivity posts the saved role with each
        // message.
        saveUser();
        addMessage("Andi", "62811", "Halo");
        // Dani and Budi are stored under another role, yet startDatabase(3) expects all three. The
        // screen therefore lists records of every role.
        App.saveData(API.ROLE, "lain");
        addMessage("Dani", "62822", "Halo");
        addMessage("Budi", "62833", "Halo");
        MainActivity activity = startDatabase(3);

        SearchView search = activity.findViewById(R.id.seacrh);
        // With "an", Andi and Dani match and Budi does not, giving 2. Andi matches only if case is
        // ignored.
        search.setQuery("an", false);
        waitUntil(() -> shown(activity) == 2);
        addMessage("Anton", "62844", "Halo");
        // Anton is added after the search, so only a refresh shows it. The filter "an" still
        // applies, giving Andi, Dani and Anton: 3 rows.
        pull(activity.findViewById(R.id.swipe_refresh));
        waitUntil(() -> shown(activity) == 3);
        // Dani is at position 1, so rows keep the order in which they were added.
        assertEquals("Dani", text(row(activity, 1), R.id.nama));
        search.setQuery("x", false);
        // "x" matches nothing, which empties the list and brings up the "not found" text.
        waitUntil(() -> shown(activity) == 0);
        assertEquals("Data tidak ditemukan", ((TextView) activity.findViewById(R.id.nodata)).getText().toString());
        search.setQuery("", false);
        // Clearing the query shows all four records again.
        waitUntil(() -> shown(activity) == 4);

        // With no filter, row 1 is Dani, whose number 62822 must appear in the link below.
        row(activity, 1).findViewById(R.id.whatsapp).performClick();
        assertEquals("Whatsapp app not installed in your phone", ShadowToast.getTextOfLatestToast());
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Once the package is installed, the same tap opens a link instead of showing the toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        // Activities started earlier are cleared so the next started activity is the one from this
        // tap.
        shadowOf(activity).clearNextStartedActivities();
        row(activity, 1).findViewById(R.id.whatsapp).performClick();
        assertEquals("https://api.whatsapp.com/send?phone=62822", shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    /** Taps the import button, picks the file and confirms it. */
    private static void importFile(MainActivity activity, File file) throws Exception {
        // The import button starts a chooser whose real intent sits in EXTRA_INTENT, and that
        // inner intent must ask for the xls type.
        activity.findViewById(R.id.importexcell).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("application/vnd.ms-excel", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // This feeds the chooser's result back as a picker would, with a content: Uri for the
        // file. The confirmation dialog then appears.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked(file)));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void importedXlsRowsAppear() throws Exception {
        startDatabase(0);
        // The import runs on the activity recreated by the turn, which checks that the recreated
        // screen still handles the picker result and the import reply.
        MainActivity activity = turnedWhileReturning();
        // The sheet has a header row and one data row. Exactly one record is expected, so the
        // header is not imported.
        importFile(activity, workbook("kontak.xls", new String[]{"name", "number", "text"}, new String[]{"Eka", "0844", "Halo Eka"}));
        waitUntil(() -> shown(activity) == 1);
        assertEquals("Berhasil mengimport data :)", ShadowToast.getTextOfLatestToast());
        assertEquals("Eka", text(row(activity, 0), R.id.nama));
    }

    @Test
    public void importOfAFileThatIsNoWorkbookIsRefused() throws Exception {
        MainActivity activity = startDatabase(0);
        // The file is created as an empty workbook only to get its path; its contents are then
        // replaced with plain text, so the name ends in .xls but the file is not a workbook.
        File notes = workbook("catatan.xls");
        Files.write(notes.toPath(), "bukan excel".getBytes());
        importFile(activity, notes);
        // The test waits for any toast, then checks that it is the format error.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Maaf, gagal import data. Format tidak sesuai.", ShadowToast.getTextOfLatestToast());
        // A refused import leaves the list empty.
        assertEquals(0, shown(activity));
    }
}
