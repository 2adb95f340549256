/*
 * Shows a searchable list of WA blast records fetched as JSON with Volley, and uploads a chosen
 * Excel file with Ion to import more. onStart, pull-to-refresh and a successful import each call
 * getAllData, which clears and refills waList in place. The adapter and AdminFilter both hold that
 * same list, so every filter pass reads the latest rows without copying. Each change to the search
 * text goes to AdminFilter, which swaps the adapter's displayed list and sets the shared nodata
 * label. An import runs in this order: showFileChooser, then onActivityResult turns the picked Uri
 * into fileImport, then a confirmation dialog, then uploadFileImport.
 */
package id.co.weldatix.menu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import id.co.weldatix.API;
import id.co.weldatix.App;
import id.co.weldatix.FileUtils;
import id.co.weldatix.Loading;
import id.co.weldatix.R;
import id.co.weldatix.model.WaModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists WA blast records from API.GET_WA, filters them by name or number as the search text
 * changes, and uploads an Excel file to API.IMPORT_WA to import more records.
 */
public class FragmentDatabase extends Fragment {

    private View root;
    private RecyclerView recyclerView;
    private AdminAdapter adapter;
    /**
     * Only cleared and added to, never reassigned, because the adapter and its filter keep
     * references to this exact instance.
     */
    private ArrayList<WaModel> waList = new ArrayList<>();
    /**
     * The progress dialog is shown when each request starts and hidden in every callback path.
     */
    private Loading load;
    private SearchView searchView;
    /**
     * Request code passed to startActivityForResult and checked in onActivityResult to recognise
     * the chooser's result.
     */
    private static final int FILE_SELECT_CODE = 300;
    /**
     * Set in onActivityResult before the confirmation dialog and read later by uploadFileImport,
     * so an upload only follows a successful pick.
     */
    private File fileImport;
    /**
     * One label serves three cases: an empty list, a failed request and a search with no matches.
     * Each path sets its own text.
     */
    private TextView nodata;
    private SwipeRefreshLayout swipe;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only views and listeners are set up here; the first fetch happens in onStart.
        root = inflater.inflate(R.layout.fragment_database, container, false);
        searchView = root.findViewById(R.id.seacrh);
        recyclerView = root.findViewById(R.id.recycler_view);
        nodata = root.findViewById(R.id.nodata);
        swipe = root.findViewById(R.id.swipe_refresh);
        root.findViewById(R.id.importexcell).setOnClickListener(v -> showFileChooser());

        load = new Loading(getActivity());
        // The adapter receives waList itself, not a copy; its display list and its filter
        // source both start as this instance.
        adapter = new AdminAdapter(waList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submission to SearchView's default handling, since
                // filtering already ran on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filter.filter is asynchronous, so the displayed list changes after this returns,
                // when publishResults runs on the main thread.
                adapter.getFilter().filter(s);

                return false;
            }
        });

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner started by the pull is stopped by setRefreshing(false) in both the
                // success and error callbacks of getAllData.
                getAllData();
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start of the fragment, not only the first, so the list is fetched again
        // each time.
        getAllData();
    }

    /**
     * Expects a reply of the form {"msg":"success","Wa Blast Data":[...]}; any other msg, or an
     * empty array, shows the nodata text instead.
     */
    private void getAllData() {
        load.showpDialog();

        JsonObjectRequest jsonReq = new JsonObjectRequest(
                Request.Method.GET, API.GET_WA, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("ResponseOrder", response.toString());
                if (response != null) {
                    try {
                        // Clearing in place keeps the shared reference intact. When a search is
                        // active the adapter shows a separate filtered list, which this does not
                        // empty; the refilter after parsing replaces it.
                        waList.clear();
                        adapter.notifyDataSetChanged();

                        // A missing "msg" key throws here and is caught by the outer catch,
                        // leaving waList empty and the label unchanged.
                        if (response.getString("msg").equals("success")) {
                            nodata.setVisibility(View.GONE);

                            try {
                                JSONArray jArray = response.getJSONArray("Wa Blast Data");
                                if (jArray.length() > 0) {

                                    // Rows are added in server order, one WaModel per array
                                    // element.
                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject obj = (JSONObject) jArray.get(i);
                                        WaModel waModel = new WaModel(obj);
                                        waList.add(waModel);
                                    }

                                    adapter.notifyDataSetChanged();

                                } else {
                                    nodata.setVisibility(View.VISIBLE);
                                    nodata.setText(R.string.nodata);
                                }

                            } catch (JSONException e) {
                                // A JSON error partway through the array leaves the rows parsed
                                // before it in waList.
                                e.printStackTrace();

                            }

                        } else {
                            nodata.setVisibility(View.VISIBLE);
                            nodata.setText(R.string.nodata);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A search still in force runs again over the reloaded rows.
                if (searchView.getQuery().length() > 0) {
                    adapter.getFilter().filter(searchView.getQuery());
                }
                // Both indicators are turned off whatever the outcome, including an empty or
                // unparsable reply.
                load.hidepDialog();
                swipe.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERORPORDER", error.toString());

                // waList is not cleared on error, so rows from the previous load stay under the
                // no-response label.
                nodata.setText(R.string.noresponse);
                nodata.setVisibility(View.VISIBLE);

                load.hidepDialog();
                swipe.setRefreshing(false);

            }
        });
        // Volley runs the request off the main thread and delivers both listeners back on the main
        // thread, so they can touch views directly.
        App.getInstance().addToRequestQueue(jsonReq);
    }

    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        // The MIME type narrows the picker to .xls files, and CATEGORY_OPENABLE asks only for
        // items that can be opened as a stream.
        intent.setType("application/vnd.ms-excel");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            // Calling the fragment's own startActivityForResult routes the result to this
            // fragment's onActivityResult.
            startActivityForResult(
                    Intent.createChooser(intent, "Select a File to Upload"),
                    FILE_SELECT_CODE);


        } catch (ActivityNotFoundException ex) {
            // Reached when no installed app can handle the picker intent.
            Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and a cancelled pick skip straight to super.
        if (requestCode== FILE_SELECT_CODE){
            if(resultCode== Activity.RESULT_OK){
                // Get the Uri of the selected file
                Uri uri = data.getData();
                Log.e("FILE","File Uri: " + uri.toString());
                // Get the path
                String path = FileUtils.getRealPath(getActivity(), uri);
                Log.e("PATH","File Path: " + path);

                // Get the file instance
                fileImport = new File(path);

                // Nothing is uploaded unless the positive button is pressed; the negative button
                // only closes the dialog, and fileImport keeps the picked file.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Konfirmasi")
                        .setMessage("Apakah Anda yakin ingin mengimport data \""+fileImport.getName()+"\" ini ?")
                        .setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("Oke", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();

                                uploadFileImport();
                            }
                        })
                        .show();
            }
        }
        // super is called for every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends fileImport as a multipart POST part named "file" and reads the reply as a string that
     * must be JSON with a "msg" field.
     */
    private void uploadFileImport() {
        load.showpDialog();
        Ion.with(getActivity())
                .load("POST", API.IMPORT_WA)
                .uploadProgressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long uploaded, long total) {
                        // Progress is only logged; the blocking dialog is the only feedback shown.
                        Log.e("uploaded ", uploaded + " Total: " + total);
                    }

                })

                .setMultipartFile("file", fileImport)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.e("RESULT", "H"+result);
                        // Hidden before any branching so every outcome, including failure,
                        // dismisses it.
                        load.hidepDialog();

                        // no response body when the upload itself failed
                        if (result == null) {
                            // The same message covers a failed transfer, a non-success msg and an
                            // unparsable body.
                            Toast.makeText(getActivity(), "Maaf, gagal import data. Format tidak sesuai.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            JSONObject obj = new JSONObject(result);
                            String msg = obj.getString("msg");

                            if(msg.equals("success")){

                                Toast.makeText(getActivity(), "Berhasil mengimport data :)", Toast.LENGTH_SHORT).show();

                                // Setting an empty query fires onQueryTextChange with "", which
                                // makes the adapter show waList itself again before the reload.
                                searchView.setQuery("", true);
                                // Reloads so the imported rows appear.
                                getAllData();

                            }else{
                                Toast.makeText(getActivity(), "Maaf, gagal import data. Format tidak sesuai.", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e2) {
                            e2.printStackTrace();

                            Toast.makeText(getActivity(), "Maaf, gagal import data. Format tidak sesuai.", Toast.LENGTH_SHORT).show();
                        }

                    }

                });
    }

    /**
     * Case-insensitive substring match on the name or the number. A null or empty constraint
     * returns the unfiltered list itself, not a copy.
     */
    private class AdminFilter extends Filter
    {
        /**
         * This is the same instance as waList, so each filter pass sees the latest loaded
         * rows.
         */
        private ArrayList<WaModel> filterList;
        /**
         * The adapter whose displayed list publishResults replaces.
         */
        private AdminAdapter adapter;

        public AdminFilter(ArrayList<WaModel> filterList, AdminAdapter adapter)
        {
            this.filterList = filterList;
            this.adapter = adapter;
        }

        //FILTERING OCURS
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results=new FilterResults();

            //CHECK CONSTRAINT VALIDITY
            if (constraint != null && constraint.length() > 0)
            {
                //STORE THE MATCHING ITEMS
                ArrayList<WaModel> filteredList=new ArrayList<>();

                // Example: the query "udi" matches name "Budi" because both sides are upper-cased
                // ("BUDI" contains "UDI"), and "0812" matches number "081234".
                for (int i=0;i<filterList.size();i++)
                {
                    if (filterList.get(i).getName().toUpperCase().contains(constraint.toString().toUpperCase())
                            |filterList.get(i).getNumber().toUpperCase().contains(constraint.toString().toUpperCase()))
                    {
                        filteredList.add(filterList.get(i));
                    }
                }

                // publishResults uses this count to choose between hiding the label and showing
                // the not-found text.
                results.count=filteredList.size();
                results.values=filteredList;
            }else
            {
                results.count=filterList.size();
                // Returning the original instance makes the adapter display waList again, so
                // later reloads show up without refiltering.
                results.values=filterList;

            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The cast holds because performFiltering only stores an ArrayList<WaModel> in values:
            // either a new filtered list or waList itself.
            adapter.waModelList = (ArrayList<WaModel>) results.values;
            if (results.count > 0){
                nodata.setVisibility(View.GONE);
            }else{
                nodata.setText("Data tidak ditemukan");
                nodata.setVisibility(View.VISIBLE);
            }
            //REFRESH
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * waModelList is what is displayed; filterlist is the source the filter searches. Both
     * start as the same list.
     */
    private class AdminAdapter extends RecyclerView.Adapter<AdminAdapter.MyViewHolder> implements Filterable {

        /**
         * The list currently on screen, replaced by AdminFilter on each filter pass; positions and
         * the item count come from it.
         */
        private List<WaModel> waModelList;
        /**
         * Handed to AdminFilter once, when getFilter is first called.
         */
        ArrayList<WaModel> filterlist;
        /**
         * Created lazily and then reused, so successive text changes go through one Filter, which
         * drops pending requests that have not yet run.
         */
        AdminFilter filter;

        public AdminAdapter(ArrayList<WaModel> waModelList) {
            this.waModelList = waModelList;
            this.filterlist = waModelList;
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wa_layout, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // The position indexes the displayed list, which may be a filtered subset of waList.
            final WaModel waModel = waModelList.get(position);
            holder.nama.setText(waModel.getName());
            holder.pesan.setText(waModel.getText());
            holder.notelp.setText(waModel.getNumber());

            // A new listener is set on every bind, replacing the one a recycled holder carried, so
            // each click uses the row's current waModel.
            holder.whatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The number is appended unchanged as the phone query parameter.
                    String url = "https://api.whatsapp.com/send?phone="+waModel.getNumber();

                    PackageManager pm=getActivity().getPackageManager();
                    try {
                        // throws NameNotFoundException when WhatsApp is not installed
                        pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                        // The package check only confirms that WhatsApp is installed; the URL is
                        // opened with a plain ACTION_VIEW, not aimed at that package.
                        Intent sendIntent =new Intent(Intent.ACTION_VIEW);
                        sendIntent.setData(Uri.parse(url));
                        startActivity(sendIntent);

                    }
                    catch (PackageManager.NameNotFoundException e) {
                        Toast.makeText(getActivity(), "Whatsapp app not installed in your phone", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                }
            });

            // Colours alternate by displayed position: 0 gets genap, 1 gets ganjil, so filtered
            // results keep an alternating pattern.
            if (position%2 == 0){
                holder.card_view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.genap));
            }else
                holder.card_view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ganjil));

        }


        @Override
        public int getItemCount() {
            // Counts the displayed list, so a filtered view reports only its matches.
            return waModelList.size();
        }

        @Override
        public Filter getFilter() {
            if (filter==null)
            {
                filter=new AdminFilter(filterlist,this);
            }

            return filter;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder   {
            private TextView nama, pesan, notelp;
            private LinearLayout linear;
            private Button whatsapp;
            private CardView card_view;

            public MyViewHolder(View view) {
                super(view);
                nama = view.findViewById(R.id.nama);
                pesan = view.findViewById(R.id.pesan);
                notelp = view.findViewById(R.id.notelp);
                linear = view.findViewById(R.id.linear);
                whatsapp = view.findViewById(R.id.whatsapp);
                card_view = view.findViewById(R.id.card_view);

            }
        }

    }

}
