/*
 * Represents a product stored on the server under api/products and wraps the REST calls that
 * create a product, fetch several by id and search by name. Each call builds its request through
 * getRequest, which picks bearer or client authentication from the login state, and converts the
 * response body with Gson inside the request callback. The instance is serialized field by field,
 * so _id, name and count become the JSON keys the server reads and returns. Equality and hashing
 * use only the case-folded name.
 */
package com.valronix.fastore.models;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valronix.fastore.AppFacade;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.network.Networking;
import com.valronix.restifizer.RestifizerCallback;
import com.valronix.restifizer.RestifizerRequest;
import com.valronix.restifizer.RestifizerResponse;

import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class Product {

    private static final String TAG = "Product";

    public static final String RESOURSE_PATH = "api/products";

    /**
     * Named after the server's key, so Gson fills it straight from the response without any
     * mapping.
     */
    private String _id;
    private String name;
    private int count;

    public Product() {
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public void setName(String name) {
        // Stores the name lower-cased, so a name set here compares and hashes the same as its
        // lower-case form. A null name throws.
        this.name = name.toLowerCase();
    }

    public void save(final Callback<Product, AppError> callback) {

        // Gson leaves out null fields by default, so the id is sent only when set. The callback
        // receives the product parsed from the server's reply, and this instance is not updated.
        String json = getJsonString(this);
        Log.d(TAG, "json is " + json);
        RestifizerRequest request = getRequest(RESOURSE_PATH);
        request.post(json, new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse result) {
                if(!result.hasError){
                    Product product = getProduct(result);
                    callback.onCompleted(product);
                }
                else {
                    callback.onError(new AppError(result.error));
                }
            }
        });
    }

    public static void findAll(Collection<Product> products, final Callback<List<Product>, AppError> callback) {
        // Copies the collection into a list so ids can be read by index and the last id can skip
        // the trailing comma.
        List<Product> arr = new ArrayList<>(products);
        // Builds the id list by hand: ids x and y give {"$in": ["x", "y"]}, and an empty
        // collection gives {"$in": []}.
        String filterString = "{\"$in\": [";
        for (int i = 0; i < arr.size(); i++) {
            String productId = arr.get(i).getId();
            filterString += "\"" + productId + "\"";
            if (i != arr.size() - 1) {
                filterString += ", ";
            }
        }
        filterString += "]}";

        RestifizerRequest request = getRequest(RESOURSE_PATH);

        request.filter("_id", filterString, false);
        request.get(new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse result) {
                if(!result.hasError){
                    List<Product> products = getProducts(result);
                    callback.onCompleted(products);
                }
                else {
                    callback.onError(new AppError(result.error));
                }
            }
        });
    }

    // Case-insensitive regex search by product name
    public static void findProductsByName(String productName, final Callback<List<Product>, AppError> callback) {
        // The quoted pattern has no anchors, so any product whose name contains the text anywhere
        // matches.
        RestifizerRequest request = getRequest(RESOURSE_PATH);
        // JSONObject.quote escapes the name as a JSON string, and Pattern.quote makes its
        // characters match literally, so "a.b" does not match "axb".
        request.filter("name", "{\"$regex\": " + JSONObject.quote(Pattern.quote(productName)) + ", \"$options\":\"i\"}", false)
                .get(new RestifizerCallback() {
                    @Override
                    public void onCallback(RestifizerResponse result) {
                        if(!result.hasError){
                            List<Product> products = getProducts(result);
                            callback.onCompleted(products);
                        }
                        else {
                            callback.onError(new AppError(result.error));
                        }
                    }
                });
    }

    private static Product getProduct(RestifizerResponse result) {
        Gson gson = new GsonBuilder().create();
        final Type type = new TypeToken<Product>() {
        }.getType();
        // Parses the body of a single-object response into a new Product.
        return gson.fromJson(result.response, type);
    }

    private static List<Product> getProducts(RestifizerResponse result){
        Gson gson = new GsonBuilder().create();
        final Type type = new TypeToken<List<Product>>() {
        }.getType();
        // Expects a JSON array of products; a body that is not an array makes Gson throw inside
        // the callback.
        return gson.fromJson(result.response, type);
    }

    private static String getJsonString(Product product){

        Gson gson = new GsonBuilder().create();
        final Type type = new TypeToken<Product>() {}.getType();
        return gson.toJson(product, type);
    }

    private static RestifizerRequest getRequest(String path) {
        RestifizerRequest request = Networking.getInstance().getRestifizerManager().resourceAt(path);

        // A logged-in user's request carries the bearer token; otherwise the request uses client
        // authentication.
        if (AppFacade.getInstance().isLoggedIn()) {
            request.withBearerAuth();
        } else {
            request.withClientAuth();
        }
        return request;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Product) {
            // Equality compares names only, ignoring case, and hashCode hashes the lower-cased name
            // alone to match. A null name on the argument throws.
            return ((Product) obj).getName().equalsIgnoreCase(name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With a null name the hash is 31; otherwise it is 31 plus the hash of the lower-cased
        // name, which keeps it consistent with the case-insensitive equals.
        result = prime * result + ((name == null) ? 0 : name.toLowerCase().hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Returns the bare name, so a product with no name prints as null.
        return name;
    }
}
