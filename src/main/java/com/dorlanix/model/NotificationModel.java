/*
 * Holds a notification tied to a location: id, title, text, center latitude and longitude, radius,
 * fire count and timestamp. It moves between Android components as a Parcelable and is stored as
 * JSON through Gson via create and serialize. Identity is the id alone: equals, hashCode and
 * toString all use it, so collections treat two models with the same id as equal even when their
 * other fields differ.
 */
package com.dorlanix.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;

public class NotificationModel implements Parcelable {

    /**
     * Required by Parcelable; each instance is rebuilt through the Parcel constructor below.
     */
    public static final Parcelable.Creator<NotificationModel> CREATOR = new Creator<NotificationModel>() {
        @Override
        public NotificationModel createFromParcel(Parcel in) {
            return new NotificationModel(in);
        }

        @Override
        public NotificationModel[] newArray(int size) {
            return new NotificationModel[size];
        }
    };
    /**
     * Gson uses the no-argument constructor, so JSON without "firedCount" yields 0. JSON keys are
     * the field names, and static fields such as TAG are skipped, so renaming a field breaks
     * previously stored strings.
     */
    private int firedCount = 0;
    public static final String TAG = "NotificationModel";

    private int id;
    private String title;
    private String content;
    private double geoLat;
    private double geoLong;
    private float geoRadius;
    private long timeStamp;

    public NotificationModel(int id, String title, String content, double geoLat, double geoLong, float geoRadius,
                             int firedCount, long timeStamp) {

        this.id = id;
        this.title = title;
        this.content = content;
        this.geoLat = geoLat;
        this.geoLong = geoLong;
        this.geoRadius = geoRadius;
        this.firedCount = firedCount;
        this.timeStamp = timeStamp;
    }

    public NotificationModel() {
    }

    /**
     * The read order must match writeToParcel exactly (int, String, String, double, double, float,
     * int, long); any mismatch shifts every later value.
     */
    protected NotificationModel(Parcel in) {
        id = in.readInt();
        title = in.readString();
        content = in.readString();
        geoLat = in.readDouble();
        geoLong = in.readDouble();
        geoRadius = in.readFloat();
        firedCount = in.readInt();
        timeStamp = in.readLong();
    }

    /**
     * Gson returns null for a null string and throws JsonSyntaxException on malformed JSON.
     */
    public static NotificationModel create(String notificationString) {

        Gson gson = new Gson();
        NotificationModel model = gson.fromJson(notificationString, NotificationModel.class);
        return model;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeDouble(geoLat);
        dest.writeDouble(geoLong);
        dest.writeFloat(geoRadius);
        dest.writeInt(firedCount);
        dest.writeLong(timeStamp);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public double getGeoLat() {
        return geoLat;
    }

    public void setGeoLat(double geoLat) {
        this.geoLat = geoLat;
    }

    public double getGeoLong() {
        return geoLong;
    }

    public void setGeoLong(double geoLong) {
        this.geoLong = geoLong;
    }

    public float getGeoRadius() {
        return geoRadius;
    }

    public void setGeoRadius(float geoRadius) {
        this.geoRadius = geoRadius;
    }

    public int getFiredCount() {
        return firedCount;
    }

    public void setFiredCount(int firedCount) {
        this.firedCount = firedCount;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Logs the full JSON at error level on every call.
     */
    public String serialize() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        Log.e(TAG, json);
        return json;
    }

    public void increaseCount() {
        this.firedCount += 1;
    }

    @Override
    public int hashCode() {
        // Returns the id, which keeps hashCode consistent with the id-only equals.
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NotificationModel) {
            NotificationModel model = (NotificationModel) obj;
            if (model.getId() == id)
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Gives only the id; for example, id 7 prints as "7".
        return id + "";
    }

    public void printValues() {


        Log.d("Values >>", id + ">>" + title + ">>"
                + content + ">>" + geoLat + ">>" + geoLong + ">>" + geoRadius + ">>" + firedCount + ">>" + timeStamp);
    }
}
