package id.co.weldatix;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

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

    private void simpan() {
        load.showpDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST, API.ADD_MESSAGE,
                response -> {
                    load.hidepDialog();
                    try {
                        if (new JSONObject(response).getString("msg").equals("success")) {
                            Toast.makeText(this, "Berhasil menambah pesan :)", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(this, "Maaf, gagal menambah pesan", Toast.LENGTH_SHORT).show();
                },
                error -> {
                    load.hidepDialog();
                    Toast.makeText(this, getString(R.string.noresponse), Toast.LENGTH_SHORT).show();
                })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("role", App.getData(API.ROLE));
                params.put("name", nama.getText().toString());
                params.put("number", notelp.getText().toString());
                params.put("text", pesan.getText().toString());
                return params;
            }
        };
        App.getInstance().addToRequestQueue(strReq);
    }
}
