/*
 * Plain holder with one getter and one setter per field and no checks. The setters store whatever
 * they are given, null included.
 */
package com.bravario.android.data.model;

import java.util.ArrayList;

/**
 * Profile answers taken from the Facebook account at registration (marital status, religion,
 * about me, zodiac sign from the birthday, education and languages), for
 * MetadataViewFactory.fillProfileData.
 */
public class FacebookMetaData {

    protected String marital_status;
    protected String religion;
    protected String about_me;
    protected String zodiac;
    /**
     * Starts as an empty list, so getEducation returns a non-null list until setEducation stores
     * something else.
     */
    protected ArrayList<String> education = new ArrayList<String>();
    /**
     * Unlike education, this starts as null and stays null until setLanguages is called.
     */
    protected ArrayList<String> languages;

    public FacebookMetaData() {
    }

    public String getMarital_status() { return marital_status; }
    public void setMarital_status(String marital_status) { this.marital_status = marital_status; }

    public String getReligion() { return religion; }
    public void setReligion(String religion) { this.religion = religion; }

    public String getAbout_me() { return about_me; }
    public void setAbout_me(String about_me) { this.about_me = about_me; }

    public String getZodiac() { return zodiac; }
    public void setZodiac(String zodiac) { this.zodiac = zodiac; }

    /**
     * Returns the stored list itself, not a copy, so a caller that adds to it changes this object.
     */
    public ArrayList<String> getEducation() { return education; }
    public void setEducation(ArrayList<String> education) { this.education = education; }

    public ArrayList<String> getLanguages() { return languages; }
    public void setLanguages(ArrayList<String> languages) { this.languages = languages; }
}
