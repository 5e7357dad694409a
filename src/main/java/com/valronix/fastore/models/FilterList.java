/*
 * Holds the search criteria for sellers (a city name, a point, a distance and a list of products)
 * and turns the point and the products into MongoDB query fragments. Seller.findAllByFilter reads
 * getLocationFilter first and calls getProductsFilter only when a location fragment exists.
 */
package com.valronix.fastore.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class FilterList {

    private String cityName;
    private LatLng location;
    /**
     * Inserted as $maxDistance with a $minDistance of 0, which MongoDB reads in meters for a
     * GeoJSON point. A distance of zero still yields a fragment.
     */
    private int distance;
    private List<Product> products;

    public FilterList() {
    }

    public FilterList(String cityName, LatLng location, int distance, List<Product> products) {
        this.cityName = cityName;
        this.location = location;
        this.distance = distance;
        this.products = products;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCityName() {
        return cityName;
    }

    public LatLng getLocation() {
        return location;
    }

    public int getDistance() {
        return distance;
    }

    public List<Product> getProducts() {
        // Creates the list on first read so callers can add to it. getProductsFilter reads the
        // field directly, so it still sees null until this has run.
        if (products == null) {
            products = new ArrayList<>();
        }
        return products;
    }

    // MongoDB $near query around the location, limited to the given distance
    public String getLocationFilter() {

        if (location == null) {
            return null;
        }

        return "{\"$near\":{\"$geometry\":{\"type\":\"Point\",\"coordinates\":[" + location.latitude + "," + location.longitude + "]},\"$maxDistance\":" + distance + ",\"$minDistance\":0}}";
    }

    public String getProductsFilter() {
        String result = "{\"$in\": ";
        // For ids a and b, the list prints as ["a", "b"], giving {"$in": ["a", "b"]}. A null or
        // empty list returns null, so no products filter is sent.
        if (products != null && products.size() > 0) {

            List<String> strings = new ArrayList<>();
            for (Product product : products) {
                strings.add("\"" + product.getId() + "\"");
            }

            return result + strings.toString() + "}";
        }
        return null;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
