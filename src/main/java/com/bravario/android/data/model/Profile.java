/*
 * Holds one user's profile in the JSON shape that Gson reads and writes, as the `@SerializedName`
 * fields show, along with the conversions the UI needs. Gender codes map to and from localized
 * strings. The GPS pair uses null instead of (0,0) to mean no fix. A birth date is split into
 * year, month (1-12) and day, and age is worked out from it. The last-online stamp becomes
 * relative or absolute display text. `setPhoto` sends the primary photo URL through
 * `modifyPrimaryPhotoQuality`, which rewrites it and derives the avatar and mini URLs;
 * `setFullPhoto` and the avatar and mini setters store URLs unchanged. `hasSameUserData` compares
 * the user-editable fields, not location, to tell whether anything besides location differs from
 * another instance.
 */
package com.bravario.android.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.FuzzyTimeFormatter;
import com.bravario.android.util.GpsUtil;
import com.bravario.android.util.PhotoUrls;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Profile {
    /**
     * Gender codes shared by `gender` and `interestedIn`. A new profile holds 0, and `getGenderId`
     * also returns 0 for text it cannot match. `getGenderString` turns any code other than these
     * two into an empty string.
     */
    public static final int MALE = 1;
    public static final int FEMALE = 2;

    public static final String KEY_CITY = "city";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_LOOKING_FOR = "looking_for";
    public static final String KEY_PAGE_TYPE = "page_type";
    public static final String KEY_STATE = "state";

    public static final int REQUEST_CODE_GENDER = 1;
    public static final int REQUEST_CODE_LOOKING_FOR = 2;
    public static final int REQUEST_CODE_COUNTRY = 3;
    public static final int REQUEST_CODE_STATE = 4;
    public static final int REQUEST_CODE_CITY = 5;

    /**
     * Measured in seconds: 2,592,000 s. `getLastOnlineForDisplay` returns blank for stamps older
     * than this, and "Online now" for stamps newer than `SHOW_ONLINE_RANGE` (900 s).
     */
    public static final int MAXIMUM_LAST_ONLINE_DISTANCE = 60 * 60 * 24 * 30; // last 30 days
    public static final int SHOW_ONLINE_RANGE = 15 * 60; // 15 minutes
    /**
     * Parses `lastOnline` after a zone offset is appended to it. `hh` is the 12-hour clock, `a`
     * the AM/PM marker and `Z` a numeric offset such as -0500. The fixed locale keeps the AM/PM
     * text the parser expects from following the device language. A single static instance is
     * shared by all profiles.
     */
    public static final DateFormat lastOnlineDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a Z", Locale.CANADA);

    public static final int MINIMUM_AGE = 17;

    private static final String TAG = "SAM" + Profile.class.getSimpleName();

    /**
     * Written and read under the JSON name "mobile", with a default of 2.
     */
    @SerializedName("mobile")
    protected int mobileID = 2;
    protected String username;
    protected String password;

    protected boolean isStub = false;
    protected String fbid;
    protected String fbtoken;
    protected String email;
    /**
     * Holds `MALE`, `FEMALE` or 0 when unset or unmatched.
     */
    protected int gender;
    protected int interestedIn;
    @SerializedName("reg_country")
    protected String regCountry;
    @SerializedName("reg_region")
    protected String regRegion;
    @SerializedName("reg_city")
    protected String regCity;


    /**
     * `setBirthDate(Date)` derives this from the birth date. `setAge` can also set it directly, so
     * it is not guaranteed to agree with the three birth fields below.
     */
    protected int age = 0;
    protected int birthYear;
    /**
     * Stored as 1-12, unlike `Calendar.MONTH`'s 0-11. `getBirthMonthForDate` and
     * `setBirthMonthFromDate` convert between the two.
     */
    protected int birthMonth;
    protected int birthDay;

    protected String country;
    protected String region;
    protected String city;


    /* Gps field should be "null" if not available*/
    @SerializedName("gps")
    protected Double[] location;

    /**
     * Primary photo URL. After `setPhoto` it holds the URL as rewritten by
     * `modifyPrimaryPhotoQuality`, not the one passed in.
     */
    protected URL photo;

	@Expose(serialize = false, deserialize = false)
	protected URL photoAvatar;

    @Expose(serialize = false, deserialize = false)
    protected URL photoMini;

    /**
     * Starts as an empty list. `setPhotos` refills this same list in place, while
     * `setPhotosWithURLs` can swap in the caller's list.
     */
    protected List<URL> photos = new ArrayList<URL>();


    /**
     * Raw server text, without a zone. It is reparsed on every call to `getLastOnlineForDisplay`,
     * which appends the offset before parsing.
     */
    protected String lastOnline;




    protected String confirmPassword;


    protected int isFacebook;

    protected int isLikesYou = 0;
    protected int isDislikesYou = 0;
    protected int isYouLikes = 0;
    protected int isYouDislikes = 0;
    protected int isMutualLikes = 0;


    protected String profileData;


    public int getFacebook() {
        return isFacebook;
    }

    public void setFacebook(int isFacebook) {
        this.isFacebook = isFacebook;
    }

    public int getIsLikesYou() {
        return isLikesYou;
    }

    public int getIsDislikesYou() {
        return isDislikesYou;
    }

    public int getIsYouLikes() {
        return isYouLikes;
    }

    public int getIsYouDislikes() {
        return isYouDislikes;
    }

    public int getIsMutualLikes() {
        return isMutualLikes;
    }

    public void setIsLikesYou(int isLikesYou) {
        this.isLikesYou = isLikesYou;
    }

    public void setIsDislikesYou(int isDislikesYou) {
        this.isDislikesYou = isDislikesYou;
    }

    public void setIsYouLikes(int isYouLikes) {
        this.isYouLikes = isYouLikes;
    }

    public void setIsYouDislikes(int isYouDislikes) {
        this.isYouDislikes = isYouDislikes;
    }

    public void setIsMutualLikes(int isMutualLikes) {
        this.isMutualLikes = isMutualLikes;
    }


    public String getFbtoken() {
        return fbtoken;
    }

    public void setFbtoken(String fbtoken) {
        this.fbtoken = fbtoken;
    }

    public String getFbid() {
        return fbid;
    }

    public void setFbid(String fbid) {
        this.fbid = fbid;
    }


    // *** manual getters/setters below ***
    public String getEmail() {
        return email;
    }

    public void setEmail(String eMail) {
        this.email = eMail;
    }

    public boolean isStub() {
        return isStub;
    }

    public void setIsStub(boolean isStub) {
        this.isStub = isStub;
    }

    public int getGender() {
        return gender;
    }

    /**
     * Index 0 is male and index 1 female, so index + 1 equals the `MALE`/`FEMALE` code.
     * `getGenderId` accepts both this list's text and the plural list's.
     */
    public static String[] getGenderList(Context context) {
        return new String[] {
                context.getString(R.string.sam_gender_male),
                context.getString(R.string.sam_gender_female)
        };
    }

    public static String[] getGenderListPlural(Context context) {
        return new String[]{
                context.getString(R.string.sam_gender_male_plural),
                context.getString(R.string.sam_gender_female_plural)
        };
    }

    public String getGenderText(Context context) {
        return getGenderString(context, gender, false);
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * `getGenderId` logs unmatched text and returns 0 instead of throwing, so an unknown string
     * leaves `gender` set to 0 here.
     */
    public void setGenderByString(Context context, String newGenderValue) {
        try {
            this.setGender(getGenderId(context, newGenderValue));
        } catch(IllegalArgumentException e) {
            AppLog.logError(TAG, "Can't set new gender!", e);
        }
    }

    /**
     * `forMultipleCount` picks the plural string. Any other code, including the unset 0, logs a
     * warning and yields "".
     */
    public static String getGenderString(Context context, int gender, boolean forMultipleCount) {
        switch (gender) {
            case Profile.MALE:
                return (forMultipleCount)
                        ? context.getString(R.string.sam_gender_male_plural)
                        : context.getString(R.string.sam_gender_male);
            case Profile.FEMALE:
                return (forMultipleCount)
                        ? context.getString(R.string.sam_gender_female_plural)
                        : context.getString(R.string.sam_gender_female);
            default:
                AppLog.logWarning(TAG, "Invalid or unknown gender ID " + gender, null);
                return "";
        }
    }

	/**
	 * Exact, case-sensitive comparison against the singular and plural localized strings, so text
	 * from either list maps back. For example, the plural female string gives 2. A null
	 * `stringValue` throws `NullPointerException` at the first `equals` call.
	 */
	public static int getGenderId(Context context, String stringValue) {
		if (stringValue.equals(context.getString(R.string.sam_gender_male))
				|| stringValue.equals(context.getString(R.string.sam_gender_male_plural))) {
			return Profile.MALE;
		} else if (stringValue.equals(context.getString(R.string.sam_gender_female))
				|| stringValue.equals(context.getString(R.string.sam_gender_female_plural))) {
			return Profile.FEMALE;
		} else {
            AppLog.logWarning(TAG, "Invalid or unknown gender: " + stringValue, null);
			return 0;
		}
	}

    /**
     * Get Location as double[] for easier handling,
     * or return null if location is missing or incomplete
     *
     * @return double[lat, lon]
     */
    public double[] getLocation() {
        // Copies into a new primitive array. A null array, fewer than two elements or either
        // element null all count as missing.
        if (this.location == null || this.location.length < 2 || this.location[0] == null || this.location[1] == null) {
            return null;
		} else {
            return new double[]{this.location[0], this.location[1]};
		}
    }

    /**
     * @param includeAgeAsPrefix prefix age in years as "age, "
     * @param singleLocationField show only most-specific single field as city, region, or country; e.g. don't include region with city.
     * @return String formatted as the most specific single field, or as "region, city", "country, city", "country, region" or "country"; without location if no matching fields set
     */
    public String getLocationForDisplay(boolean includeAgeAsPrefix, boolean singleLocationField) {
        StringBuilder sb = new StringBuilder();
        // Strings that are only whitespace count as unset, because each one is trimmed before its
        // length is checked.
        boolean hasCity = (city != null && city.trim().length() > 0);
        boolean hasRegion = (region != null && region.trim().length() > 0);
        boolean hasCountry = (country != null && country.trim().length() > 0);
        if (includeAgeAsPrefix) {
            // The prefix is added even when no location field is set, which gives "30, " for age
            // 30.
            sb.append(age).append(", ");
        }
        if (singleLocationField) {
            // Single-field mode picks the most specific field set. With city "Toronto" and region
            // "Ontario", the result is "Toronto", or "30, Toronto" with the age prefix.
            if (hasCity) {
                sb.append(city);
            } else if (hasRegion) {
                sb.append(region);
            } else if (hasCountry) {
                sb.append(country);
            }
        } else if (hasRegion && hasCity) {
            sb.append(region).append(", ").append(city);
        } else if (hasCountry && hasCity) {
            sb.append(country).append(", ").append(city);
        } else if (hasCountry && hasRegion) {
            sb.append(country).append(", ").append(region);
        } else if (hasCountry) {
            sb.append(country);
        }

        return sb.toString();
    }


    /**
     * The array must not be null. Any length other than 2 logs a warning and keeps the previous
     * location. An exact (0,0) is stored as null, because `getLat`/`getLon` already report 0 when
     * no location is set.
     */
    public void setLocation(double[] location) {
        if (location.length == 2) {
            this.location = new Double[]{location[0], location[1]};
            if (this.location[0] == 0.0 && this.location[1] == 0.0) {
                this.location = null;
            }
        } else {
            AppLog.logWarning(TAG, "Invalid GPS coordinates!", null);
        }
    }

    public void setLocation(double latitude, double longitude) {
        // Same (0,0) rule as the array overload, so passing 0.0, 0.0 clears the location.
        if (latitude == 0.0 && longitude == 0.0) {
            this.location = null;
        } else {
            this.location = new Double[]{latitude, longitude};
        }
    }

    public void setLocationFromLastKnownLocation(Context context) {
        Location lastLocation = GpsUtil.getLastLocation(context);
        // When `GpsUtil` has no last location, the current value is kept rather than cleared.
        if (lastLocation != null) {
            this.location = new Double[]{lastLocation.getLatitude(), lastLocation.getLongitude()};
        }
    }

    /**
     * Stores the fix as the array overload does and also returns it. It returns null and leaves
     * `location` unchanged when none is available.
     */
    public Location getLocationFromLastKnownLocation(Context context) {
        Location lastLocation = GpsUtil.getLastLocation(context);
        if (lastLocation != null) {
            this.location = new Double[]{lastLocation.getLatitude(), lastLocation.getLongitude()};
            return lastLocation;
        }
        return null;
    }

    /**
     * Reads `GpsUtil.getFreshStoredLocation` instead of the last location. A null result is
     * returned as is and does not clear the stored location.
     */
    public Location getAnyLastKnownLocationForPreLogin(Context context) {
        Location anyStoredLocation = GpsUtil.getFreshStoredLocation(context);
        if (anyStoredLocation != null) {
            this.location = new Double[]{anyStoredLocation.getLatitude(), anyStoredLocation.getLongitude()};
        }
        return anyStoredLocation;
    }

    public int getInterestedIn() {
        return interestedIn;
    }

    public String getInterestedInText(Context context, boolean forMultipleCount) {
        return getGenderString(context, interestedIn, forMultipleCount);
    }

    public void setInterestedIn(int interestedIn) {
        this.interestedIn = interestedIn;
    }


    /**
     * As in `setGenderByString`, unmatched text sets `interestedIn` to 0.
     */
    public void setInterestedInByString(Context context, String newInterestedInValue) {
        try {
            this.setInterestedIn(getGenderId(context, newInterestedInValue));
        } catch(IllegalArgumentException e) {
            AppLog.logError(TAG, "Can't set new interestedIn!", e);
        }
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        // An empty string is stored as null, so `hasSameUserData` treats a blank password and an
        // unset one as the same. `toString` reports both as not set.
        this.password = (password == null || password.length() != 0) ? password : null;
    }

    public String getConfirmPassword() {
        return confirmPassword;
    }

    public void setConfirmPassword(String confirmPassword) {
        // Same empty-to-null rule as `setPassword`.
        this.confirmPassword = (confirmPassword == null || confirmPassword.length() != 0) ? confirmPassword : null;
    }

    public double getLat() {
        // Returns 0 when no location is set, which matches the setters storing (0,0) as null.
        return (location != null && location[0] != null) ? location[0] : 0;
    }

    public double getLon() {
        return (location != null && location[1] != null) ? location[1] : 0;
    }

    public URL getFullPhoto() {
        return photo;
    }

    /**
     * Unlike `setFullPhoto`, this rewrites the URL and derives the avatar and mini URLs from it.
     * Passing null clears all three.
     */
    public void setPhoto(URL photo) {
        this.photo = photo;
        modifyPrimaryPhotoQuality();
    }

    /**
     * Set primary photo URL as is, without deriving avatar and mini URLs
     *
     * @param profilePhotoUrl absolute
     */
    public void setFullPhoto(URL profilePhotoUrl) {
        this.photo = profilePhotoUrl;
    }

    public URL getPhotoAvatar() {
        return photoAvatar;
    }

    /**
     * @param photoUrlAvatar absolute
     */
    public void setPhotoAvatar(URL photoUrlAvatar) {
        this.photoAvatar = photoUrlAvatar;
    }

    public URL getPhotoMini() {
        return photoMini;
    }

    /**
     * @param photoUrlMini absolute
     */
    public void setPhotoMini(URL photoUrlMini) {
        this.photoMini = photoUrlMini;
    }

    public List<URL> getPhotos() {
        return photos;
    }

    /**
     * Set photos from absolute URL strings; invalid URLs are skipped
     *
     * @param photoUrlStrings absolute
     */
    public void setPhotos(List<String> photoUrlStrings) {
        // The list is cleared before the null check, so a null argument leaves it empty.
        this.photos.clear();
        if (photoUrlStrings == null) {
            return;
        }
        int photoCount = photoUrlStrings.size();
        for (int i = 0; i < photoCount; i++) {
            // Add to photos list, convert String to URL
            try {
                // Each entry that fails to become a URL is logged and skipped. The result can
                // therefore be shorter than the input, and later entries move to lower indices.
                this.photos.add(new URL(photoUrlStrings.get(i)));
            } catch (Exception e) {
                AppLog.logWarning(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Set photos using absolute URLs; null clears the list
     * @param photoUrls
     */
	public void setPhotosWithURLs(List<URL> photoUrls) {
		if (photoUrls == null) {
			this.photos.clear();
		} else {
			// Keeps a reference to the caller's list rather than a copy, so later changes the
			// caller makes to that list show through `getPhotos`.
			this.photos = photoUrls;
		}
	}



    public int getBirthYear() {
        return birthYear;
    }

    public void setBirthYear(int birthYear) {
        this.birthYear = birthYear;
    }

    public int getBirthMonth() {
        return birthMonth;
    }

    /**
     * Return month value suitable for DatePicker etc
     * @return Calendar.MONTH aka 0-11
     */
    public int getBirthMonthForDate() {
        // Converts the stored 1-12 to 0-11. An unset month (0) gives -1.
        return this.getBirthMonth() - 1;
    }

    public void setBirthMonth(int birthMonth) {
        this.birthMonth = birthMonth;
    }

    /**
     * Set month from value used by DatePicker etc
     * @param monthFromDate Calendar.MONTH aka 0-11
     */
    public void setBirthMonthFromDate(int monthFromDate) {
        // Converts `Calendar`'s 0-11 to the stored 1-12. For example, 11 (December) is stored as
        // 12.
        this.setBirthMonth(monthFromDate + 1);
    }

    public int getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(int birthDay) {
        this.birthDay = birthDay;
    }

    public static final String BIRTHDATE_DATE_FORMAT = "yyyy-MM-dd";

    public void setBirthDate(String birthDate) {
        try {
            // `SimpleDateFormat` parses leniently by default, so out-of-range parts such as month
            // 13 roll over into the next year. Text that cannot be parsed logs an error and leaves
            // every birth field and the age unchanged.
            this.setBirthDate(new SimpleDateFormat(BIRTHDATE_DATE_FORMAT, Locale.CANADA).parse(birthDate));
        } catch (ParseException e) {
            AppLog.logError(TAG, "Invalid birth date: " + birthDate, e);
        }
    }

    public void setBirthDate(Date birthDate) {
        Calendar today = Calendar.getInstance();
        Calendar birthCal = Calendar.getInstance();
        birthCal.setTime(birthDate);
        // Set birth date if before today
        if (birthCal.before(today)) {
            int age = today.get(Calendar.YEAR) - birthCal.get(Calendar.YEAR);
            // The year difference is reduced when this year's birthday has not arrived yet. For
            // example, someone born on the 20th of a month, checked on the 10th of that month 30
            // years later, is 29.
            if (today.get(Calendar.MONTH) < birthCal.get(Calendar.MONTH)) {
                age--;
            } else if (today.get(Calendar.MONTH) == birthCal.get(Calendar.MONTH)
                    && today.get(Calendar.DAY_OF_MONTH) < birthCal.get(Calendar.DAY_OF_MONTH)) {
                age--;
            }
            this.setAge(age);
            this.setBirthYear(birthCal.get(Calendar.YEAR));
            // `Calendar.MONTH` is 0-based, so it goes through the converter to keep the stored
            // month at 1-12.
            this.setBirthMonthFromDate(birthCal.get(Calendar.MONTH));
            this.setBirthDay(birthCal.get(Calendar.DAY_OF_MONTH));
        } else {
            AppLog.logError(TAG, "Birth date in the future: " + birthDate, null);
            return;
        }
    }

    /**
     * Unset fields print as 0. Month 3 and day 7 give "-3-7", not "-03-07".
     */
    public String getBirthDate() {
        // Not zero padded
        return this.birthYear + "-" + this.birthMonth + "-" + this.birthDay;
    }

    public String getBirthDateForDisplay(Context context) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        Calendar cal = Calendar.getInstance();
        // The month is converted back to 0-11 for `Calendar`. The time of day keeps the current
        // time, but the date format shows only the date.
        cal.set(this.getBirthYear(), this.getBirthMonthForDate(), this.getBirthDay());
        return dateFormat.format(cal.getTime());
    }

    public String getLastOnline() {
        return lastOnline;
    }

    public void setLastOnline(String lastOnline) {
        this.lastOnline = lastOnline;
    }

    /**
     * Format last online time for end user display as relative time
     *
     * @return relative time, "Online now" if recent, or blank if too long ago
     */
    public String getLastOnlineForDisplay(Context context) {
        return getLastOnlineForDisplay(context, true);
    }

    /**
     * Format date for end user, either as fuzzy time or formatted according to user language and locale in short date/time text
     *
     * @param relativeDate return format like "2 days" instead of full date/time
     * @return date/time formatted for end user display; for relative dates "Online now" if recent, or blank if too long ago
     */
    public String getLastOnlineForDisplay(Context context, boolean relativeDate) {
        Date lastOnlineDate;
        // A missing stamp gives the localized unknown text, not a blank string.
        if (this.lastOnline == null) {
            AppLog.logWarning(TAG, "No Last Online date available", null);
            return context.getString(R.string.sam_field_unset_aka_unknown);
        }
        try {
            // Without TZ, by default this parses as the device's local timezone
            String dateStampWithTZ = this.lastOnline + " " + SAMApplication.timeZoneOffset;
            lastOnlineDate = lastOnlineDateFormat.parse(dateStampWithTZ);
        } catch (ParseException pe) {
            AppLog.logError(TAG, "Invalid last online date: " + this.lastOnline, pe);
            return this.lastOnline;
        } catch (NullPointerException npe) {
            AppLog.logWarning(TAG, "No Last Online date available", npe);
            return context.getString(R.string.sam_field_unset_aka_unknown);
        }
        if (relativeDate) {
            long existenceMillis = new Date().getTime() - lastOnlineDate.getTime();
            // For example, 10 minutes ago is 600 s, under 900, so "Online now" is returned. Two
            // hours ago is 7,200 s and goes to the formatter. 40 days is 3,456,000 s, over
            // 2,592,000, so the result is blank.
            double lastOnlineSeconds = existenceMillis / 1000;
            if (lastOnlineSeconds > Profile.MAXIMUM_LAST_ONLINE_DISTANCE) {
                return "";
            } else if (lastOnlineSeconds < Profile.SHOW_ONLINE_RANGE) {
                return "Online now";
            } else {
                // The order of subtraction is reversed here, so a past time reaches
                // `FuzzyTimeFormatter` as a negative offset. Two hours ago becomes -7,200,000 ms.
                long relativeMillis = lastOnlineDate.getTime() - new Date().getTime();
                return new FuzzyTimeFormatter(FuzzyTimeFormatter.Bands.getInstance(), context).format(relativeMillis);
            }
        } else {
            // Date and time use the device's locale-specific short formats, joined by a single
            // space.
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            return dateFormat.format(lastOnlineDate) + " " + timeFormat.format(lastOnlineDate);
        }
    }

    public static void updateLastOnline(Context context) {
        // The update carries no columns. What happens is decided by the content provider that
        // handles `updateLastOnlineUri`.
        ContentValues startEmptyContent = new ContentValues();
        context.getContentResolver().update(SamContract.CommandUris.updateLastOnlineUri, startEmptyContent, null, null);
    }

	public String getProfileData() {
		return profileData;
	}

	public void setProfileData(String profileData) {
		this.profileData = profileData;
	}

	public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getRegCity() {
        return regCity;
    }

    public void setRegCity(String regCity) {
        this.regCity = regCity;
    }

    public String getRegCountry() {
        return regCountry;
    }

    public void setRegCountry(String regCountry) {
        this.regCountry = regCountry;
    }

    public String getRegRegion() {
        return regRegion;
    }

    public void setRegRegion(String regRegion) {
        this.regRegion = regRegion;
    }

    /**
     * Whether two profiles have the same user-editable data, except location; e.g. for upload if non-location data changed
     * @param otherProfile
     * @return true if gender, age, country, email, etc. are all same
     */
    public boolean hasSameUserData(Profile otherProfile) {
        // Compare the user-editable fields except location
        if (otherProfile != null
                && this.gender == otherProfile.gender
                && this.interestedIn == otherProfile.interestedIn) {
            // Passwords match when both are null or both are equal strings. Exactly one null means
            // the data differs.
            if (this.password != null && otherProfile.password != null) {
                if (!this.password.equals(otherProfile.password)) {
                    return false;
                }
            } else if (this.password != null || otherProfile.password != null) {
                // at least one set but not both
                return false;
            }
            // Age and all three birth fields must match. If any differs, the checks below are
            // skipped and the result is false.
            if (this.age == otherProfile.age
                    && this.birthYear == otherProfile.birthYear
                    && this.birthMonth == otherProfile.birthMonth
                    && this.birthDay == otherProfile.birthDay) {
                // The same null-handling rule applies in turn to username, email, country, region
                // and city. The first difference returns false.
                if (this.username != null && otherProfile.username != null) {
                    if (!this.username.equals(otherProfile.username)) {
                        return false;
                    }
                } else if (this.username != null || otherProfile.username != null) {
                    return false;
                }
                if (this.email != null && otherProfile.email != null) {
                    if (!this.email.equals(otherProfile.email)) {
                        return false;
                    }
                } else if (this.email != null || otherProfile.email != null) {
                    return false;
                }
                if (this.country != null && otherProfile.country != null) {
                    if (!this.country.equals(otherProfile.country)) {
                        return false;
                    }
                } else if (this.country != null || otherProfile.country != null) {
                    return false;
                }
                if (this.region != null && otherProfile.region != null) {
                    if (!this.region.equals(otherProfile.region)) {
                        return false;
                    }
                } else if (this.region != null || otherProfile.region != null) {
                    return false;
                }
                if (this.city != null && otherProfile.city != null) {
                    if (!this.city.equals(otherProfile.city)) {
                        return false;
                    }
                } else if (this.city != null || otherProfile.city != null) {
                    return false;
                }
                // `profileData` is the final check and decides the result: equal strings or both
                // null give true. Location, photos, the Facebook and `reg` fields, the like flags,
                // `confirmPassword` and `lastOnline` are never compared.
                if (this.profileData != null && otherProfile.profileData != null) {
                    if (this.profileData.equals(otherProfile.profileData)) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (this.profileData == null && otherProfile.profileData == null) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        // Reached when `otherProfile` is null, when gender or `interestedIn` differs, or when the
        // age or birth fields differ.
        return false;
    }

    /**
     * Adjust the primary photo URL quality and derive avatar and mini photo URLs from it; clear them if there is no photo
     */
    public void modifyPrimaryPhotoQuality() {
        // With no primary photo, the derived avatar and mini URLs are cleared, so they cannot keep
        // pointing at an earlier photo.
        if (this.photo == null) {
            this.photoAvatar = null;
            this.photoMini = null;
        } else {
            try {
                // The primary URL is rewritten first, and the other two are derived from the
                // rewritten URL. If a `MalformedURLException` occurs, fields assigned before it
                // keep their new values and the rest keep their old ones.
                this.photo = PhotoUrls.resizePhotoUrl(this.photo, PhotoUrls.PhotoSize.MEDIUM);
                this.photoAvatar = PhotoUrls.resizePhotoUrl(this.photo, PhotoUrls.PhotoSize.SMALL);
                this.photoMini = PhotoUrls.resizePhotoUrl(this.photo, PhotoUrls.PhotoSize.FULL);
            } catch (MalformedURLException mue) {
                AppLog.logError(TAG, "Couldn't modify main profile URL for " + this.toString(), null);
                return;
            }
        }
    }

    // Show some simple debug info
    @Override
    public String toString() {
        // The hash code is shown in hex. For the passwords, only whether each one is non-empty is
        // printed, never the text itself.
        return "Profile@"+Integer.toString(this.hashCode(), 16)
                +" un: "+this.username
                +" pw? "+!TextUtils.isEmpty(this.password)
                +" Cpw? "+!TextUtils.isEmpty(this.confirmPassword)
                +" g: "+this.gender
                +" ig: "+this.interestedIn
                +" a: "+this.age
                +" b: "+this.birthYear+"-"+this.birthMonth+"-"+this.birthDay
                +" e: "+this.email
                +" C: "+this.country
                +" r: "+this.region
                +" c: "+this.city
                +" pA: "+this.profileData;
    }

}
