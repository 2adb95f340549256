/*
 * Holds one record built from a JSON object, with every value kept as a string and no number
 * parsing. Unlike the other fields, the two count keys are read only when present and not JSON
 * null, so an explicit null also becomes an empty string.
 */
package id.co.weldatix.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PembayaranModel {
    private String id;
    private String bulan;
    private String hari;
    private String harga;
    private String nomer;
    private String databaseNomor;

    public PembayaranModel() {}

    /**
     * Logs and stops at the first key that fails, leaving the later fields null.
     */
    public PembayaranModel(JSONObject object) {
        try {
            this.setId(object.has("id")?object.getString("id"):"");
            this.setBulan(object.has("bulan")?object.getString("bulan"):"");
            this.setHari(object.has("hari")?object.getString("hari"):"");
            this.setHarga(object.has("harga")?object.getString("harga"):"");
            // The JSON key jumlah_nomor feeds the nomer field. The isNull check stops a JSON null
            // from turning into text, so {"jumlah_nomor": null} gives "".
            this.setNomer(object.has("jumlah_nomor")&&!object.isNull("jumlah_nomor")?object.getString("jumlah_nomor"):"");
            this.setDatabaseNomor(object.has("database_nomor")&&!object.isNull("database_nomor")?object.getString("database_nomor"):"");


        }catch (JSONException e){Log.e("JSONHARGA", e.toString());}
    }

    public String getId(){
        return id;
    }
    public void setId(String id){
        this.id=id;
    }

    public String getBulan(){
        return bulan;
    }
    public void setBulan(String bulan){
        this.bulan=bulan;
    }

    public String getHari(){
        return hari;
    }
    public void setHari(String hari){
        this.hari=hari;
    }

    public String getHarga(){
        return harga;
    }
    public void setHarga(String harga){
        this.harga=harga;
    }

    public String getNomer(){
        return nomer;
    }
    public void setNomer(String nomer){
        this.nomer=nomer;
    }

    public String getDatabaseNomor(){
        return databaseNomor;
    }
    public void setDatabaseNomor(String databaseNomor){
        this.databaseNomor=databaseNomor;
    }

}
