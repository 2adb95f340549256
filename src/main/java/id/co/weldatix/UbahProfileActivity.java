/*
 * Handles editing the profile. On creation it fetches the user's profile by the saved id and fills
 * the four fields. Saving posts those fields, changed or not, through FormRequest and closes on
 * success. The loading dialog covers both requests.
 */
package id.co.weldatix;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import id.co.weldatix.model.ProfileModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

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
        // The fields are filled when the reply arrives. Until then the non-cancelable dialog
        // covers the form.
        getProfile();
    }

    private void getProfile() {
        load.showpDialog();
        // The saved id is appended to the route. An id of 1 requests profile/1.
        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                API.GET_PROFILE + App.getData(API.ID), null,
                response -> {
                    load.hidepDialog();
                    try {
                        // When msg is anything but success, the fields stay empty and no message
                        // is shown.
                        if (response.getString("msg").equals("success")) {
                            // Only the first object in users is read.
                            ProfileModel profile = new ProfileModel(response.getJSONArray("users").getJSONObject(0));
                            nama.setText(profile.getName());
                            email.setText(profile.getEmail());
                            // a JSON null comes as the text "null": the field stays empty
                            notelp.setText(profile.getNotelp().equalsIgnoreCase("null") ? "" : profile.getNotelp());
                            // The bio is treated the same way as the phone number: the text
                            // "null", in any case, leaves the field empty.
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
        Map<String, String> params = new HashMap<>();
        // All four fields are sent on every save, whether or not they were edited, along with the
        // id that selects the user.
        params.put("id", App.getData(API.ID));
        params.put("name", nama.getText().toString());
        params.put("email", email.getText().toString());
        params.put("notelp", notelp.getText().toString());
        params.put("bio", bio.getText().toString());
        // The activity closes only on a success reply. On failure the toast is shown and the edits
        // stay.
        App.getInstance().addToRequestQueue(new FormRequest(this, load, API.UPDATE_PROFILE, params, reply -> {
            Toast.makeText(this, "Berhasil mengubah profil :)", Toast.LENGTH_SHORT).show();
            finish();
        }, "Maaf, gagal mengubah profil"));
    }
}
