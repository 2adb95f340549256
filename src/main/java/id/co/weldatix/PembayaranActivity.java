/*
 * Shows the available packages and sends a payment confirmation for the one tapped. A GET reply
 * fills two parallel collections: the package models and the display strings in the list adapter.
 * A tap uses its list position to pick the model, then posts the user id and package id through
 * FormRequest. The outcome is written to the info text.
 */
package id.co.weldatix;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import id.co.weldatix.model.PembayaranModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the packages from API.GET_PEMBAYARAN; choosing one confirms its payment with
 * API.KONFIRMASI_PEMBAYARAN, which then waits for the admin's verification.
 */
public class PembayaranActivity extends AppCompatActivity {
    /**
     * This list and the adapter are filled in the same order, so a list position indexes the
     * matching model.
     */
    private final ArrayList<PembayaranModel> paketList = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView info;
    private Loading load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pembayaran);
        info = findViewById(R.id.info);
        load = new Loading(this);
        // The adapter starts empty and receives one line per package as the reply is parsed.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.paket);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> konfirmasi(paketList.get(position)));
        // The packages are requested once, when the activity is created.
        getPaket();
    }

    private void getPaket() {
        load.showpDialog();
        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, API.GET_PEMBAYARAN, null,
                response -> {
                    load.hidepDialog();
                    try {
                        // Each package becomes one line. For example, a package of 1 month, 0
                        // days, price 50000 and 100 numbers reads "1 bulan 0 hari - Rp 50000 - 100
                        // nomor".
                        JSONArray data = response.getJSONArray("data");
                        // A parse error on one element stops the loop. Packages already added stay
                        // listed.
                        for (int i = 0; i < data.length(); i++) {
                            PembayaranModel paket = new PembayaranModel(data.getJSONObject(i));
                            paketList.add(paket);
                            adapter.add(paket.getBulan() + " bulan " + paket.getHari() + " hari - Rp " + paket.getHarga()
                                    + " - " + paket.getNomer() + " nomor");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    load.hidepDialog();
                    // On a network error the list stays empty and the info text explains why.
                    info.setText(getString(R.string.noresponse));
                });
        App.getInstance().addToRequestQueue(jsonReq);
    }

    private void konfirmasi(PembayaranModel paket) {
        load.showpDialog();
        Map<String, String> params = new HashMap<>();
        // The user id comes from preferences. An empty value is sent if no login was saved.
        params.put("id", App.getData(API.ID));
        params.put("id_paket", paket.getId());
        // A success only updates the info text; the activity stays open. A failure shows the toast
        // through FormRequest.
        App.getInstance().addToRequestQueue(new FormRequest(this, load, API.KONFIRMASI_PEMBAYARAN, params,
                reply -> info.setText("Konfirmasi pembayaran paket " + paket.getBulan()
                        + " bulan terkirim. Menunggu verifikasi admin."),
                "Maaf, gagal konfirmasi pembayaran"));
    }
}
