package com.bravario.android.util;

import android.content.Context;

import com.bravario.android.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Lightweight date formatter that formats dates as fuzzy differences,
 * ie "4 minutes ago" or "5 hours from now".
 * <p>
 * It uses Android string resources, so the output is localized.
 * <p>
 * The ranges used to bucket differences come from a
 * {@link FuzzingConfiguration}; through these ranges, differences are
 * expressed in months, weeks, days, hours or minutes.
 */
public class FuzzyDate
{
    /**
     * One Context is held for all resource lookups, so its resources fix the output language.
     */
    private final FuzzingConfiguration mConfig;
    private Context context;

    // ------------------------------------------------------------------------
    // Public Constructor
    // ------------------------------------------------------------------------

    /**
     * @param config
     *            A configuration object
     * @param context
     *            Context used to look up the string resources
     */
    public FuzzyDate(FuzzingConfiguration config, Context context)
    {
        mConfig = config;
        this.context = context;
    }

    /**
     * Format the time of day of a given date as a fuzzy quarter-hour
     * description.
     * 
     * @param date
     *            The date we want to format
     * @return A string containing a fuzzy representation of the time of day
     *         relative to the current language and locale.
     */
    public String format(Date date)
    {
        return formatDate(date.getTime());
    }

    /**
     * Internal date formatter.
     */
    private String formatDate(long date)
    {
        // read the hour and minute of the given time
        Calendar timeOfDay = Calendar.getInstance();
        timeOfDay.setTimeInMillis(date);

        int hour = timeOfDay.get(Calendar.HOUR_OF_DAY);
        int minutes = timeOfDay.get(Calendar.MINUTE);
        int fuzzyDateRes = 0;

        // we want to know which quarter of the hour the minutes fall within so
        // we can pick a proper template.
        if (minutes <= 14)
        {

            fuzzyDateRes = R.string.fuzzy__quarters_0_singular;
        }
        else if (minutes >= 15 && minutes < 30)
        {

            fuzzyDateRes = R.string.fuzzy__quarters_1;
        }
        else if (minutes >= 30 && minutes < 45)
        {

            fuzzyDateRes = R.string.fuzzy__quarters_2_singular;
        }
        else if (minutes >= 45)
        {

            // last quarter refers to the next hour
            fuzzyDateRes = R.string.fuzzy__quarters_3_singular;
            // roll wraps 23 to 0 without changing the date, so 23:50 yields hour 0. For 9:50, the
            // quarter-3 template is paired with hour 10.
            timeOfDay.roll(Calendar.HOUR_OF_DAY, true);
            hour = timeOfDay.get(Calendar.HOUR_OF_DAY);
        }

        // This must equal an hour Range bound, which is stored as seconds × 1000. Hour 14 gives
        // 14000, matching Range(14, ...).
        int delta = Math.abs(hour) * 1000;
        for (Range r : mConfig.getHourRanges())
        {
            if (delta == r.getUpperBound())
            {
                // The hour label is inserted as the format argument of the quarter template.
                return mConfig.getFuzzyString(fuzzyDateRes, context, mConfig.getFuzzyString(r,
                        context, delta));
            }
        }

        // no hour range matched; this indicates a broken configuration.
        throw new NoValidDateRangeException("Can't find applicable range for time " + date);
    }

    /**
     * Format a given date using the in x minutes / x minutes ago style,
     * relative to now.
     * 
     * @param date
     *            The date we want to format
     * @return A string containing a fuzzy representation of the date provided
     *         relative to the current language and locale.
     */
    public String formatDistance(Date date)
    {
        Date now = new Date();
        // Positive means the date lies in the future.
        return formatDistance(date.getTime() - now.getTime());
    }

    /**
     * Internal method for distance formatter formatter.
     */
    private String formatDistance(long distance)
    {
        int template;

        // A zero difference counts as past.
        if (distance <= 0)
            template = R.string.fuzzy__distance_past_pattern;
        else
            template = R.string.fuzzy__distance_future_pattern;

        distance = Math.abs(distance);
        
        for (Range r : mConfig.getDistanceRanges())
        {

            // Ranges are scanned in order and the first bound above the distance wins, so arrays
            // must be ascending. For example, 150 s is not below 140 s but is below 40 min, so it
            // gives minute_x with value 3.
            if (distance < r.getUpperBound())
            {

                if (r.hasDivisor())
                {
                    // The division is done in floating point so Math.round rounds, e.g. 179999 ms /
                    // 60000 gives 3.
                    int val = Math.round((float) distance / r.getParameterDivisor());
                    return mConfig.getFuzzyString(template, context, mConfig.getFuzzyString(r, context, val));
                }
                else
                {
                    return mConfig.getFuzzyString(template, context, mConfig.getFuzzyString(r, context));
                }
            }
        }

        // Used only when no range matched.
        return mConfig.getFuzzyString(template, context, mConfig.getFuzzyString(Range.ETERNAL, context));
    }

    /**
     * Format a given duration of <strong>milliseconds</strong>. No past/future
     * words are appended.
     * 
     * @param relative
     *            The duration we want to format, as a date
     * @return A string containing a fuzzy representation of the duration
     *         relative to the current language and locale.
     */
    public String formatDuration(Date relative)
    {
        return formatDuration(relative.getTime());
    }

    /**
     * Internal method for duration formatter.
     */
    private String formatDuration(long milliSeconds)
    {
        // The value is not made absolute; a negative duration falls into the first range.
        for (Range r : mConfig.getDurationRanges())
        {
            {
                if (milliSeconds < r.getUpperBound())
                {
                    if (r.hasDivisor())
                    {

                        int val = Math.round((float) milliSeconds / r.getParameterDivisor());
                        return mConfig.getFuzzyString(r, context, val);
                    }
                    else
                    {

                        return mConfig.getFuzzyString(r, context);
                    }
                }
            }
        }

        return mConfig.getFuzzyString(Range.ETERNAL, context);
    }

    // ------------------------------------------------------------------------
    // Exceptions
    // ------------------------------------------------------------------------

    /**
     * This is an error condition that indicates we were unable to find a
     * applicable bucket for a given difference. It should never happen unless
     * something is wrong with the range configuration used.
     */
    public static class NoValidDateRangeException extends RuntimeException
    {

        public NoValidDateRangeException()
        {
            super();
        }

        public NoValidDateRangeException(String detailMessage, Throwable throwable)
        {
            super(detailMessage, throwable);
        }

        public NoValidDateRangeException(String detailMessage)
        {
            super(detailMessage);
        }

        public NoValidDateRangeException(Throwable throwable)
        {
            super(throwable);
        }

    }

    // ------------------------------------------------------------------------
    // Helper classes
    // ------------------------------------------------------------------------

    /**
     * A Range describes a period of time where the duration is described by one
     * unified label.
     * <p>
     * Bounds and divisors are given in seconds and stored in milliseconds.
     * When a divisor is set, the difference divided by it is passed to the
     * label as a parameter.
     */
    public static class Range
    {
        /**
         * Fallback label used by both formatters after the scan.
         */
        public static final Range ETERNAL = new Range(Long.MAX_VALUE, R.string.fuzzy__distance_eternal);

        private final long upperBound;

        private final int labelResId;

        /**
         * Null when the range has no divisor.
         */
        private Long parameterDivisor;

        public Range(long upperBound, int stringResourceId)
        {
            // Bounds are given in seconds and stored in milliseconds.
            this.upperBound = upperBound > Long.MAX_VALUE / 1000 ? Long.MAX_VALUE : upperBound * 1000;
            this.labelResId = stringResourceId;
        }

        public Range(long upperBound, int stringResourceId, long parameterDivisor)
        {
            this.upperBound = upperBound * 1000;
            this.labelResId = stringResourceId;
            this.parameterDivisor = parameterDivisor * 1000;
        }

        public int getLabelResId()
        {
            return labelResId;
        }

        /**
         * Unboxes the divisor, so call this only when hasDivisor() is true.
         */
        public long getParameterDivisor()
        {
            return parameterDivisor;
        }

        public long getUpperBound()
        {
            return upperBound;
        }

        /**
         * @return True if the difference needs to be calculated
         */
        public boolean hasDivisor()
        {
            return parameterDivisor != null;
        }
    }
    
    /**
     * A Configuration contains ranges and date templates and is used to customize
     * the behaviour of the library.
     */
    public static class FuzzingConfiguration {

        /**
         * Bounds are in seconds and ascending. 60*60*2+1800 is 9000 s (2.5 h), 950400 s is 11
         * days, and 3888000 s is 45 days. Divisors turn the difference into the count shown.
         */
        protected final Range[] dur_normal = { new Range(80, R.string.fuzzy__duration_minute_1), new Range(140, R.string.fuzzy__duration_minute_2), new Range(60 * 40, R.string.fuzzy__duration_minute_x, 60), new Range(60 * 90, R.string.fuzzy__duration_hour_1), new Range(60 * 60 * 2 + 1800, R.string.fuzzy__duration_hour_2), new Range(60 * 60 * 24, R.string.fuzzy__duration_hour_x, 60 * 60), new Range(36 * 3600, R.string.fuzzy__duration_day_1), new Range(60 * 60 * 60, R.string.fuzzy__duration_day_2), new Range(604800, R.string.fuzzy__duration_day_x, 86400), new Range(950400, R.string.fuzzy__duration_week_1), new Range(86400 * 18, R.string.fuzzy__duration_week_2), new Range(604800 * 4, R.string.fuzzy__duration_week_x, 604800), new Range(3888000, R.string.fuzzy__duration_month_1), new Range(2592000 * 2 + 1296000, R.string.fuzzy__duration_month_2), new Range(2592000 * 10, R.string.fuzzy__duration_month_x, 2592000), new Range(Long.MAX_VALUE, R.string.fuzzy__duration_eternal) };

        /**
         * Same as dur_normal up to two months, then month_3 up to 9504000 s (110 days) and
         * less_than_a_year up to 2592000*10 (300 days of 30 days each).
         */
        protected final Range[] dist_normal = { new Range(80, R.string.fuzzy__distance_minute_1), new Range(140, R.string.fuzzy__distance_minute_2), new Range(60 * 40, R.string.fuzzy__distance_minute_x, 60), new Range(60 * 90, R.string.fuzzy__distance_hour_1), new Range(60 * 60 * 2 + 1800, R.string.fuzzy__distance_hour_2), new Range(60 * 60 * 24, R.string.fuzzy__distance_hour_x, 60 * 60), new Range(36 * 3600, R.string.fuzzy__distance_day_1), new Range(60 * 60 * 60, R.string.fuzzy__distance_day_2), new Range(604800, R.string.fuzzy__distance_day_x, 86400), new Range(950400, R.string.fuzzy__distance_week_1), new Range(86400 * 18, R.string.fuzzy__distance_week_2), new Range(604800 * 4, R.string.fuzzy__distance_week_x, 604800), new Range(3888000, R.string.fuzzy__distance_month_1), new Range(2592000 * 2 + 1296000, R.string.fuzzy__distance_month_2), new Range(9504000, R.string.fuzzy__distance_month_3), new Range(2592000 * 10, R. string.fuzzy__distance_less_than_a_year), new Range(Long.MAX_VALUE, R.string.fuzzy__duration_eternal) };

        /**
         * One range per hour 0–23. formatDate matches these by equality, not by the less-than test
         * used for the other arrays.
         */
        protected final Range[] hour_normal = { new Range(0, R.string.fuzzy__hour_0), new Range(1, R.string.fuzzy__hour_1), new Range(2, R.string.fuzzy__hour_2), new Range(3, R.string.fuzzy__hour_3), new Range(4, R.string.fuzzy__hour_4), new Range(5, R.string.fuzzy__hour_5), new Range(6, R.string.fuzzy__hour_6), new Range(7, R.string.fuzzy__hour_7), new Range(8, R.string.fuzzy__hour_8), new Range(9, R.string.fuzzy__hour_9), new Range(10, R.string.fuzzy__hour_10), new Range(11, R.string.fuzzy__hour_11), new Range(12, R.string.fuzzy__hour_12), new Range(13, R.string.fuzzy__hour_13), new Range(14, R.string.fuzzy__hour_14), new Range(15, R.string.fuzzy__hour_15), new Range(16, R.string.fuzzy__hour_16), new Range(17, R.string.fuzzy__hour_17), new Range(18, R.string.fuzzy__hour_18), new Range(19, R.string.fuzzy__hour_19), new Range(20, R.string.fuzzy__hour_20), new Range(21, R.string.fuzzy__hour_21), new Range(22, R.string.fuzzy__hour_22), new Range(23, R.string.fuzzy__hour_23)};

        protected static FuzzingConfiguration instance;

        /**
         * Private constructor - use <tt>getInstance</tt>.
         */
        private FuzzingConfiguration() {}

        /**
         * Lazily created shared instance; the range arrays are built once with it.
         */
        public static FuzzingConfiguration getInstance() {
            if (instance == null) {
                instance = new FuzzingConfiguration();
            }
            return instance;
        }

        public Range[] getDistanceRanges() {
            return dist_normal;
        }

        public Range[] getHourRanges() {
            return hour_normal;
        }

        public Range[] getDurationRanges() {
            return dur_normal;
        }

        /**
         * params become the format arguments of the resource string.
         */
        public String getFuzzyString (Range range, Context context, Object... params) {

            return context.getResources().getString(range.getLabelResId(), params);

        }

        public String getFuzzyString (int fuzzyStringId, Context context, Object... params) {

            return context.getResources().getString(fuzzyStringId, params);

        }

    }

}
