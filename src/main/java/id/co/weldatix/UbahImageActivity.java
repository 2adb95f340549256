/*
 * Handles changing the profile photo. It shows the current photo from the "url" extra, opens an
 * image chooser, turns the picked Uri into a file through FileUtils, and uploads it as multipart
 * form data with Ion. It closes only on a success reply; every other outcome shows the failure
 * toast.
 */
package id.co.weldatix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the profile photo: shows the one at the extra "url", picks an image and uploads it
 * with the user id to API.UPLOAD_FOTO.
 */
public class UbahImageActivity extends AppCompatActivity {
    /**
     * This request code lets onActivityResult tell the chooser's result apart from any other
     * result.
     */
    private static final int PICK_IMAGE = 400;
    private Loading load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ubah_image);
        load = new Loading(this);
        String url = getIntent().getStringExtra("url");
        // With no url extra, the image view keeps its layout default.
        if (url != null && !url.isEmpty()) {
            // The same black color is used as the placeholder while loading and when loading
            // fails.
            Picasso.with(this).load(url).placeholder(R.color.black).error(R.color.black)
                    .into((ImageView) findViewById(R.id.image));
        }
        findViewById(R.id.pilih).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // The chooser is limited to image types.
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Pilih Foto"), PICK_IMAGE);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns RESULT_CANCELED, so nothing is uploaded.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            // FileUtils returns a file: Uri's own path, or copies a content: Uri into the cache
            // folder and returns that copy's path.
            upload(new File(FileUtils.getRealPath(this, data.getData())));
        }
    }

    private void upload(File image) {
        load.showpDialog();
        // The request is multipart: the user id goes as text part id and the picked file as part
        // image.
        Ion.with(this)
                .load("POST", API.UPLOAD_FOTO)
                .setMultipartParameter("id", App.getData(API.ID))
                .setMultipartFile("image", image)
                .asString()
                .setCallback((e, result) -> {
                    // Ion calls this callback for success and error alike. On error, e is set and
                    // result is null.
                    load.hidepDialog();
                    try {
                        // A null result or a reply that is not JSON falls through to the failure
                        // toast below, just like a msg other than success.
                        if (result != null && new JSONObject(result).getString("msg").equals("success")) {
                            Toast.makeText(this, "Berhasil mengubah foto :)", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    Toast.makeText(this, "Maaf, gagal mengubah foto", Toast.LENGTH_SHORT).show();
                });
    }
}
