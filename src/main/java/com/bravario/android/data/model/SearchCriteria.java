package com.bravario.android.data.model;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

// What search results are wanted, or should be fetched
public class SearchCriteria {
    protected int gender;
    protected int interestedIn;
    /**
     * These defaults hold after the no-argument constructor. Only distance is range-limited; ages
     * are stored as given.
     */
    protected int ageFrom = 18;
    protected int ageTo = 75;

    // true to require users with photo
    @SerializedName("hasPhoto")
    protected boolean requirePhoto = true;
    protected int distance = MAX_DISTANCE;

    // Let initializers set values
    public SearchCriteria() {}

    /**
     * Return an instance using given values.
     * Distance is limited like in setDistance().
     * @param gender
     * @param interestedIn
     * @param ageFrom
     * @param ageTo
     * @param distance
     */
    public SearchCriteria(int gender, int interestedIn, int ageFrom, int ageTo, boolean requirePhoto, int distance) {
        this.gender = gender;
        this.interestedIn = interestedIn;
        this.ageFrom = ageFrom;
        this.ageTo = ageTo;
        this.requirePhoto = requirePhoto;
        // Goes through setDistance, so the constructor clamps distance the same way as the setter.
        this.setDistance(distance);
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getInterestedIn() {
        return interestedIn;
    }

    public void setInterestedIn(int interestedIn) {
        this.interestedIn = interestedIn;
    }

    public int getAgeFrom() {
        return ageFrom;
    }

    public void setAgeFrom(int ageFrom) {
        this.ageFrom = ageFrom;
    }

    public int getAgeTo() {
        return ageTo;
    }

    public void setAgeTo(int ageTo) {
        this.ageTo = ageTo;
    }

    public boolean getRequirePhoto() {
        return requirePhoto;
    }

    public void setRequirePhoto(boolean requirePhoto) {
        this.requirePhoto = requirePhoto;
    }

    public int getDistance() {
        return distance;
    }

    public static final int MIN_DISTANCE = 1000;
    public static final int MAX_DISTANCE = 200_000;

    /**
     * Set distance, limited to the range MIN_DISTANCE to MAX_DISTANCE.
     */
    public void setDistance(int distance) {
        // Example: 500 becomes 1000, 250,000 becomes 200,000, and 50,000 is kept.
        if (distance < MIN_DISTANCE) {
            distance = MIN_DISTANCE;
        }
        this.distance = (distance > MAX_DISTANCE) ? MAX_DISTANCE : distance;
    }

    public boolean hasSameData(SearchCriteria otherSearch) {
        // otherSearch must be non-null. All six fields must match exactly.
        return this.gender == otherSearch.gender
                && this.interestedIn == otherSearch.interestedIn
                && this.ageFrom == otherSearch.ageFrom
                && this.ageTo == otherSearch.ageTo
                && this.requirePhoto == otherSearch.requirePhoto
                && this.distance == otherSearch.distance;
    }

    /**
     * Get this search criteria as JSON in a "json" column.
     *
     * @return database entry JSON field content as ContentValues
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // Gson skips static fields, so MIN_DISTANCE and MAX_DISTANCE are not written. requirePhoto
        // is written under "hasPhoto".
        cv.put("json", new Gson().toJson(this));
        return cv;
    }

}
