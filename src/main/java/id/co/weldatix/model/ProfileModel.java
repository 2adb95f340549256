/*
 * Holds ten string fields parsed from a JSON object. Every value, including the timestamps and the
 * token, is kept as raw text with no parsing or formatting. Absent keys become empty strings,
 * while the empty constructor leaves all fields null until the setters fill them.
 */
package id.co.weldatix.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileModel {
    private String id;
    private String name;
    private String email;
    private String image;
    private String bio;
    private String notelp;
    private String id_data;
    private String created_at;

    /**
     * These two fields are set in the constructor between email and image. A failure at either one
     * leaves image, bio, notelp, id_data and created_at null.
     */
    private String email_verified_at;
    private String remember_token;

    public ProfileModel() {}

    /**
     * Keys are read in the order written, not in field order. If getString throws, the error is
     * logged and every field set after that point stays null; for example, a failure on bio leaves
     * notelp, id_data and created_at null.
     */
    public ProfileModel(JSONObject object) {
        try {
            this.setId(object.has("id")?object.getString("id"):"");
            this.setName(object.has("name")?object.getString("name"):"");
            this.setEmail(object.has("email")?object.getString("email"):"");

            this.setEmail_verified_at(object.has("email_verified_at")?object.getString("email_verified_at"):"");
            this.setRemember_token(object.has("remember_token")?object.getString("remember_token"):"");
            this.setImage(object.has("image")?object.getString("image"):"");
            this.setBio(object.has("bio") ? object.getString("bio" ) : "" ) ;
            this.setNotelp(object.has("notelp" ) ? object.getString("notelp" ) : "" ) ;
            this.setId_data(object.has("id_data" ) ? object.getString("id_data" ) : "" ) ;
            // created_at is the last key read, so it is null after any earlier parse failure.
            this.setCreated_at(object.has("created_at" ) ? object.getString("created_at" ) : "" ) ;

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

    public String getEmail(){
        return email;
    }
    public void setEmail(String email){
        this.email=email;
    }
    public String getEmail_verified_at(){
        return email_verified_at;
    }
    public void setEmail_verified_at(String email_verified_at){
        this.email_verified_at=email_verified_at;
    }
    public String getRemember_token(){
        return remember_token;
    }
    public void setRemember_token(String remember_token){
        this.remember_token=remember_token;
    }
    public String getImage(){
        return image;
    }
    public void setImage(String image){
        this.image=image;
    }
    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }
    public String getNotelp() {
        return notelp;
    }

    public void setNotelp(String notelp) {
        this.notelp = notelp;
    }
    public String getId_data() {
        return id_data;
    }

    public void setId_data(String id_data) {
        this.id_data = id_data;
    }
    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }
}
