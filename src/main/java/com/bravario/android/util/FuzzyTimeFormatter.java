/*
 * Turns a signed millisecond difference into a localized phrase by taking the first band in the
 * distance table whose threshold exceeds the absolute difference, formatting that band's label,
 * with a rounded count when the band has a unit, and wrapping it in a past or future pattern
 * string. Bands is created on first use and reused, and holds three tables of Band values, of
 * which format reads only the distance table. Each Band keeps its threshold in milliseconds,
 * converted from seconds with overflow clamped.
 */
package com.bravario.android.util;

import android.content.Context;

import com.bravario.android.R;

public final class FuzzyTimeFormatter {
    private final Bands bands;
    private Context context;

    public static final class Band {
        /**
         * Used when no distance band matches.
         */
        public static final Band ETERNAL = new Band(Long.MAX_VALUE, R.string.fuzzy__distance_eternal);
        final int labelRes;
        /**
         * Null for fixed-label bands; when set, the label is formatted with a count of these
         * units.
         */
        Long unitMillis;
        final long thresholdMillis;

        public Band(long thresholdSeconds, int labelRes, long unitSeconds) {
            // Seconds above Long.MAX_VALUE / 1000 would overflow when multiplied, so they clamp to
            // Long.MAX_VALUE.
            this.thresholdMillis = thresholdSeconds > Long.MAX_VALUE / 1000 ? Long.MAX_VALUE : thresholdSeconds * 1000;
            this.labelRes = labelRes;
            this.unitMillis = Long.valueOf(unitSeconds * 1000);
        }

        public Band(long thresholdSeconds, int labelRes) {
            this.thresholdMillis = thresholdSeconds > Long.MAX_VALUE / 1000 ? Long.MAX_VALUE : thresholdSeconds * 1000;
            this.labelRes = labelRes;
        }
    }


    public static final class Bands {
        protected static Bands instance;
        protected final Band[] distanceBands;
        protected final Band[] durationBands;
        protected final Band[] hourBands;

        public static Bands getInstance() {
            if (instance == null) {
                instance = new Bands();
            }
            return instance;
        }

        private Bands() {
            // Thresholds rise in seconds and order matters, because format takes the first match:
            // 100 s is 100000 ms, not below 80000 but below 140000, so the second band is chosen.
            this.durationBands = new Band[]{new Band(80, R.string.fuzzy__duration_minute_1), new Band(140, R.string.fuzzy__duration_minute_2), new Band(2400, R.string.fuzzy__duration_minute_x, 60), new Band(5400, R.string.fuzzy__duration_hour_1), new Band(9000, R.string.fuzzy__duration_hour_2), new Band(86400, R.string.fuzzy__duration_hour_x, 3600), new Band(129600, R.string.fuzzy__duration_day_1), new Band(216000, R.string.fuzzy__duration_day_2), new Band(604800, R.string.fuzzy__duration_day_x, 86400), new Band(950400, R.string.fuzzy__duration_week_1), new Band(1555200, R.string.fuzzy__duration_week_2), new Band(2419200, R.string.fuzzy__duration_week_x, 604800), new Band(3888000, R.string.fuzzy__duration_month_1), new Band(6480000, R.string.fuzzy__duration_month_2), new Band(25920000, R.string.fuzzy__duration_month_x, 2592000), new Band(Long.MAX_VALUE, R.string.fuzzy__duration_eternal)};
            this.distanceBands = new Band[]{new Band(80, R.string.fuzzy__distance_minute_1), new Band(140, R.string.fuzzy__distance_minute_2), new Band(2400, R.string.fuzzy__distance_minute_x, 60), new Band(5400, R.string.fuzzy__distance_hour_1), new Band(9000, R.string.fuzzy__distance_hour_2), new Band(86400, R.string.fuzzy__distance_hour_x, 3600), new Band(129600, R.string.fuzzy__distance_day_1), new Band(216000, R.string.fuzzy__distance_day_2), new Band(604800, R.string.fuzzy__distance_day_x, 86400), new Band(950400, R.string.fuzzy__distance_week_1), new Band(1555200, R.string.fuzzy__distance_week_2), new Band(2419200, R.string.fuzzy__distance_week_x, 604800), new Band(3888000, R.string.fuzzy__distance_month_1), new Band(6480000, R.string.fuzzy__distance_month_2), new Band(9504000, R.string.fuzzy__distance_month_3), new Band(25920000, R.string.fuzzy__distance_less_than_a_year), new Band(Long.MAX_VALUE, R.string.fuzzy__duration_eternal)};
            this.hourBands = new Band[]{new Band(0, R.string.fuzzy__hour_0), new Band(1, R.string.fuzzy__hour_1), new Band(2, R.string.fuzzy__hour_2), new Band(3, R.string.fuzzy__hour_3), new Band(4, R.string.fuzzy__hour_4), new Band(5, R.string.fuzzy__hour_5), new Band(6, R.string.fuzzy__hour_6), new Band(7, R.string.fuzzy__hour_7), new Band(8, R.string.fuzzy__hour_8), new Band(9, R.string.fuzzy__hour_9), new Band(10, R.string.fuzzy__hour_10), new Band(11, R.string.fuzzy__hour_11), new Band(12, R.string.fuzzy__hour_12), new Band(13, R.string.fuzzy__hour_13), new Band(14, R.string.fuzzy__hour_14), new Band(15, R.string.fuzzy__hour_15), new Band(16, R.string.fuzzy__hour_16), new Band(17, R.string.fuzzy__hour_17), new Band(18, R.string.fuzzy__hour_18), new Band(19, R.string.fuzzy__hour_19), new Band(20, R.string.fuzzy__hour_20), new Band(21, R.string.fuzzy__hour_21), new Band(22, R.string.fuzzy__hour_22), new Band(23, R.string.fuzzy__hour_23)};
        }

        public final Band[] getDistanceBands() {
            return this.distanceBands;
        }

        public static String formatBand(Band band, Context context, Object... objArr) {
            return context.getResources().getString(band.labelRes, objArr);
        }

        public static String formatString(int stringRes, Context context, Object... objArr) {
            return context.getResources().getString(stringRes, objArr);
        }
    }

    public FuzzyTimeFormatter(Bands descArrays, Context context) {
        this.bands = descArrays;
        this.context = context;
    }

    public final String format(long deltaMillis) {
        int patternRes;
        long absDelta;
        // A zero difference counts as past.
        if (deltaMillis <= 0) {
            patternRes = R.string.fuzzy__distance_past_pattern;
        } else {
            patternRes = R.string.fuzzy__distance_future_pattern;
        }
        absDelta = Math.abs(deltaMillis);
        // Example: -3000000 ms fails 2400000 but is below 5400000, so the hour_1 label goes into
        // the past pattern.
        for (Band band : this.bands.getDistanceBands()) {
            if (absDelta < band.thresholdMillis) {
                String description;
                if (band.unitMillis != null) {
                    // The count is rounded to the nearest unit: 170 000 ms over a 60 000 ms
                    // unit gives 3, not 2.
                    int count = Math.round((float) absDelta / band.unitMillis.longValue());
                    description = Bands.formatBand(band, this.context, new Object[]{Integer.valueOf(count)});
                } else {
                    description = Bands.formatBand(band, this.context, new Object[0]);
                }
                return Bands.formatString(patternRes, this.context, description);
            }
        }
        // Reached only when absDelta equals Long.MAX_VALUE, since the last band's threshold is
        // Long.MAX_VALUE and the test is strict.
        return Bands.formatString(patternRes, this.context, Bands.formatBand(Band.ETERNAL, this.context, new Object[0]));
    }
}
