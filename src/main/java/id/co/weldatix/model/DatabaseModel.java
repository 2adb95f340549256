/*
 * Holds four text fields, read from a JSON object or set one at a time through the setters after
 * the empty constructor. Each value is kept as a String, and a key missing from the JSON becomes
 * an empty string rather than null.
 */
package id.co.weldatix.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseModel {
    private String id;
    private String name;
    private String number;
    private String text;

    public DatabaseModel() {}

    /**
     * Fields are filled in the order written. If a getString call throws, the error is logged and
     * every field after it stays null.
     */
    public DatabaseModel(JSONObject object) {
        try {
            this.setId(object.has("id")?object.getString("id"):"");
            this.setName(object.has("name")?object.getString("name"):"");
            this.setNumber(object.has("number")?object.getString("number"):"");
            this.setText(object.has("text")?object.getString("text"):"");

        }catch (JSONException e){Log.e("JSONLAPORAN", e.toString());}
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

    public String getNumber(){
        return number;
    }
    public void setNumber(String number){
        this.number=number;
    }

    public String getText(){
        return text;
    }
    public void setText(String text){
        this.text=text;
    }

}
