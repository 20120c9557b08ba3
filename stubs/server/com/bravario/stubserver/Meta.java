// Stand-in for the app's REST server (QueryService.HOST), which is not served here.
// This file is that server's own configuration: the profile question schema ("data/meta"),
// the countries/regions/cities it knows (with coordinates, for reverse geocoding), wink texts
// and the subscription tiers. Constants by design; everything else the server answers is
// computed from what it stores.
package com.bravario.stubserver;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

final class Meta {
    private Meta() {}

    /** One profile question: its key (ProfileFieldNames), its numeric key_id, its options (null = free text). */
    record Question(String key, int id, String[] options) {}

    static final List<Question> QUESTIONS = List.of(
        new Question("height", 1, new String[]{"under 150 cm", "150-159 cm", "160-169 cm", "170-179 cm", "180-189 cm", "190 cm and over"}),
        new Question("body_type", 3, new String[]{"slim", "athletic", "average", "curvy", "a few extra pounds"}),
        new Question("marital_status", 9, new String[]{"single", "divorced", "separated", "widowed", "in a relationship"}),
        new Question("sexuality", 10, new String[]{"straight", "gay", "bisexual"}),
        new Question("eyes", 14, new String[]{"brown", "blue", "green", "hazel", "grey"}),
        new Question("hair", 21, new String[]{"black", "brown", "blonde", "red", "grey", "bald"}),
        new Question("ethnicity", 25, new String[]{"asian", "black", "hispanic / latino", "middle eastern", "white", "mixed", "other"}),
        new Question("body_piercings", 26, new String[]{"none", "ears only", "a few", "many"}),
        new Question("tattoos", 27, new String[]{"none", "one", "a few", "many"}),
        new Question("star_sign", 28, new String[]{"Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo", "Libra", "Scorpio", "Sagittarius", "Capricorn", "Aquarius", "Pisces"}),
        new Question("what_i'm_interested_in_finding", 29, new String[]{"friendship", "dating", "a long-term relationship", "activity partners", "chatting"}),
        new Question("nationality", 30, new String[]{"American", "Australian", "British", "Canadian", "French", "German", "other"}),
        new Question("languages_spoken", 36, new String[]{"English", "French", "German", "Spanish", "Italian", "Mandarin", "Arabic", "Hindi"}),
        new Question("smoking", 32, new String[]{"non smoker", "occasional smoker", "smoker"}),
        new Question("drinking", 34, new String[]{"non drinker", "social drinker", "regular drinker"}),
        new Question("fitness", 33, new String[]{"rarely", "sometimes", "regularly", "daily"}),
        new Question("religion", 31, new String[]{"agnostic", "atheist", "buddhist", "christian", "hindu", "jewish", "muslim", "other"}),
        new Question("education", 35, new String[]{"high school", "college", "bachelor's degree", "master's degree", "doctorate"}),
        new Question("have_children", 42, new String[]{"no", "yes"}),
        new Question("want_children", 37, new String[]{"no", "yes", "maybe"}),
        new Question("headline_message", 45, null),
        new Question("about_me", 40, null),
        new Question("my_idea_of_a_fun_date", 41, null),
        new Question("skype_id", 43, null),
        new Question("what_i'm_doing_with_my_life...", 38, null));

    /** A known city: name, region, country and position. */
    record City(String country, String region, String name, double lat, double lng) {
        String formatted() { return name + ", " + region + ", " + country; }
    }

    static final List<City> CITIES = List.of(
        new City("Canada", "Ontario", "Toronto", 43.6532, -79.3832),
        new City("Canada", "Ontario", "Ottawa", 45.4215, -75.6972),
        new City("Canada", "Quebec", "Montreal", 45.5019, -73.5674),
        new City("Canada", "Quebec", "Quebec City", 46.8139, -71.2080),
        new City("Canada", "British Columbia", "Vancouver", 49.2827, -123.1207),
        new City("Canada", "British Columbia", "Victoria", 48.4284, -123.3656),
        new City("United States", "New York", "New York", 40.7128, -74.0060),
        new City("United States", "New York", "Buffalo", 42.8864, -78.8784),
        new City("United States", "California", "Los Angeles", 34.0522, -118.2437),
        new City("United States", "California", "San Francisco", 37.7749, -122.4194),
        new City("United Kingdom", "England", "London", 51.5074, -0.1278),
        new City("United Kingdom", "England", "Manchester", 53.4808, -2.2426),
        new City("United Kingdom", "Scotland", "Edinburgh", 55.9533, -3.1883),
        new City("United Kingdom", "Scotland", "Glasgow", 55.8642, -4.2518),
        new City("Germany", "Berlin", "Berlin", 52.5200, 13.4050),
        new City("Germany", "Bavaria", "Munich", 48.1351, 11.5820),
        new City("France", "Ile-de-France", "Paris", 48.8566, 2.3522),
        new City("France", "Provence-Alpes-Cote d'Azur", "Marseille", 43.2965, 5.3698),
        new City("France", "Provence-Alpes-Cote d'Azur", "Nice", 43.7102, 7.2620),
        new City("Australia", "New South Wales", "Sydney", -33.8688, 151.2093),
        new City("Australia", "Victoria", "Melbourne", -37.8136, 144.9631));

    /** Wink texts by wink type 0..4; %s is the sender. */
    static final String[] WINKS = {
        "%s sent a wink", "%s sent a wink: Where are you now?", "%s sent a wink: Fancy a drink?",
        "%s sent a wink: Dinner together?", "%s sent a wink: Shall we go dancing?"};

    /** Messages and winks a member without a subscription may send in 24 hours. */
    static final int DAILY_MESSAGES = 10;

    /** Subscription tier (billingPlan) to months. */
    static final Map<Integer, Integer> TIER_MONTHS = Map.of(16, 1, 19, 3, 18, 12, 17, 6, 10, 1);

    /** The "data/meta" answer: options by key (free-text questions: []), key_ids by key, countries. */
    static JsonObject metadata() {
        JsonObject data = new JsonObject(), ids = new JsonObject();
        for (Question q : QUESTIONS) {
            data.add(q.key(), Api.arr(q.options() == null ? List.of() : List.of(q.options())));
            ids.addProperty(q.key(), q.id());
        }
        return Api.obj("metadata", Api.obj("data", data, "identifiers", ids, "countries", Api.arr(countries())));
    }

    static List<String> countries() { return CITIES.stream().map(City::country).distinct().toList(); }

    static List<String> regions(String country) {
        return CITIES.stream().filter(c -> c.country().equalsIgnoreCase(country)).map(City::region).distinct().toList();
    }

    static List<String> cities(String country, String region) {
        return CITIES.stream().filter(c -> c.country().equalsIgnoreCase(country) && c.region().equalsIgnoreCase(region))
                .map(City::name).toList();
    }
}
