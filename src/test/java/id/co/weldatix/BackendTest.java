package id.co.weldatix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stub.Backend;

/** Tests run the app against the backend stand-in, served in this JVM at API.URL. */
public abstract class BackendTest {
    /**
     * Static so that one server serves every test in the JVM; reset clears its data before each
     * test.
     */
    static Backend backend;
    static ActivityController<MainActivity> main;

    @Before
    public void startBackend() throws Exception {
        if (backend == null) {
            // Started by the first test only; later tests reuse it.
            backend = Backend.start(API.URL);
        }
        backend.reset();
        // as on a device, Downloads lies in the external storage that FileProvider serves
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps its roots in a static map, which outlives each test's own storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Replies to this test's requests must not reach the next test's screens. */
    @After
    public void cancelRequests() throws Exception {
        // The queue is private to App, so it is read by reflection. It is null when the test sent
        // no request.
        Field queue = App.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        RequestQueue requests = (RequestQueue) queue.get(App.getInstance());
        if (requests != null) {
            // stop also ends the queue's threads, so no late reply is delivered afterwards.
            requests.cancelAll(request -> true);
            requests.stop();
        }
    }

    /** The file as a document picker hands it on: a content: Uri of its provider. */
    static Uri picked(File file) {
        // Only the file name goes into the Uri, so two files picked in one test need different
        // names.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + file.getName());
        // Each read opens the file anew, so its content can be read more than once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    /** Runs the main looper until the condition holds, as replies arrive from other threads. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 15 seconds of wall-clock time, checked between rounds.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs the main-looper tasks due within the next 50 ms of Robolectric's clock, which
            // is where Volley posts its replies; the sleep gives the network threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    static <T extends Activity> T launch(Class<T> activity) {
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(activity).setup().get();
    }

    /** The stand-in's user, as LoginActivity saves it. */
    static void saveUser() {
        App.saveData(API.ID, "1");
        App.saveData(API.ROLE, "budi");
    }

    static MainActivity startLoggedIn() {
        saveUser();
        // Kept in main so that returnToMain and turnedWhileReturning act on this same activity.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** Back in MainActivity from the screen it opened: its fragment starts again. */
    static void returnToMain() {
        // The fragment's reload on start is what callers then wait for.
        main.pause().stop().restart().resume();
    }

    /**
     * Pull to refresh: the listener that the layout calls when a pull ends (it calls it at the
     * end of its spinner's animation, which Robolectric, drawing no frames, never ends).
     */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Back in MainActivity, the device turns before its screen's reload is answered. */
    static MainActivity turnedWhileReturning() throws Exception {
        Dialog loading;
        synchronized (backend) { // the stand-in answers nothing until this block ends
            returnToMain();
            // Taken before recreate, because the new activity shows its own dialog, which would
            // then be the latest.
            loading = ShadowDialog.getLatestDialog();
            main.recreate();
        }
        // The held reply reaches the screen of the destroyed activity, and its dialog closing
        // marks that the reply was handled.
        waitUntil(() -> !loading.isShowing());
        // After recreate the controller holds the new activity.
        return main.get();
    }

    /** Through AddMessageActivity, as its form is filled and saved. */
    static void addMessage(String name, String number, String text) throws Exception {
        saveMessage(launch(AddMessageActivity.class), name, number, text);
    }

    static void saveMessage(Activity add, String name, String number, String text) throws Exception {
        ((EditText) add.findViewById(R.id.nama)).setText(name);
        ((EditText) add.findViewById(R.id.notelp)).setText(number);
        ((EditText) add.findViewById(R.id.pesan)).setText(text);
        add.findViewById(R.id.simpan).performClick();
        // AddMessageActivity finishes only on a success reply, so this waits until the backend has
        // stored the message.
        waitUntil(add::isFinishing);
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    static int shown(Activity activity) {
        // Counts the adapter's items, not the rows laid out.
        return list(activity).getAdapter().getItemCount();
    }

    static View row(Activity activity, int position) throws Exception {
        // A holder exists only after a layout pass, which runs on the looper.
        waitUntil(() -> list(activity).findViewHolderForAdapterPosition(position) != null);
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The alert shown last, or null when the last dialog is another one. */
    static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Loading's ProgressDialog is an android.app.AlertDialog, not this androidx one, so it
        // gives null.
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    /** A workbook in Downloads (.xls or .xlsx by its name) with these rows. */
    static File workbook(String name, String[]... rows) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        // Each test's storage starts without a Downloads folder.
        file.getParentFile().mkdirs();
        // HSSF writes the binary .xls format and XSSF writes .xlsx.
        try (Workbook workbook = name.endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook();
             FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            // Array row r becomes sheet row r and entry c becomes column c. With no rows it still
            // writes a workbook with one empty sheet.
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            workbook.write(out);
        }
        return file;
    }

    /** Opens the activity that the given one started last. */
    static Activity follow(Activity from) throws ClassNotFoundException {
        // Null when the activity started nothing, which fails here.
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Built with the started intent so its extras reach the new activity.
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
