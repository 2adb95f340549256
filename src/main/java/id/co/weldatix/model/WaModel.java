/*
 * Holds four string fields read from a JSON object, each defaulting to an empty string when its
 * key is missing. The empty constructor leaves them null.
 */
package id.co.weldatix.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WaModel {
    private String id;
    private String name;
    private String number;
    private String text;

    public WaModel() {}

    /**
     * Any JSONException is caught and logged, so the constructor never throws it. Fields after the
     * failing key remain null; for example, a failure on number leaves text null.
     */
    public WaModel(JSONObject object) {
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
