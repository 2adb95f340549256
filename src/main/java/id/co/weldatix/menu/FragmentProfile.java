/*
 * Shows the logged-in user's profile, fetched from API.GET_PROFILE with the stored user id
 * appended, and offers buttons to edit it, change the photo or log out. getAllData fills
 * profileList from the reply's "users" array and fills the text views and photo from its first
 * entry. It runs from onCreateView, from every onStart and on pull-to-refresh, so the first
 * display sends two requests. The photo click handler also reads profileList to pass the current
 * photo URL on.
 */
package id.co.weldatix.menu;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import id.co.weldatix.API;
import id.co.weldatix.App;
import id.co.weldatix.Loading;
import id.co.weldatix.LoginActivity;
import id.co.weldatix.R;
import id.co.weldatix.UbahImageActivity;
import id.co.weldatix.UbahProfileActivity;
import id.co.weldatix.model.ProfileModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProfile extends Fragment {

    private SwipeRefreshLayout swipe;
    private Button ubah, keluar;
    private View root;
    /**
     * Only index 0 is displayed. The list is cleared on every non-null reply and stays empty until
     * a successful one arrives.
     */
    private ArrayList<ProfileModel> profileList = new ArrayList<>();
    private Loading load;
    private TextView nama, email, notelp, bio;
    private CircleImageView image;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_profile, container, false);
        swipe = root.findViewById(R.id.swipe_refresh);

        load = new Loading(getActivity());

        nama = root.findViewById(R.id.nama);
        email = root.findViewById(R.id.email);
        notelp = root.findViewById(R.id.notelp);
        bio = root.findViewById(R.id.bio);
        image = root.findViewById(R.id.profile_image);

        ubah = root.findViewById(R.id.ubah);
        ubah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UbahProfileActivity.class);
                startActivity(intent);
            }
        });

        keluar = root.findViewById(R.id.keluar);
        keluar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After logout the host activity is finished, so Back from the login screen does
                // not return here.
                App.logout();

                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), UbahImageActivity.class);
                // pass the current photo URL, or an empty one when no profile is loaded
                if (profileList.size() > 0) {
                    // The URL is built the same way as the one Picasso loads below.
                    i.putExtra("url", API.URL_FOTO + profileList.get(0).getImage());
                }else{
                    i.putExtra("url", "");
                }

                //start the activity
                startActivity(i);

            }
        });

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getAllData();
            }
        });

        // onStart calls getAllData again right after this.
        getAllData();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        getAllData();
    }

    private void getAllData() {
        load.showpDialog();
        // The id is appended directly to the URL, with no separator added.
        Log.e("KIRIMAPI", API.GET_PROFILE + App.getData(API.ID));

        JsonObjectRequest jsonReq = new JsonObjectRequest(
                Request.Method.GET, API.GET_PROFILE + App.getData(API.ID), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("ResponseProfile", response.toString());
                if (response != null) {
                    try {
                        // Cleared before the msg check, so a non-success reply empties the list
                        // while the views keep their earlier text.
                        profileList.clear();

                        if (response.getString("msg").equals("success")) {
                            try {
                                JSONArray jArray = response.getJSONArray("users");
                                if (jArray.length() > 0) {

                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject obj = (JSONObject) jArray.get(i);
                                        ProfileModel profileModel = new ProfileModel(obj);
                                        profileList.add(profileModel);
                                    }


                                    // With several users in the reply, only the first is shown.
                                    nama.setText(profileList.get(0).getName());
                                    email.setText(profileList.get(0).getEmail());

                                    // A bio equal to the text "null", in any case, is shown as
                                    // "-"; the phone number gets the same treatment.
                                    if (profileList.get(0).getBio().equalsIgnoreCase("null")) {
                                        bio.setText("-");
                                    }else{
                                        bio.setText(profileList.get(0).getBio());
                                    }

                                    if (profileList.get(0).getNotelp().equalsIgnoreCase("null")) {
                                        notelp.setText("-");
                                    }else{
                                        notelp.setText(profileList.get(0).getNotelp());
                                    }

                                    // The photo is loaded only for a non-empty image name, so
                                    // otherwise the previous image stays. Black is shown while
                                    // loading and on failure.
                                    if (profileList.get(0).getImage() != null && !profileList.get(0).getImage().equals("")) {

                                        Picasso.with(image.getContext())
                                                .load(API.URL_FOTO+profileList.get(0).getImage())
                                                .placeholder(R.color.black)
                                                .error(R.color.black)
                                                .into(image);

                                    }

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();

                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Both indicators are turned off whatever the reply contained.
                load.hidepDialog();
                swipe.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the views and profileList keep their values from the last successful
                // load.
                Log.e("ERORPORDER", error.toString());


                load.hidepDialog();
                swipe.setRefreshing(false);

            }
        });
        App.getInstance().addToRequestQueue(jsonReq);
    }
}
