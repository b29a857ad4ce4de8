/*
 * Holds a user profile and moves it between JSON, Android parcels and an Author. Parcel writing,
 * toString and toJson all go through one JsonMapper JSON string of the object, and parcel reading
 * parses that string back with fromJson. Extras live in a Bundle that is created on first write,
 * and every extras read returns null or false while it is absent. Dates are stored as formatted
 * strings and parsed with QSummary.DATE_FORMAT when a timestamp is asked for.
 */
package com.android.quasatro.core.entities;

import json.JsonMapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.JSONable;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.ToolKits;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.StringUtils;

public class User implements Parcelable, JSONable {

    /**
     * Reads the single string written by writeToParcel and rebuilds the user with fromJson, so a
     * parcel round trip is a JSON round trip.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return fromJson(source.readString());
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
    public static final String TAG = "User";
    String bibliography;
    String name;
    String firstName;
    String pseudo;
    String email;
    String gender;
    public String metaData;
    String webSite;

    protected String createdAt, updatedAt;
    private String pictureUri;
    String identifier;
    boolean exposed = true;
    String id;
    Bundle extras;
    String password;

    /**
     * Both timestamps start with the same formatted current time.
     */
    public User(){
        this.createdAt = this.updatedAt = ToolKits.dateNowFormatted();
    }


    /**
     * The cast is unchecked, so a stored value of another type fails with ClassCastException only
     * where the caller assigns the result.
     */
    public <T> T getExtra(String key)
    {
        if(extras == null)
            return null;
        Object result = getExtras().get(key);
        if(result == null)
            return null;
        return (T) result;
    }

    /**
     * A value whose class is assignable to clazz is returned as it is; otherwise it is written to
     * JSON and parsed back as clazz.
     */
    public <T> T getExtra(String key, Class<T> clazz)
    {
        if(extras == null)
            return null;
        Object result = getExtras().get(key);
        if(result == null)
            return null;
        if(clazz.isAssignableFrom(result.getClass()))
            return (T) result;
        // convert through a json round trip when the stored type differs
        JsonMapper mapper = new JsonMapper();
        return mapper.fromJson(mapper.toJson(result), clazz);
    }

    /**
     * Calls this() first so the timestamps are set.
     */
    public User(String id, String identifier, String password) {
        this();
        this.id = id;
        this.identifier = identifier;
        this.password = password;
    }

    public final static User fromJson(String json)
    {
        return new JsonMapper().fromJson(json, User.class);
    }

    /**
     * Pseudo, identifier, password and metaData are not carried over to the author.
     */
    public Author asAuthor() {
        Author a = new Author();
        a.name = getName();
        a.email = getEmail();
        a.firstName = getFirstName();
        a.id = getId();
        a.photoUri = getPictureUri();
        a.bibliography = getBibliography();
        a.gender = getGender();
        a.setCreatedAt(getCreatedAt());
        a.setUpdatedAt(getUpdatedAt());
        a.exposed = isExposed();
        a.webSite= getWebSite();
        a.putExtras(extras);
        return a;

    }

    @Override
    public int describeContents() {
        return 0;
    }


    public String getBibliography() {
        return bibliography;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Any parse failure, including a null createdAt, gives -1.
     */
    public long getCreatedAtTimeStamp()
    {
        try {
            return QSummary.DATE_FORMAT.parse(createdAt).getTime();
        }catch (Exception e){}
        return -1;
    }


    /**
     * Name then first name, separated by a space: "Doe" and "Jane" give "Doe Jane", and an empty
     * name with first name "Jane" gives " Jane" with the leading space.
     */
    public String getDisplayName(){
        String dsp = "";
        if(!StringUtils.isEmpty(getName()))
            dsp += getName();
        if(!StringUtils.isEmpty(getFirstName()))
            dsp += " "+getFirstName();
        return dsp;
    }

    public String getEmail() {
        return email;
    }

    public Bundle getExtras() {
        return extras;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGender() {
        return gender;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getPictureUri() {
        return pictureUri;
    }

    public String getPseudo() {
        return pseudo;
    }

    /**
     * Returns the stored value's toString, or null when the key is absent.
     */
    public String getStringExtra(String key) {
        if(extras == null)
            return null;
        Object extra = getExtras().get(key);
        return extra != null ? extra.toString() : null;
    }

    @Override
    public String toString() {
        JsonMapper mapper = new JsonMapper();
        return mapper.toJson(this);
    }

    public String getUpdatedAt() {
        return updatedAt;
    }
    public long getUpdatedAtTimeStamp()
    {
        try {
            return QSummary.DATE_FORMAT.parse(updatedAt).getTime();
        }catch (Exception e){}
        return -1;
    }

    public String getWebSite() {
        return webSite;
    }

    public boolean hasExtra(String key) {
        return extras != null && getExtras().containsKey(key);
    }

    public boolean hasExtras() {
        return extras != null && !getExtras().isEmpty();
    }

    public boolean isExposed() {
        return exposed;
    }

    /**
     * Only updatedAt is refreshed; createdAt keeps its value.
     */
    public void notifyUpdated() {
        updatedAt = ToolKits.dateNowFormatted();
    }



    public void putExtra(String key, Object value) {
        if(extras == null)
            extras = new Bundle();
        getExtras().put(key, value);
    }
    /**
     * A null bundle is ignored; otherwise its entries are added to the existing extras or to a new
     * bundle.
     */
    public  void putExtras(Bundle bundle){
        if(bundle == null)
            return;
        if(extras == null)
            extras = new Bundle();
        this.extras.putAll(bundle);
    }

    public void setBibliography(String bibliography) {
        this.bibliography = bibliography;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExposed(boolean exposed) {
        this.exposed = exposed;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public User setId(String id) {
        this.id = id;
        return this;
    }

    public User setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public void setName(String name) {
        this.name = name;
    }

    public User setPassword(String password) {
        this.password = password;
        return this;
    }

    public void setPictureUri(String pictureUri) {
        this.pictureUri = pictureUri;
    }
    public User setPseudo(String pseudo) {
        this.pseudo = pseudo;
        return this;
    }
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * The flags are ignored; the whole user is written as one JSON string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    /**
     * Parses the toString output, so a JSONException from parsing reaches the caller.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject(toString());
    }
}
