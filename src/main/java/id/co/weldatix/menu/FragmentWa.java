/*
 * Shows the user's message rows from the server as a searchable, pull-to-refresh list, and lets
 * the user send a row through a WhatsApp link, delete one or all rows, import a spreadsheet or
 * download a spreadsheet template. onCreateView wires the views and the add popup, and onStart
 * calls getAllData, which refills the shared waList that AdminAdapter displays and AdminFilter
 * narrows. The delete, delete-all, import and send-confirmation requests each end by calling
 * getAllData; the delete and import paths clear the search text first so the reload is not hidden
 * by an old query. cekUserStatus hides the list when the account period is reported inactive and
 * stores extra values through App.saveData. downloadFormat and the onDownloadComplete receiver
 * share downloadID and downloadedDate to recognise the finished template file.
 */
package id.co.weldatix.menu;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import id.co.weldatix.API;
import id.co.weldatix.AddMessageActivity;
import id.co.weldatix.App;
import id.co.weldatix.FileUtils;
import id.co.weldatix.Loading;
import id.co.weldatix.PembayaranActivity;
import id.co.weldatix.R;
import id.co.weldatix.model.WaModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentWa extends Fragment {
    private RecyclerView recyclerView;
    private AdminAdapter adapter;
    /**
     * Rows from the last getAllData reply. The list is changed in place and never replaced,
     * because the adapter and its filter keep this same instance and would otherwise stop seeing
     * reloads.
     */
    private ArrayList<WaModel> waList=new ArrayList<>();
    private SearchView sv;
    private TextView nodata;
    private SwipeRefreshLayout swipe;
    private LinearLayout parent;
    /**
     * One progress dialog shared by getAllData, hapusPesan, hapusSemua and uploadFileImport; their
     * reply and error handlers hide it again.
     */
    private Loading load;
    private ImageView add,buttonPaynow;
    private TextView statusText;
    private LinearLayout status;
    /**
     * fileImport is built from the resolved path only to show the file's name in the confirm
     * dialog; filePath keeps the picker's URI string, and that string is what uploadFileImport
     * sends.
     */
    private File fileImport;
    private String filePath;
    private View rootView;
    /**
     * Null until downloadFormat enqueues a download. onDestroy tests it to decide whether the
     * receiver was registered, and the receiver compares it with each broadcast. A second download
     * replaces it, so only the most recent one opens the success dialog.
     */
    private Long downloadID;
    /**
     * Timestamp set by downloadFormat and reused here to rebuild the saved file's name, so both
     * places must agree on the prefix and the extension.
     */
    private String downloadedDate;
    private TextView textDownload;
    private ImageView help;
    private LinearLayout layoutDownload;
    /**
     * Registered on the activity by downloadFormat and unregistered in onDestroy; it reacts to the
     * system's download-complete broadcast.
     */
    private BroadcastReceiver onDownloadComplete  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            //Fetching the download id received with the broadcast
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // DownloadManager sends this broadcast for every finished download on the device, so
            // only the id saved by downloadFormat is handled.
            if (downloadID == id) {
                layoutDownload.setVisibility(View.GONE);
                Toast.makeText(getContext(), "Download Completed", Toast.LENGTH_SHORT).show();
                // The path is rebuilt from the same prefix, downloadedDate and extension that
                // downloadFormat passed to setDestinationInExternalPublicDir; a change to either
                // name breaks the match and the dialog never appears.
                File location=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"format_import_wa"+downloadedDate+".xlsx");
                // If the file is not at that path, the user gets only the toast and no dialog.
                if(location.exists()){
                    dialogSuksesDownload(location);
                }
            }
        }
    };

    /**
     * Wires every control and the adapter. The only request made here is cekUserStatus; the list
     * itself is loaded in onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView= inflater.inflate(R.layout.fragment_wa, container, false);
        parent=rootView.findViewById(R.id.parent);
        status=rootView.findViewById(R.id.status);
        statusText=rootView.findViewById(R.id.statusText);
        textDownload=rootView.findViewById(R.id.textDownload);
        layoutDownload=rootView.findViewById(R.id.layoutDownload);
        buttonPaynow=rootView.findViewById(R.id.button_paynow);
        // The download progress row stays hidden until downloadFormat shows it, and the receiver
        // hides it again when the matching download finishes.
        layoutDownload.setVisibility(View.GONE);
        add=rootView.findViewById(R.id.add);
        help=rootView.findViewById(R.id.help);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is shown inside parent at a position worked out from the add button's
                // place on screen.
                showPopup(parent,add);
            }
        });
        sv=rootView.findViewById(R.id.seacrh);
        recyclerView=rootView.findViewById(R.id.recycler_view);
        nodata=rootView.findViewById(R.id.nodata);
        swipe=rootView.findViewById(R.id.swipe_refresh);
        load=new Loading(getActivity());
        // The adapter receives waList itself, not a copy; see AdminAdapter's constructor.
        adapter = new AdminAdapter(waList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling; filtering is
                // already done on every change of the text.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filter.filter runs performFiltering off the main thread and publishResults back
                // on it, so each keystroke later replaces the list the adapter shows.
                adapter.getFilter().filter(s);
                return false;
            }
        });
        sv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the collapsed search view expands it for typing.
                sv.setIconified(false);
            }
        });
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh reloads from the server; both of getAllData's handlers stop the
                // spinner.
                getAllData();
            }
        });
        buttonPaynow.setOnClickListener(view -> {
            startActivity(new Intent(getContext(), PembayaranActivity.class));
        });
        // The payment status is checked once each time the view is created, separately from the
        // list load in onStart.
        cekUserStatus();
        help.setOnClickListener(view -> {
            // Opens the help link in whichever app handles ACTION_VIEW for it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/e0ShmqoHx9g")));
        });
        return rootView;
    }

   @Override
    public void onStart() {
        super.onStart();
        // The list reloads every time the fragment starts, so rows added in AddMessageActivity or
        // changed elsewhere show up on return without a manual refresh.
        getAllData();
        // Storage permissions are requested on each start from API 23 on; the system shows no
        // prompt for permissions that are already granted.
        if(shouldAskPermissions()){
            askPermissions();
        }
    }

    protected boolean shouldAskPermissions(){
        // True from API 23 (Marshmallow), the first level above LOLLIPOP_MR1, where dangerous
        // permissions must be granted at run time.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    protected void askPermissions(){
        String[] permissions={
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int requestCode=200;
        requestPermissions(permissions,requestCode);
    }
    /**
     * Posts the user's role to API.GET_WA and rebuilds waList from the reply, showing the nodata
     * text when the reply has no rows.
     */
    private void getAllData(){
        load.showpDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                API.GET_WA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The raw reply is logged before the null check.
                        Log.e("ResponseData", response);
                        if (response != null) {
                            try {
                                // The list is emptied before the reply is checked. A parsable
                                // reply whose msg is not success still leaves waList empty.
                                waList.clear();
                                adapter.notifyDataSetChanged();
                                JSONObject jsapi = new JSONObject(response);
                                // A reply without a msg field throws JSONException here; the outer
                                // catch takes it, leaving the list empty and the nodata view as it
                                // was.
                                if (jsapi.getString("msg").equals("success")) {
                                    // nodata is hidden before the array is read, so if the array
                                    // key is missing the inner catch leaves an empty list with no
                                    // nodata text.
                                    nodata.setVisibility(View.GONE);
                                    try {
                                        // The array key, spaces included, must match the server's
                                        // field name exactly.
                                        JSONArray jArray = jsapi.getJSONArray("Wa Blast Data");
                                        if (jArray.length() > 0) {
                                            for (int i = 0; i < jArray.length(); i++) {
                                                JSONObject jobj = (JSONObject) jArray.get(i);
                                                // Each array element is handed whole to WaModel; the
                                                // fields read for display come from its getters.
                                                WaModel waModel = new WaModel(jobj);
                                                waList.add(waModel);
                                            }
                                            // One notify after the loop redraws all the new rows
                                            // at once.
                                            adapter.notifyDataSetChanged();
                                        }
                                        else {
                                            // A success reply with an empty array counts as no
                                            // data, the same as a reply whose msg is not success.
                                            nodata.setVisibility(View.VISIBLE);
                                            nodata.setText(R.string.nodata);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                else {
                                    nodata.setVisibility(View.VISIBLE);
                                    nodata.setText(R.string.nodata);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // A search still in force runs again over the reloaded rows.
                        if (sv.getQuery().length() > 0) {
                            adapter.getFilter().filter(sv.getQuery());
                        }
                        // The dialog and the refresh spinner are cleared whatever the parse
                        // outcome, so a malformed reply does not leave the screen blocked.
                        load.hidepDialog();
                        swipe.setRefreshing(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or server error waList is not touched, so the rows from the
                        // previous successful load stay on screen.
                        Log.e("ERRORDATA", error.toString());
                        swipe.setRefreshing(false);
                        load.hidepDialog();
                    }
                })
        {
            //penting baris ini untuk memanggil data
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The role saved in App data decides which rows the server returns; hapusSemua and
                // the import send the same value.
                params.put("role", App.getData(API.ROLE));
                Log.e("KIRIMDATA", params.toString());
                return params;
            }
        };
        // Volley runs the request on its own queue and calls the listeners later on the main
        // thread, so callers such as hapusPesan that call getAllData do not wait for the reload.
        App.getInstance().addToRequestQueue(strReq);
    }


    /**
     * Posts the user id to API.STATUS_USER, switches between the payment notice and the list from
     * the returned masa_pemakaian value, and saves the optional downloadable_content fields.
     */
    private void cekUserStatus() {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                API.STATUS_USER,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("ResponseCekStatus", response.toString());
                        if (response != null) {
                            try {
                                JSONObject jsapi = new JSONObject(response);

                                if (jsapi.getString("msg").equals("success")) {
                                    try {
                                        // masa_pemakaian is saved before it is tested, so App data
                                        // holds the latest value even when the list is then
                                        // hidden.
                                        App.saveData(API.MASA_AKTIF,jsapi.getString("masa_pemakaian"));
                                        // Only the exact value tidak_aktif shows the payment
                                        // notice. INVISIBLE keeps the list's layout space while
                                        // hiding it and the add button; any other value brings
                                        // back the list and hides the notice.
                                        if(jsapi.getString("masa_pemakaian").equals("tidak_aktif")){
                                            statusText.setText("Mohon maaf, Anda belum melakukan konfirmasi pembayaran. Silahkan melakukan konfirmasi pembayaran pada menu pembayaran");
                                            status.setVisibility(View.VISIBLE);
                                            parent.setVisibility(View.INVISIBLE);
                                            add.setVisibility(View.INVISIBLE);

                                        }else{
                                            status.setVisibility(View.GONE);
                                            parent.setVisibility(View.VISIBLE);
                                            add.setVisibility(View.VISIBLE);
                                        }
                                        // This return leaves onResponse, so a reply without
                                        // downloadable_content keeps whatever JUMLAH_NOMOR and
                                        // DATABASE_NOMOR values were saved earlier.
                                        if(!jsapi.has("downloadable_content")){
                                            return;
                                        }
                                        JSONObject obj = jsapi.getJSONObject("downloadable_content");
                                        // A missing field or a JSON null is saved as an empty
                                        // string; for example
                                        // {"jumlah_nomor":null,"database_nomor":"5"} saves "" and
                                        // "5".
                                        String jumlahNomor="",dbNomor="";
                                        if(obj.has("jumlah_nomor")&&!obj.isNull("jumlah_nomor")){
                                            jumlahNomor=obj.getString("jumlah_nomor");
                                        }
                                        if(obj.has("database_nomor")&&!obj.isNull("database_nomor")){
                                            dbNomor=obj.getString("database_nomor");
                                        }
                                        Log.e("jumlahNomer",jumlahNomor);
                                        Log.e("dbNomer",dbNomor);
                                        App.saveData(API.JUMLAH_NOMOR, jumlahNomor);
                                        App.saveData(API.DATABASE_NOMOR, dbNomor);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are only logged, so the notice, list and add button keep
                        // whatever visibility they already had.
                        Log.e("ERORCEKSTATUS", error.toString());
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The user id saved in App data identifies whose status to check.
                params.put("id",App.getData(API.ID));
                Log.e("KIRIMDATA", params.toString());
                return params;
            }
        };
        App.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Deletes one row on the server by its id and, on success, clears the search and reloads the
     * list.
     */
    private void hapusPesan(final String id) {
        load.showpDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                API.DELETE_MESSAGE,
                response -> {
                    Log.e("ResponseHapus", response);
                    if (response != null) {
                        try {
                            JSONObject jsapi = new JSONObject(response);

                            if (jsapi.getString("msg").equals("success")) {
                                Toast.makeText(getActivity(), "Berhasil menghapus data :)", Toast.LENGTH_SHORT).show();
                                // Submitting an empty query goes through onQueryTextChange to
                                // AdminFilter, which points the adapter back at waList before
                                // getAllData refills it; without this a reload under an old query
                                // could hide rows.
                                sv.setQuery("",true);
                                getAllData();
                            }
                            else {
                                // On a failure reply the list is not reloaded and keeps its
                                // current rows.
                                Toast.makeText(getActivity(), "Maaf, gagal menghapus", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // The dialog is hidden on every parsed or unparsed reply, after any reload has
                    // been queued.
                    load.hidepDialog();
                },
                error -> {
                    Log.e("ERRORHAPUS", error.toString());
                    load.hidepDialog();
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("id",id);
                Log.e("KIRIMDATA", params.toString());
                return params;
            }
        };
        App.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Tells API.WHATSAPP_KIRIM that a row was sent through WhatsApp and then reloads the list. It
     * runs without the loading dialog.
     */
    private void konfirmasi(final String id) {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                API.WHATSAPP_KIRIM,
                response -> {
                    Log.e("ResponseHapus", response);
                    if (response != null) {
                        try {
                            JSONObject jsapi = new JSONObject(response);

                            if (jsapi.getString("msg").equals("success")) {
                                // Success and failure are only logged; the user sees no message
                                // either way.
                                Log.e("BERHASIL", "KONFIRMASI KIRiM");
                            }
                            else {
                                Log.e("GAGAL", "KONFIRMASI KIRiM");
                            }

                            // The reload runs whenever the reply parses, whatever msg says; a
                            // parse error or a network error skips it.
                            getAllData();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                },
                error -> {
                    Log.e("ERRORKONFIRMASI", error.toString());
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("id",id);
                Log.e("KIRIMDATA", params.toString());
                return params;
            }
        };
        App.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Opens the system file picker for an xls or xlsx file; the result comes back in
     * onActivityResult under request code 300.
     */
    private void searchExcelFile(){
        String[] mimeTypes =
                {"application/vnd.ms-excel",
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};

        Intent chooseFile = new Intent();
        // Multiple selection is allowed by the picker, but onActivityResult reads only the first
        // item.
        chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        chooseFile.setAction(Intent.ACTION_GET_CONTENT);
        // From KitKat on, the wildcard type plus EXTRA_MIME_TYPES limits the picker to both
        // spreadsheet types at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            chooseFile.setType("*/*");
            chooseFile.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        } else {
            String mimeTypesStr = "";
            for (int i = 0; i < mimeTypes.length; i++) {
                // On older versions the types are joined with a bar and the trailing bar is cut
                // off; for two types A and B the loop builds "A|B|" and substring gives "A|B".
                mimeTypesStr += mimeTypes[i] + "|";
            }
            chooseFile.setType(mimeTypesStr.substring(0,mimeTypesStr.length() - 1));
        }
        chooseFile = Intent.createChooser(chooseFile, "Selecione Arquivo Excel");
        // The value 300 must match the check in onActivityResult, or the picked file is ignored.
        startActivityForResult(chooseFile,300);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes go straight to super without touching fileImport
        // or filePath.
        if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            // Only the first selected file is read: getData for a single pick, else the first item
            // of the multiple selection that the picker allows.
            Uri selectedFileURI = data.getData() != null ? data.getData() : data.getClipData().getItemAt(0).getUri();
            Log.e("PATH", "File Path: " + selectedFileURI.getPath());
            Log.e("FILE", "File Uri: " + selectedFileURI.toString());
            // FileUtils resolves the URI to a file path, used here only to build fileImport for
            // its name in the dialog.
            String path= FileUtils.getRealPath(getActivity(), selectedFileURI);
            fileImport=new File(path);
            // The URI string, not the resolved path, is kept for the upload.
            filePath=selectedFileURI.toString();
            new AlertDialog.Builder(getActivity())
                    .setTitle("Konfirmasi")
                    .setMessage("Apakah Anda yakin ingin mengimport data "+"\""+fileImport.getName()+"\" "+"ini ?")
                    .setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton("Oke", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // The upload starts only after the user confirms; Batal leaves
                            // fileImport and filePath set but sends nothing.
                            uploadFileImport();

                        }
                    })

                    .show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the picked spreadsheet as a multipart POST to API.IMPORT_WA with the user's role, then
     * reports the server's verdict and reloads the list.
     */
    private void uploadFileImport(){
        load.showpDialog();
        try {
            MultipartUploadRequest request=new MultipartUploadRequest(getContext(), API.IMPORT_WA)
                    .setMethod("POST")
                    .addParameter("role", App.getData(API.ROLE))
                    .addFileToUpload(filePath,"file");
            // The observer is tied to getViewLifecycleOwner, so its callbacks are bound to this
            // fragment's view lifecycle.
            request.subscribe(getContext(), getViewLifecycleOwner(), new RequestObserverDelegate() {
                @Override
                public void onProgress(@NonNull Context context, @NonNull UploadInfo uploadInfo) {

                }

                @Override
                public void onSuccess(@NonNull Context context, @NonNull UploadInfo uploadInfo, @NonNull ServerResponse serverResponse) {
                    // The body is logged with a leading H before it is parsed.
                    Log.e("RESULT","H"+serverResponse.getBodyString());
                    load.hidepDialog();
                    try{
                        JSONObject object=new JSONObject(serverResponse.getBodyString());
                        // Only msg equal to success counts as an import; any other value shows the
                        // wrong-format message.
                        if(object.getString("msg").equals("success")){
                            Toast.makeText(getActivity(), "Berhasil mengimport data :)", Toast.LENGTH_SHORT).show();
                            // As in hapusPesan, the search is cleared so the reload shows every
                            // imported row.
                            sv.setQuery("",true);
                            getAllData();
                        }else{
                            Toast.makeText(getActivity(), "Maaf, gagal import data. Format tidak sesuai.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This reload also runs after a failure reply or a body that is not JSON, so
                    // the list shows the server's current rows after any completed upload.
                    getAllData();
                }

                @Override
                public void onError(@NonNull Context context, @NonNull UploadInfo uploadInfo, @NonNull Throwable throwable) {
                    load.hidepDialog();
                    // Every upload failure, network errors included, shows the same wrong-format
                    // message.
                    Toast.makeText(getActivity(), "Maaf, gagal import data. Format tidak sesuai.", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCompleted(@NonNull Context context, @NonNull UploadInfo uploadInfo) {

                }

                @Override
                public void onCompletedWhileNotObserving() {

                }
            });

        } catch (FileNotFoundException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Queues the template spreadsheet with the system DownloadManager into the public Downloads
     * folder under a timestamped name, shows the progress row and registers the completion
     * receiver.
     */
    private void downloadFormat(){
        layoutDownload.setVisibility(View.VISIBLE);
        // The 14-digit yyyyMMddHHmmss stamp gives each download its own file name; the receiver
        // rebuilds the same name from this field.
        downloadedDate=new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        DownloadManager.Request request=new DownloadManager.Request(Uri.parse(API.DOWNLOAD_FORMAT));
        request.setDescription("Download format excel untuk import data excel");
        request.setTitle("format_import_wa"+downloadedDate+".xlsx");
        // The system notification stays after completion so the user can open the file from there
        // too.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The title and the destination use the same file name, which also matches the one rebuilt
        // in onDownloadComplete.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,"format_import_wa"+downloadedDate+".xlsx");
        DownloadManager manager=(DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns the id that the completion broadcast carries in EXTRA_DOWNLOAD_ID.
        downloadID= manager.enqueue(request);
        // The receiver is registered on the activity, so it is also unregistered through the
        // activity in onDestroy.
        getActivity().registerReceiver(onDownloadComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // downloadFormat registers the receiver once it has a download id.
        if(downloadID != null){
            getActivity().unregisterReceiver(onDownloadComplete);
        }
    }

    /**
     * Shows where the template was saved and offers to open it in another app.
     */
    private void dialogSuksesDownload(File downloadedFile){
        new AlertDialog.Builder(getActivity())
                .setTitle("Sukses Download :)")
                .setMessage("Tersimpan di "+downloadedFile.getPath())
                .setNegativeButton("Tutup", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Buka File", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // The authority must match the FileProvider the app declares, and the file
                        // must lie inside that provider's configured paths, or getUriForFile
                        // throws IllegalArgumentException.
                        Uri selectedUri = FileProvider.getUriForFile(getActivity(),
                                "id.co.weldatix.fileprovider",downloadedFile);
                        // The MIME type comes from the content resolver for the provider URI, so
                        // the chooser offers apps that can open a spreadsheet.
                        String mimeType = getActivity().getContentResolver().getType(selectedUri);
                        Intent intent = new Intent();

                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(selectedUri, mimeType);
                        // Without this flag the receiving app could not read the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);

                    }
                })
                .show();
    }
    /**
     * Deletes every row for the user's role on the server and, on success, clears the search and
     * reloads, as hapusPesan does for one row.
     */
    private void hapusSemua() {
        load.showpDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                API.DELETE_ALL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("ResponseHapus", response);
                        if (response != null) {
                            try {
                                JSONObject jsapi = new JSONObject(response);

                                if (jsapi.getString("msg").equals("success")) {
                                    Toast.makeText(getActivity(), "Berhasil menghapus data :)", Toast.LENGTH_SHORT).show();
                                    sv.setQuery("",true);
                                    getAllData();
                                }
                                else {
                                    // On a failure reply the list is not reloaded and keeps its
                                    // current rows.
                                    Toast.makeText(getActivity(), "Maaf, gagal menghapus", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        load.hidepDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("ERRORHAPUS", error.toString());
                        load.hidepDialog();
                    }
                })
        {
            //penting baris ini untuk memanggil data
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("role", App.getData(API.ROLE));
                Log.e("KIRIMDATA", params.toString());
                return params;
            }
        };
        App.getInstance().addToRequestQueue(strReq);
    }
    /**
     * Builds the add menu popup with four actions (new message, import, download template, delete
     * all), each of which dismisses the popup first.
     */
    private void showPopup(final LinearLayout view, ImageView button) {
        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root leaves the size to the WRAP_CONTENT values given to the
        // PopupWindow.
        View popupView = inflater.inflate(R.layout.popup_add_layout, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation is set only from Lollipop on, the API level where PopupWindow.setElevation
            // exists.
            popupWindow.setElevation(5.0f);
        }

        LinearLayout tambahPesan = popupView.findViewById(R.id.tambahpesan);
        LinearLayout importExcel = popupView.findViewById(R.id.importexcell);
        LinearLayout downloadExcel = popupView.findViewById(R.id.downloadexcell);
        LinearLayout hapus = popupView.findViewById(R.id.hapus);
        tambahPesan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // The new message is created in AddMessageActivity; onStart reloads the list when
                // the user comes back.
                Intent next = new Intent(getActivity(), AddMessageActivity.class);
                startActivity(next);

            }
        });

        importExcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                int hasReadStoragePermission= ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                int hasCameraPermission= ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA);
                int hasWriteStoragePermission= ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Permission is requested only when all three of read storage, camera and write
                // storage are denied; if any one is granted the picker opens. The request uses
                // code 101 on the activity and does not open the picker by itself.
                if(hasReadStoragePermission==PackageManager.PERMISSION_DENIED&&
                        hasCameraPermission==PackageManager.PERMISSION_DENIED&&
                        hasWriteStoragePermission==PackageManager.PERMISSION_DENIED){
                    ActivityCompat.requestPermissions(getActivity(),new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            101);
                }else{
                    searchExcelFile();
                }

            }
        });

        downloadExcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                int hasReadStoragePermission= ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                int hasCameraPermission= ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA);
                int hasWriteStoragePermission= ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Same rule as the import action: only when all three permissions are denied is
                // the template download replaced by a permission request.
                if(hasReadStoragePermission==PackageManager.PERMISSION_DENIED&&
                        hasCameraPermission==PackageManager.PERMISSION_DENIED&&
                        hasWriteStoragePermission==PackageManager.PERMISSION_DENIED){
                    ActivityCompat.requestPermissions(getActivity(),new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            101);
                }else{
                    downloadFormat();
                }

            }
        });

        hapus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Asks for confirmation before hapusSemua; Batal only closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Konfirmasi")
                        .setIcon(R.drawable.ic_delete)
                        .setMessage("Apakah Anda yakin ingin menghapus semua data ini ?")
                        .setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("Oke", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                hapusSemua();

                            }
                        })

                        .show();

            }
        });

        // dismiss the popup window when touched
        popupWindow.setOutsideTouchable(true);
        // Focusable together with a non-null background lets outside touches and the back key
        // dismiss the popup; older platform versions need the background drawable for
        // outside-touch dismissal.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Coordinates are screen pixels from the add button. The top is lifted by 300 so the popup
        // opens above the button; a button with top 1500 and left 40 puts the popup's top-left
        // corner at 40, 1200.
        popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, locateView(button).left, locateView(button).top-300);

    }


    /**
     * Returns the view's bounds in screen coordinates, or null when the view is null or its
     * location cannot be read.
     */
    public static Rect locateView(View v) {
        int[] loc_int = new int[2];
        if (v == null)
            return null;
        try {
            // getLocationOnScreen fills the array with x then y; a 120 by 120 view at 40, 1500
            // gives the rectangle left 40, top 1500, right 160, bottom 1620.
            v.getLocationOnScreen(loc_int);
        } catch (NullPointerException npe) {
            return null;
        }
        Rect location = new Rect();
        location.left = loc_int[0];
        location.top = loc_int[1];
        location.right = location.left + v.getWidth();
        location.bottom = location.top + v.getHeight();
        return location;
    }

    /**
     * Binds waModelList to card rows with send and delete buttons, and hands out one shared
     * AdminFilter that replaces waModelList with search results.
     */
    private class AdminAdapter extends RecyclerView.Adapter<AdminAdapter.MyViewHolder> implements Filterable {
        /**
         * The list the RecyclerView currently shows: waList when no search is active, or the
         * filter's latest result list.
         */
        private List<WaModel> waModelList;
        ArrayList<WaModel> filterlist;
        AdminFilter filter;

        /**
         * Both lists start as the same instance as the fragment's waList. getAllData's
         * clear/add/notify therefore reaches the adapter without handing it a new list, until a
         * filter result replaces waModelList.
         */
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
            // The position indexes the currently shown list, so during a search the row and its id
            // come from the filtered results.
            final WaModel waModel = waModelList.get(position);
            holder.nama.setText(waModel.getName());
            holder.pesan.setText(waModel.getText());
            holder.notelp.setText(waModel.getNumber());
            holder.whatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String no=waModel.getNumber();
                    try{
                        // A leading 0 is replaced by +62 and any other number just gets +62 in
                        // front; 08123 and 8123 both become +628123.
                        String tujuan=(no.startsWith("0"))? "+62"+no.substring(1,no.length()) : "+62"+no;
                        // The send link carries the number and the row's text and opens in
                        // whichever app claims it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://api.whatsapp.com/send?phone=%s&text=%s", tujuan, waModel.getText()))));
                        // The server is told about the send as soon as the link opens; the app
                        // does not learn whether the user really sent the message.
                        konfirmasi(waModel.getId());
                    }catch(Exception e) {
                        Toast.makeText(getActivity(), "Untuk saat ini tidak dapat mengirim pesan ke Whatsapp", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                }
            });

            // Row colours alternate by adapter position: 0, 2, 4 use R.color.genap and 1, 3, 5 use
            // R.color.ganjil, so during a search the pattern follows the filtered order.
            if( position%2 == 0 ) {
                holder.card_view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.genap));
            } else {
                holder.card_view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ganjil));
            }



            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Konfirmasi")
                            .setIcon(R.drawable.ic_delete)
                            .setMessage("Apakah Anda yakin ingin menghapus data ini ?")
                            .setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton("Oke", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // The id comes from the row bound to this holder, captured
                                    // when the listener was set.
                                    hapusPesan(waModel.getId());

                                }
                            })

                            .show();
                }
            });

        }

        @Override
        public int getItemCount() {
            // Counts the shown list, so during a search the RecyclerView sees only the matching
            // rows.
            return waModelList.size();
        }

        /**
         * Holds the views of one wa_layout row, looked up once when the holder is created.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView nama, pesan, notelp;
            private ImageView delete;
            private LinearLayout linear;
            private Button whatsapp;
            private CardView card_view;

            public MyViewHolder(View view) {
                super(view);
                nama = view.findViewById(R.id.nama);
                pesan = view.findViewById(R.id.pesan);
                notelp = view.findViewById(R.id.notelp);
                delete = view.findViewById(R.id.delete);
                linear = view.findViewById(R.id.linear);
                whatsapp = view.findViewById(R.id.whatsapp);
                card_view = view.findViewById(R.id.card_view);
            }
        }

        @Override
        public Filter getFilter() {
            // The filter is created once and keeps the filterlist reference. It always filters the
            // live waList, including rows loaded after it was created.
            if(filter==null){
                filter=new AdminFilter(filterlist,this);
            }
            return filter;
        }
    }

    /**
     * Matches the search text against the name and number of every row in the source list and
     * hands the result to AdminAdapter.
     */
    private class AdminFilter extends Filter {
        private AdminAdapter adapter;
        private ArrayList<WaModel> filterList;

        public AdminFilter(ArrayList<WaModel> filterList, AdminAdapter adapter) {
            this.filterList = filterList;
            this.adapter = adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            // A null or empty query returns the source list itself, not a copy, so the adapter
            // goes back to sharing waList.
            if (constraint != null && constraint.length() > 0) {
                //CHECK TO UPPER CASE
                constraint = constraint.toString().toUpperCase();
                ArrayList<WaModel> filteredList = new ArrayList<>();
                for (int i = 0; i < filterList.size(); i++) {
                    // A row matches when the query appears anywhere in its name or in its number;
                    // the non-short-circuit bar evaluates both tests for every row.
                    if (filterList.get(i).getName().toUpperCase().contains(constraint) | filterList.get(i).getNumber().toUpperCase().contains(constraint) ) {
                        filteredList.add(filterList.get(i));
                    }
                }

                // The count decides in publishResults whether the not-found text is shown.
                result.count = filteredList.size();
                result.values = filteredList;
            } else {
                result.count = filterList.size();
                result.values = filterList;
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // After any non-empty query, waModelList points to a new filtered list and no
            // longer to waList. That is why getAllData filters its reloaded rows again while
            // a search is in force, and why deletes clear the search text before reloading.
            adapter.waModelList = (ArrayList<WaModel>) results.values;
            // Zero results show the not-found text. An empty query over an empty waList also ends
            // here and replaces the nodata text that getAllData set.
            if(results.count>0){
                nodata.setVisibility(View.GONE);
            }else{
                nodata.setText("Data tidak ditemukan");
                nodata.setVisibility(View.VISIBLE);
            }
            //REFRESH
            adapter.notifyDataSetChanged();
        }
    }
}
