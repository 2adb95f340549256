package id.co.weldatix;

import android.app.Activity;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POST of form fields whose JSON reply has msg "success" or "failed", for the screens that
 * send a form: the loading dialog is hidden on every reply, a failed one shows the failure toast.
 */
public class FormRequest extends StringRequest {
    public interface Success {
        void onSuccess(JSONObject reply) throws JSONException;
    }

    private final Map<String, String> params;

    public FormRequest(Activity activity, Loading load, String url, Map<String, String> params,
                       Success success, String failure) {
        // Volley delivers both callbacks on the main thread, so they may touch views and toasts.
        super(Method.POST, url,
                response -> {
                    // Hidden before parsing, so a bad reply cannot leave the dialog up.
                    load.hidepDialog();
                    try {
                        JSONObject reply = new JSONObject(response);
                        // A reply that is not JSON or has no msg falls through to the failure
                        // toast. So does a success handler that throws JSONException.
                        if (reply.getString("msg").equals("success")) {
                            success.onSuccess(reply);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(activity, failure, Toast.LENGTH_SHORT).show();
                },
                error -> {
                    load.hidepDialog();
                    // With no usable reply, the fixed noresponse text is shown, not the caller's
                    // failure text.
                    Toast.makeText(activity, activity.getString(R.string.noresponse), Toast.LENGTH_SHORT).show();
                });
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley sends these form-encoded as the POST body.
        return params;
    }
}
