/*
 * Carries one record parsed from a JSON object. The is_read and pay values stay raw strings, so a
 * JSON true or 1 arrives as the text "true" or "1". The empty constructor leaves every field null
 * until the setters fill them.
 */
package id.co.weldatix.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifikasiModel {
    private String id;
    private String name;
    private String email;
    private String is_read;
    private String pay;


    public NotifikasiModel() {}

    /**
     * A missing key gives an empty string. A parse failure is only logged, so the object is still
     * built, with the fields after the failing one left null.
     */
    public NotifikasiModel(JSONObject object) {
        try {
            this.setId(object.has("id")?object.getString("id"):"");
            this.setName(object.has("name")?object.getString("name"):"");
            this.setEmail(object.has("email")?object.getString("email"):"");
            this.setIs_read(object.has("is_read")?object.getString("is_read"):"");

            this.setPay(object.has("pay")?object.getString("pay"):"");

        }catch (JSONException e){Log.e("JSONNOTIF", e.toString());}
    }

    public String getId(){
        return id;
    }
    public void setId(String id){
        this.id=id;
    }

    public String getName(){
        return name;
    }
    public void setName(String name){
        this.name=name;
    }

    public String getEmail(){
        return email;
    }
    public void setEmail(String email){
        this.email=email;
    }

    /**
     * Returns is_read as stored. An empty value means the key was absent from the JSON.
     */
    public String getIs_read(){
        return is_read;
    }
    public void setIs_read(String is_read){
        this.is_read=is_read;
    }
    public String getPay(){
        return pay;
    }
    public void setPay(String pay){
        this.pay=pay;
    }
}
