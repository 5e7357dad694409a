// Data for the Google Play services places stand-in (Places, GeoDataApi, PlacePicker): the towns
// it knows, with their real coordinates. Each town is both a Place and an autocomplete prediction.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.List;

public final class Towns {
    /**
     * This fixed list stands in for the library's online place data, so id lookups and
     * autocomplete predictions here only ever find these towns.
     */
    static final List<Town> ALL = Arrays.asList(
            new Town("town_kyiv", "Kyiv", "Ukraine", 50.4501, 30.5234),
            new Town("town_kharkiv", "Kharkiv", "Ukraine", 49.9935, 36.2304),
            new Town("town_odesa", "Odesa", "Ukraine", 46.4825, 30.7233),
            new Town("town_dnipro", "Dnipro", "Ukraine", 48.4647, 35.0462),
            new Town("town_lviv", "Lviv", "Ukraine", 49.8397, 24.0297),
            new Town("town_zaporizhzhia", "Zaporizhzhia", "Ukraine", 47.8388, 35.1396),
            new Town("town_vinnytsia", "Vinnytsia", "Ukraine", 49.2331, 28.4682),
            new Town("town_poltava", "Poltava", "Ukraine", 49.5883, 34.5514),
            new Town("town_chernihiv", "Chernihiv", "Ukraine", 51.4982, 31.2893),
            new Town("town_cherkasy", "Cherkasy", "Ukraine", 49.4444, 32.0598),
            new Town("town_chernivtsi", "Chernivtsi", "Ukraine", 48.2915, 25.9403),
            new Town("town_zhytomyr", "Zhytomyr", "Ukraine", 50.2547, 28.6587),
            new Town("town_mykolaiv", "Mykolaiv", "Ukraine", 46.9750, 31.9946),
            new Town("town_kherson", "Kherson", "Ukraine", 46.6354, 32.6169),
            new Town("town_sumy", "Sumy", "Ukraine", 50.9077, 34.7981),
            new Town("town_ivano_frankivsk", "Ivano-Frankivsk", "Ukraine", 48.9226, 24.7111),
            new Town("town_ternopil", "Ternopil", "Ukraine", 49.5535, 25.5948),
            new Town("town_uzhhorod", "Uzhhorod", "Ukraine", 48.6208, 22.2879),
            new Town("town_lutsk", "Lutsk", "Ukraine", 50.7472, 25.3254),
            new Town("town_rivne", "Rivne", "Ukraine", 50.6199, 26.2516),
            new Town("town_khmelnytskyi", "Khmelnytskyi", "Ukraine", 49.4230, 26.9871),
            new Town("town_kropyvnytskyi", "Kropyvnytskyi", "Ukraine", 48.5079, 32.2623),
            new Town("town_bila_tserkva", "Bila Tserkva", "Ukraine", 49.7968, 30.1311),
            new Town("town_brovary", "Brovary", "Ukraine", 50.5110, 30.7909),
            new Town("town_irpin", "Irpin", "Ukraine", 50.5218, 30.2506),
            new Town("town_moscow", "Moscow", "Russia", 55.7558, 37.6173),
            new Town("town_saint_petersburg", "Saint Petersburg", "Russia", 59.9311, 30.3609),
            new Town("town_novosibirsk", "Novosibirsk", "Russia", 55.0084, 82.9357),
            new Town("town_yekaterinburg", "Yekaterinburg", "Russia", 56.8389, 60.6057),
            new Town("town_kazan", "Kazan", "Russia", 55.7963, 49.1088),
            new Town("town_nizhny_novgorod", "Nizhny Novgorod", "Russia", 56.2965, 43.9361),
            new Town("town_rostov_on_don", "Rostov-on-Don", "Russia", 47.2357, 39.7015),
            new Town("town_krasnodar", "Krasnodar", "Russia", 45.0355, 38.9753),
            new Town("town_minsk", "Minsk", "Belarus", 53.9006, 27.5590),
            new Town("town_chisinau", "Chisinau", "Moldova", 47.0105, 28.8638),
            new Town("town_warsaw", "Warsaw", "Poland", 52.2297, 21.0122),
            new Town("town_krakow", "Krakow", "Poland", 50.0647, 19.9450),
            new Town("town_vilnius", "Vilnius", "Lithuania", 54.6872, 25.2797),
            new Town("town_riga", "Riga", "Latvia", 56.9496, 24.1052),
            new Town("town_tallinn", "Tallinn", "Estonia", 59.4370, 24.7536),
            new Town("town_bucharest", "Bucharest", "Romania", 44.4268, 26.1025),
            new Town("town_budapest", "Budapest", "Hungary", 47.4979, 19.0402),
            new Town("town_prague", "Prague", "Czechia", 50.0755, 14.4378),
            new Town("town_vienna", "Vienna", "Austria", 48.2082, 16.3738),
            new Town("town_berlin", "Berlin", "Germany", 52.5200, 13.4050),
            new Town("town_paris", "Paris", "France", 48.8566, 2.3522),
            new Town("town_london", "London", "United Kingdom", 51.5074, -0.1278),
            new Town("town_rome", "Rome", "Italy", 41.9028, 12.4964),
            new Town("town_madrid", "Madrid", "Spain", 40.4168, -3.7038));

    private Towns() {
    }

    // The town with this id, or null.
    public static Place find(String id) {
        for (Town town : ALL) {
            if (town.id.equals(id)) {
                return town;
            }
        }
        return null;
    }

    static final class Town implements Place, AutocompletePrediction {
        final String id;
        final String name;
        final String address;
        final LatLng latLng;

        Town(String id, String name, String country, double latitude, double longitude) {
            this.id = id;
            this.name = name;
            this.address = name + ", " + country;
            this.latLng = new LatLng(latitude, longitude);
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public CharSequence getName() {
            return name;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }

        @Override
        public String getPlaceId() {
            return id;
        }

        @Override
        public CharSequence getPrimaryText(CharacterStyle matchStyle) {
            return name;
        }

        @Override
        public CharSequence getFullText(CharacterStyle matchStyle) {
            return address;
        }

        /**
         * Returns the same town instead of a new copy as the library does; the town is shared with
         * the list above.
         */
        @Override
        public Town freeze() {
            return this;
        }
    }
}
