/*
 * Models an app user and wraps the REST calls that read or change it. Each call builds a request
 * with prepareRequest on the shared Restifizer manager, picks bearer or client authentication,
 * sends a JSON body built with org.json or Gson, and reports to a Callback with either a value or
 * an AppError. Responses that describe a user go through getOneUser, which parses them with
 * UserDeserializer instead of Gson's reflection. The deserializer fills only the keys it knows and
 * that are present, so other fields keep their defaults. Login state from AppFacade picks the
 * authentication mode and decides whether save creates or updates.
 */
package com.valronix.fastore.models;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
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
import com.valronix.fastore.network.AuthInterface;
import com.valronix.fastore.network.Networking;
import com.valronix.restifizer.RestifizerCallback;
import com.valronix.restifizer.RestifizerRequest;
import com.valronix.restifizer.RestifizerResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public static final String PROVIDER_LOCAL = "local";

    public static final String RESOURCE_PATH = "api/users";
    public static final String VERIFY_PATH = RESOURCE_PATH + "/verify-email";
    public static final String VERIFICATION_PATH = RESOURCE_PATH + "/request-verification";
    public static final String FORGOT_PATH = RESOURCE_PATH + "/forgot";
    public static final String FORGOT_RESET_PATH = RESOURCE_PATH + "/reset/";
    public static final String LOGOUT_PATH = RESOURCE_PATH + "/logout";

    private static final String TAG = "User";

    /**
     * Server identifier. When it is non-empty and a session is logged in, save updates the current
     * user instead of creating one.
     */
    private String _id;
    /**
     * The three lists start empty, so their getters return an empty list until a setter or the
     * deserializer replaces them.
     */
    private List<String> subscriptions = new ArrayList<>();
    private List<String> likes = new ArrayList<>();
    private List<String> dislikes = new ArrayList<>();
    private boolean emailVerified;
    private String username;
    private String name;
    private String phone;
    private String password;
    /**
     * Held as a two-element array, latitude then longitude. Default Gson writes it in this array
     * form when save serializes the user.
     */
    private double[] homeLocation;
    private String provider;

    /**
     * These flags are set from the keys of linkedAccounts in the deserializer or by name through
     * setSocialAttached.
     */
    private boolean isFacebookAttached;
    private boolean isGoogleAttached;
    private boolean isTwitterAttached;
    private boolean isVkAttached;

    private boolean socialPassword;
    private String placeId;

    public User() {}

    public String getId() {
        return _id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isFacebookAttached() {
        return isFacebookAttached;
    }

    public void setFacebookAttached(boolean facebookAttached) {
        isFacebookAttached = facebookAttached;
    }

    public boolean isSocialPassword() {
        return socialPassword;
    }

    public void setSocialPassword(boolean socialPassword) {
        this.socialPassword = socialPassword;
    }

    public boolean isGoogleAttached() {
        return isGoogleAttached;
    }

    public void setGoogleAttached(boolean googleAttached) {
        isGoogleAttached = googleAttached;
    }

    public boolean isTwitterAttached() {
        return isTwitterAttached;
    }

    public void setTwitterAttached(boolean twitterAttached) {
        isTwitterAttached = twitterAttached;
    }

    public boolean isVkAttached() {
        return isVkAttached;
    }

    public void setVkAttached(boolean vkAttached) {
        isVkAttached = vkAttached;
    }

    public List<String> getSubscriptions() {
        return this.subscriptions;
    }

    public void setSubscriptions(List<String> subscriptions) {
        this.subscriptions = subscriptions;
    }

    /**
     * Rebuilds a LatLng only when exactly two values are stored. For example, {52.5, 13.4} gives
     * LatLng(52.5, 13.4), while a null or wrongly sized array returns null.
     */
    public LatLng getHomeLocation() {
        LatLng loc = null;
        if (homeLocation != null && homeLocation.length == 2) {
            loc = new LatLng(homeLocation[0], homeLocation[1]);
        }
        return loc;
    }

    public void setId(String id) {
        this._id = id;
    }

    /**
     * A null argument is ignored, so this setter cannot clear a stored location.
     */
    public void setHomeLocation(LatLng homeLocation) {
        if (homeLocation != null) {
            this.homeLocation = new double[]{homeLocation.latitude, homeLocation.longitude};
        }
    }

    /**
     * Backed by the emailVerified field, so that is the key default Gson writes for this flag when
     * saving.
     */
    public boolean isVerified() {
        return emailVerified;
    }

    public void setVerified(boolean verified) {
        this.emailVerified = verified;
    }

    public List<String> getDislikes() {
        return dislikes;
    }

    public void setDislikes(List<String> dislikes) {
        this.dislikes = dislikes;
    }

    public List<String> getLikes() {
        return likes;
    }

    public void setLikes(List<String> likes) {
        this.likes = likes;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    /**
     * Fetches api/users/{userId}. A logged-in session sends the bearer token and otherwise client
     * credentials are used. On success the body is parsed by getOneUser; on failure the response
     * error is wrapped in an AppError.
     */
    public static void findById(String userId, Callback<User, AppError> callback) {
        RestifizerRequest request = prepareRequest(RESOURCE_PATH);
        if (AppFacade.getInstance().isLoggedIn()) {
            request.withBearerAuth();
        } else {
            request.withClientAuth();
        }
        request.one(userId).get(new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse response) {
                if (!response.hasError) {
                    callback.onCompleted(getOneUser(response));
                } else {
                    callback.onError(new AppError(response.error));
                }
            }
        });
    }

    /**
     * The JSON body is built first, from the fields as they are at call time.
     */
    public void save(Callback<User, AppError> callback) {
        String json = getJsonString(this);

        RestifizerCallback restifizerCallback = new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse response) {
                if (!response.hasError) {
                    callback.onCompleted(getOneUser(response));
                } else {
                    callback.onError(new AppError(response.error));
                }
            }
        };

        RestifizerRequest request = prepareRequest(RESOURCE_PATH);

        if (AppFacade.getInstance().isLoggedIn()) {
            request.withBearerAuth();
        } else {
            request.withClientAuth();
        }

        // An existing user of a logged-in session is updated, otherwise a new one is created
        if (AppFacade.getInstance().isLoggedIn()
                && _id != null && !_id.isEmpty()) {
            // Updates target api/users/me, so the server picks the user from the bearer token, not
            // from _id. For example, logged in with _id "u1" gives PATCH api/users/me.
            request.one("me").patch(json, restifizerCallback);
        } else {
            // Reached when logged out or when _id is null or empty, giving POST api/users, under
            // client auth if logged out.
            request.post(json, restifizerCallback);
        }

    }

    /**
     * Always uses bearer auth on api/users/me with an empty body, so it acts on the logged-in
     * account whatever this object's _id holds. Success reports true.
     */
    public void delete(Callback<Boolean, AppError> callback) {
        RestifizerRequest request = prepareRequest(RESOURCE_PATH);
        request
                .one("me")
                .withBearerAuth()
                .delete("", new RestifizerCallback() {
                    @Override
                    public void onCallback(RestifizerResponse response) {
                        if (!response.hasError) {
                            callback.onCompleted(true);
                        } else {
                            callback.onError(new AppError(response.error));
                        }
                    }
                });
    }

    /**
     * Registers a device id with a PUT to the path held in Auth.RESOURCE_PATH_FCM. The callback is
     * null, so the caller gets no result.
     */
    public void saveDeviceId(String id) {
        JSONObject json = new JSONObject();
        try {
            // The key is a non-null literal and the value is a string, so put does not throw here.
            // The catch only satisfies the checked exception.
            json.put("deviceId", id);
        } catch (JSONException e) {}
        String url = Auth.RESOURCE_PATH_FCM;
        RestifizerRequest request = prepareRequest(url);
        if (AppFacade.getInstance().isLoggedIn()) {
            request.withBearerAuth();
        } else {
            request.withClientAuth();
        }
        request.put(json.toString(), null);
    }

    /**
     * Posts {"username": ...} to api/users/forgot under client auth, since the user is not logged
     * in at this point. Success reports true.
     */
    public static void forgotPassword(String username, Callback<Boolean, AppError> callback) {
        RestifizerRequest request = prepareRequest(FORGOT_PATH);
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
        } catch (JSONException e) {

        }
        request.withClientAuth().post(json.toString(), new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse response) {
                if (!response.hasError) {
                    callback.onCompleted(true);
                } else {
                    callback.onError(new AppError(response.error));
                }
            }
        });
    }

    /**
     * The code is appended directly to the reset path, so "abc" gives api/users/reset/abc.
     */
    public static void resetPassword(String code, String password, Callback<Boolean, AppError> callback) {
        RestifizerRequest request = prepareRequest(FORGOT_RESET_PATH + code);
        JSONObject json = new JSONObject();
        try {
            json.put("newPassword", password);
            // Both fields carry the same value, so this body never holds mismatched passwords.
            json.put("verifyPassword", password);
        } catch (JSONException e) {

        }
        request.withClientAuth().post(json.toString(), new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse response) {
                if (!response.hasError) {
                    callback.onCompleted(true);
                } else {
                    callback.onError(new AppError(response.error));
                }
            }
        });
    }

    /**
     * Posts the username to api/users/request-verification with client auth and logs the raw
     * response at debug level before reporting. It reads no fields of this object.
     */
    public void verificationStart(String username, Callback<Boolean, AppError> callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RestifizerRequest request = prepareRequest(VERIFICATION_PATH);
        request.withClientAuth().post(json.toString(), new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse response) {
                Log.d(TAG, "response " + response.response);
                if (!response.hasError) {
                    callback.onCompleted(true);
                } else {
                    callback.onError(new AppError(response.error));
                }
            }
        });
    }

    /**
     * The code becomes the last path segment, so "x1" gives POST api/users/verify-email/x1 with an
     * empty body and client auth.
     */
    public void verify(String code, Callback<Boolean, AppError> callback) {
        String url = VERIFY_PATH + "/" + code;
        RestifizerRequest request = prepareRequest(url);
        request.withClientAuth().post("", new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse response) {
                if (!response.hasError) {
                    callback.onCompleted(true);
                } else {
                    callback.onError(new AppError(response.error));
                }
            }
        });
    }

    /**
     * Sends the FCM token from AppFacade to api/users/logout with bearer auth. The callback is
     * null, so the result is not observed.
     */
    public void logout() {
        JSONObject json = new JSONObject();
        try {
            // If the token is null, org.json's put leaves the key out and the body becomes {}.
            json.put("token", AppFacade.getInstance().getFCMToken());
        } catch (JSONException e) {
            Log.w(TAG, "logout: ", e);
        }
        RestifizerRequest request = prepareRequest(LOGOUT_PATH);
        request.withBearerAuth().post(json.toString(), null);
    }

    /**
     * Builds a Gson with UserDeserializer registered, so parsing goes through it instead of Gson's
     * field reflection. The TypeToken resolves to User itself, and the raw response string is what
     * gets parsed.
     */
    private static User getOneUser(RestifizerResponse response) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(User.class, new UserDeserializer())
                .create();

        Type userType = new TypeToken<User>(){}.getType();
        return gson.fromJson(response.response, userType);
    }

    /**
     * Default Gson writes every non-transient field under its Java name, such as _id,
     * emailVerified, isFacebookAttached and password when set. Null fields are left out, and
     * homeLocation is written as an array.
     */
    private static String getJsonString(User user) {
        Gson gson = new GsonBuilder().create();
        Type userType = new TypeToken<User>(){}.getType();
        return gson.toJson(user, userType);
    }

    /**
     * Every request comes from the Restifizer manager of the Networking singleton. Paths are
     * passed as given, without a leading slash.
     */
    private static RestifizerRequest prepareRequest(String url) {
        return Networking.getInstance().getRestifizerManager()
                .resourceAt(url);
    }

    /**
     * Sends the provider's JSON from auth to its own link path with PUT and bearer auth. Success
     * reports true.
     */
    public void link(AuthInterface auth, Callback<Boolean, AppError> callback) {
        prepareRequest(auth.getLinkPath())
                .withBearerAuth()
                .put(auth.getJsonAuth(), new RestifizerCallback() {
                    @Override
                    public void onCallback(RestifizerResponse response) {
                        if (!response.hasError) {
                            callback.onCompleted(true);
                        } else {
                            callback.onError(new AppError(response.error));
                        }
                    }
                });
    }

    /**
     * Sends DELETE with a null body to the path the caller gives, under bearer auth.
     */
    public void unlink(String path, Callback<Boolean, AppError> callback) {
        prepareRequest(path).withBearerAuth().delete(null, new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse response) {
                if (!response.hasError) {
                    callback.onCompleted(false);
                } else {
                    callback.onError(new AppError(response.error));
                }
            }
        });
    }

    /**
     * Matches the same lowercase names that the deserializer reads from linkedAccounts. Any other
     * name changes nothing. socialName must be non-null, because equals is called on it.
     */
    public void setSocialAttached(String socialName, boolean attached) {
        if (socialName.equals("facebook")) {
            isFacebookAttached = attached;
        } else if (socialName.equals("google")) {
            isGoogleAttached = attached;
        } else if (socialName.equals("twitter")) {
            isTwitterAttached = attached;
        } else if (socialName.equals("vk")) {
            isVkAttached = attached;
        }
    }

    /**
     * True when username is null or empty, homeLocation was never set, or placeId is null or
     * empty. For example, username "ann" and placeId "p1" with no location gives true. Name and
     * phone are not checked.
     */
    public boolean isDataInvalid() {
        if (username == null || username.isEmpty()
                || homeLocation == null
                || placeId == null || placeId.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads only the keys listed below, each one only if present. Anything absent keeps the value
     * the User constructor and field initialisers give it.
     */
    public static class UserDeserializer implements JsonDeserializer<User> {

        @Override
        public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            User user = null;

            // Input that is not a JSON object, such as an array or a string, yields null.
            // getOneUser passes that null to callers.
            if (!json.isJsonObject()) return user;

            user = new User();
            JsonObject jsonObject = json.getAsJsonObject();
            JsonElement elem;

            if (jsonObject.has("_id")) {
                user.setId(jsonObject.get("_id").getAsString());
            }

            // Checked before emailVerified, so a present emailVerified key below overrides this.
            // For example, a null token with emailVerified false ends as false.
            if (jsonObject.has("emailVerificationToken")) {
                elem = jsonObject.get("emailVerificationToken");

                // No pending verification token means the e-mail is verified
                if (elem == null || elem.toString().equals("null")
                        || elem.toString().isEmpty()) {
                    user.setVerified(true);
                }
            }

            if (jsonObject.has("emailVerified")) {
                elem = jsonObject.get("emailVerified");

                if (elem != null) {
                    user.setVerified(elem.getAsBoolean());
                }
            }

            if (jsonObject.has("username")) {
                elem = jsonObject.get("username");

                // For a JSON null, toString() is "null", so the key is skipped and the field stays
                // null. Calling getAsString on a JsonNull would throw.
                if (elem != null && !elem.toString().equals("null")) {
                    user.setUsername(elem.getAsString());
                }

            }

            if (jsonObject.has("provider")) {
                elem = jsonObject.get("provider");

                if (elem != null && !elem.toString().equals("null")) {
                    user.setProvider(elem.getAsString());
                }

            }

            if (jsonObject.has("name")) {
                elem = jsonObject.get("name");

                if (elem != null && !elem.toString().equals("null")) {
                    user.setName(elem.getAsString());
                }
            }

            if (jsonObject.has("phone")) {
                elem = jsonObject.get("phone");
                if (elem != null && !elem.toString().equals("null")) {
                    user.setPhone(elem.getAsString());
                }
            }

            if (jsonObject.has("homeLocation")) {
                elem = jsonObject.get("homeLocation");

                // A JSON null (no home location yet) is skipped like the null string fields.
                if (elem != null && !elem.toString().equals("null")) {
                    // Parsed by a plain Gson into a double array. The first two entries become
                    // latitude and longitude, and setHomeLocation stores them again as an array.
                    double[] list = new Gson().fromJson(jsonObject.get("homeLocation"),
                            new TypeToken<double[]>(){}.getType());

                    user.setHomeLocation(new LatLng(list[0], list[1]));
                }
            }

            if (jsonObject.has("subscriptions")) {
                elem = jsonObject.get("subscriptions");

                if (elem != null) {
                    // Parsed by a plain Gson into a list of strings that replaces the empty
                    // default.
                    List<String> list = new Gson().fromJson(elem,
                            new TypeToken<List<String>>(){}.getType());

                    user.setSubscriptions(list);
                }
            }

            if (jsonObject.has("linkedAccounts")) {
                // Attachment depends only on whether each key exists, not on its value. For
                // example, {"facebook": {...}, "vk": {}} sets facebook and vk to true and google
                // and twitter to false.
                JsonObject socJson = jsonObject.getAsJsonObject("linkedAccounts");
                if (socJson != null) {
                    user.setFacebookAttached(socJson.has("facebook"));
                    user.setGoogleAttached(socJson.has("google"));
                    user.setTwitterAttached(socJson.has("twitter"));
                    user.setVkAttached(socJson.has("vk"));
                }
            }

            if (jsonObject.has("socialPassword")) {
                elem = jsonObject.get("socialPassword");

                if (elem != null) {
                    // Read with getAsBoolean, so the JSON value must be a boolean or a string of
                    // one.
                    user.setSocialPassword(elem.getAsBoolean());
                }
            }

            if (jsonObject.has("likes")) {
                elem = jsonObject.get("likes");

                // An empty array "[]" is skipped and the default empty list kept. For example,
                // ["p1","p2"] replaces it with a two-item list.
                if (elem != null && !elem.toString().equals("[]")) {
                    List<String> likes = new Gson().fromJson(elem,
                            new TypeToken<List<String>>(){}.getType());

                    user.setLikes(likes);
                }
            }

            if (jsonObject.has("dislikes")) {
                elem = jsonObject.get("dislikes");

                if (elem != null && !elem.toString().equals("[]")) {
                    // Follows the same rule as likes: only a non-empty array replaces the default
                    // list.
                    List<String> dislikes = new Gson().fromJson(elem,
                            new TypeToken<List<String>>(){}.getType());

                    user.setDislikes(dislikes);
                }
            }

            if (jsonObject.has("placeId")) {
                elem = jsonObject.get("placeId");
                // Uses the same null-string rule as username, so a JSON null leaves placeId null,
                // and isDataInvalid then reports true.
                if (elem != null && !elem.toString().equals("null")) {
                    user.setPlaceId(elem.getAsString());
                }
            }

            return user;
        }
    }
}
