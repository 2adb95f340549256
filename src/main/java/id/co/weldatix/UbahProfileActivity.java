package id.co.weldatix;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import id.co.weldatix.model.ProfileModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the profile: the fields are filled from API.GET_PROFILE and saved to
 * API.UPDATE_PROFILE.
 */
public class UbahProfileActivity extends AppCompatActivity {
    private EditText nama, email, notelp, bio;
    private Loading load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ubah_profile);
        nama = findViewById(R.id.nama);
        email = findViewById(R.id.email);
        notelp = findViewById(R.id.notelp);
        bio = findViewById(R.id.bio);
        load = new Loading(this);
        findViewById(R.id.simpan).setOnClickListener(v -> simpan());
        getProfile();
    }

    private void getProfile() {
        load.showpDialog();
        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                API.GET_PROFILE + App.getData(API.ID), null,
                response -> {
                    load.hidepDialog();
                    try {
                        if (response.getString("msg").equals("success")) {
                            ProfileModel profile = new ProfileModel(response.getJSONArray("users").getJSONObject(0));
                            nama.setText(profile.getName());
                            email.setText(profile.getEmail());
                            // a JSON null comes as the text "null": the field stays empty
                            notelp.setText(profile.getNotelp().equalsIgnoreCase("null") ? "" : profile.getNotelp());
                            bio.setText(profile.getBio().equalsIgnoreCase("null") ? "" : profile.getBio());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> load.hidepDialog());
        App.getInstance().addToRequestQueue(jsonReq);
    }

    private void simpan() {
        load.showpDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST, API.UPDATE_PROFILE,
                response -> {
                    load.hidepDialog();
                    try {
                        if (new JSONObject(response).getString("msg").equals("success")) {
                            Toast.makeText(this, "Berhasil mengubah profil :)", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(this, "Maaf, gagal mengubah profil", Toast.LENGTH_SHORT).show();
                },
                error -> {
                    load.hidepDialog();
                    Toast.makeText(this, getString(R.string.noresponse), Toast.LENGTH_SHORT).show();
                })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", App.getData(API.ID));
                params.put("name", nama.getText().toString());
                params.put("email", email.getText().toString());
                params.put("notelp", notelp.getText().toString());
                params.put("bio", bio.getText().toString());
                return params;
            }
        };
        App.getInstance().addToRequestQueue(strReq);
    }
}
