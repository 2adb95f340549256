/*
 * Handles sign-in. It posts the typed email and password through FormRequest, and on success
 * stores the first returned user's id and role in preferences before handing over to MainActivity.
 * A wrong login or a malformed reply ends in the failure toast and leaves the screen open.
 */
package id.co.weldatix;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts the email and password to API.LOGIN; on success saves the user's id and role and opens
 * MainActivity.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText email, password;
    private Loading load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        load = new Loading(this);
        findViewById(R.id.login).setOnClickListener(v -> login());
    }

    private void login() {
        load.showpDialog();
        Map<String, String> params = new HashMap<>();
        params.put("email", email.getText().toString());
        params.put("password", password.getText().toString());
        App.getInstance().addToRequestQueue(new FormRequest(this, load, API.LOGIN, params, reply -> {
            // The reply's users array must hold at least one object. If it is empty, the
            // JSONException is thrown inside FormRequest's try block, so the failure toast is
            // shown.
            JSONObject user = reply.getJSONArray("users").getJSONObject(0);
            // The id must be saved before MainActivity starts, because its onCreate treats an
            // empty ID as logged out.
            App.saveData(API.ID, user.getString("id"));
            App.saveData(API.ROLE, user.getString("role"));
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes the login screen from the back stack.
            finish();
        }, "Email atau password salah"));
    }
}
