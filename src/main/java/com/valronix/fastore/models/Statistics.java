/*
 * Fetches a seller's statistics from the REST API and turns the JSON reply into a Statistics
 * object. getStatictics builds the resource path, gets a request with the right auth from
 * getRequest, and handles the asynchronous reply. On success it parses the body with a Gson that
 * uses StatisticsDeserializer and passes the result to the callback; otherwise it passes an
 * AppError. The deserializer fills the two counters and the town and product lists from the
 * reply's JSON object.
 */
package com.valronix.fastore.models;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.valronix.fastore.AppFacade;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.network.Networking;
import com.valronix.restifizer.RestifizerCallback;
import com.valronix.restifizer.RestifizerRequest;
import com.valronix.restifizer.RestifizerResponse;

import java.lang.reflect.Type;
import java.util.List;

public class Statistics {
    public static final String TAG = "Statistics";
    private static final String RESOURCE_PATH = "api/sellers/";
    private static final String END_PATH = "/statistics";
    private int feedViews;
    private List<Product> products;
    private int subscribers;
    private List<Town> towns;

    /**
     * For example, ownerId "42" gives the path "api/sellers/42/statistics". The result reaches the
     * caller only through the callback. The parsed object can be null when the body is not a JSON
     * object, because the deserializer returns null in that case.
     */
    public static void getStatictics(String ownerId, final Callback<Statistics, AppError> callback) {
        String path = RESOURCE_PATH + ownerId + END_PATH;
        RestifizerRequest request = getRequest(path);
        request.get(new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse response) {
                if (!response.hasError) {
                    // A new Gson is built for each reply and registers StatisticsDeserializer, so
                    // the top-level object is filled key by key instead of by reflection.
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Statistics.class, new StatisticsDeserializer())
                            .create();
                    Type typeToken = new TypeToken<Statistics>() {}.getType();
                    Statistics statistics = gson.fromJson(response.response, typeToken);
                    callback.onCompleted(statistics);
                }
                else {
                    callback.onError(new AppError(response.error));
                }
            }
        });
    }

    /**
     * Uses bearer auth when AppFacade reports a logged-in user and client auth otherwise, so the
     * same statistics call works both before and after login.
     */
    private static RestifizerRequest getRequest(String path) {
        RestifizerRequest request = Networking.getInstance().getRestifizerManager().resourceAt(path);
        if (AppFacade.getInstance().isLoggedIn()) request.withBearerAuth();
        else request.withClientAuth();
        return request;
    }

    public int getFeedViews() {
        return feedViews;
    }

    public void setFeedViews(int feedViews) {
        this.feedViews = feedViews;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public int getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(int subscribers) {
        this.subscribers = subscribers;
    }

    public List<Town> getTowns() {
        return towns;
    }

    public void setTowns(List<Town> towns) {
        this.towns = towns;
    }

    /**
     * Reads only four keys and ignores any other key in the reply. A missing key leaves its field
     * at the default: 0 for the counters, null for the lists.
     */
    public static class StatisticsDeserializer implements JsonDeserializer<Statistics> {
        @Override
        public Statistics deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            Statistics statistics = null;
            // A reply that is not a JSON object, such as an array or a primitive, yields null
            // rather than an exception.
            if (jsonElement.isJsonObject()) {
                Log.d(TAG, jsonElement.toString());
                statistics = new Statistics();
                JsonObject rootObj = jsonElement.getAsJsonObject();
                if (rootObj.has("feedViews")) {
                    JsonElement elem = rootObj.get("feedViews");
                    if (elem != null) {
                        // getAsInt throws if the value cannot be read as a number, and nothing
                        // here catches it.
                        statistics.setFeedViews(elem.getAsInt());
                    }
                }
                if (rootObj.has("subscribers")) {
                    JsonElement elem = rootObj.get("subscribers");
                    if (elem != null) {
                        statistics.setSubscribers(elem.getAsInt());
                    }
                }
                if (rootObj.has("towns")) {
                    JsonElement elem = rootObj.get("towns");
                    if (elem != null) {
                        // The nested lists are parsed with a plain Gson, not the deserialization
                        // context. Town and Product therefore use Gson's reflective mapping, and
                        // no adapter registered on the outer Gson applies to them.
                        List<Town> towns = new Gson().fromJson(elem, new TypeToken<List<Town>>(){}.getType());
                        statistics.setTowns(towns);
                    }
                }
                if (rootObj.has("products")) {
                    JsonElement elem = rootObj.get("products");
                    if (elem != null) {
                        List<Product> products = new Gson().fromJson(elem, new TypeToken<List<Product>>(){}.getType());
                        statistics.setProducts(products);
                    }
                }
            }
            return statistics;
        }
    }
}
