package id.co.weldatix;

import android.content.Intent;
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
 * Posts the email and password to API.LOGIN; on success saves the user's id and role and opens
 * MainActivity.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(v -> login());
    }

    private void login() {
        StringRequest strReq = new StringRequest(Request.Method.POST, API.LOGIN,
                response -> {
                    try {
                        JSONObject jsapi = new JSONObject(response);
                        if (jsapi.getString("msg").equals("success")) {
                            JSONObject user = jsapi.getJSONArray("users").getJSONObject(0);
                            App.saveData(API.ID, user.getString("id"));
                            App.saveData(API.ROLE, user.getString("role"));
                            startActivity(new Intent(this, MainActivity.class));
                            finish();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(this, "Email atau password salah", Toast.LENGTH_SHORT).show();
                },
                error -> Toast.makeText(this, getString(R.string.noresponse), Toast.LENGTH_SHORT).show())
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email.getText().toString());
                params.put("password", password.getText().toString());
                return params;
            }
        };
        App.getInstance().addToRequestQueue(strReq);
    }
}
