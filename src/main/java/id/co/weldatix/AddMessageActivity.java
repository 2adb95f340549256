/*
 * Queues one message to be sent. The screen reads the name, number and text fields, posts them
 * through FormRequest together with the saved role, and closes only when the backend answers
 * success. On any other reply it stays open with the form filled.
 */
package id.co.weldatix;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Queues one message: name, number and text are posted with the saved role to API.ADD_MESSAGE.
 */
public class AddMessageActivity extends AppCompatActivity {
    private EditText nama, notelp, pesan;
    private Loading load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_message);
        nama = findViewById(R.id.nama);
        notelp = findViewById(R.id.notelp);
        pesan = findViewById(R.id.pesan);
        load = new Loading(this);
        findViewById(R.id.simpan).setOnClickListener(v -> simpan());
    }

    /**
     * The loading dialog shown here is hidden by FormRequest on every reply, whether success,
     * failure or network error.
     */
    private void simpan() {
        load.showpDialog();
        Map<String, String> params = new HashMap<>();
        // The role comes from preferences rather than from the form. Before a login it is "", and
        // that empty value is sent as is.
        params.put("role", App.getData(API.ROLE));
        params.put("name", nama.getText().toString());
        params.put("number", notelp.getText().toString());
        params.put("text", pesan.getText().toString());
        // The activity finishes only on a success reply. On failure FormRequest shows the given
        // toast and the typed text stays so it can be saved again.
        App.getInstance().addToRequestQueue(new FormRequest(this, load, API.ADD_MESSAGE, params, reply -> {
            Toast.makeText(this, "Berhasil menambah pesan :)", Toast.LENGTH_SHORT).show();
            finish();
        }, "Maaf, gagal menambah pesan"));
    }
}
