/*
 * Models a user's subscription to a channel and syncs it with the subscriptions REST resource. A
 * new instance starts as a seller-channel subscription with default extra settings. save posts the
 * object as JSON and deleteOne removes it by its server id; on success, each updates the current
 * user's list of subscribed channel ids through AppFacade. findOneByChannel looks up an existing
 * subscription by channel. Every request uses bearer auth, and Gson converts to and from JSON.
 */
package com.valronix.fastore.models;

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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Subscription {
    public static final String RESOURCE_PATH = "api/subscriptions";
    private static final String TAG = "Subscription";
    /**
     * _id has no setter and is filled only when Gson parses a server reply. deleteOne and equals
     * therefore depend on an object that came from the server.
     */
    private String _id;
    private String channel;
    private String owner;
    private String channelType = "seller";
    private Extra extra = new Extra();

    /**
     * New subscriptions get these defaults: always on, a maximum distance of 1E07 and no active
     * tags. setProducts later replaces the tags.
     */
    public Subscription() {
        extra.setAlways(true);
        extra.setMaxDistance(1E07);
        extra.setActiveTags(new ArrayList<String>());
    }

    /**
     * Gson skips null fields by default, so a new object without _id posts only its non-null
     * fields. On success the channel id is appended to the current user's subscriptions and the
     * user is stored back. The reply is then parsed into a new Subscription for the callback, and
     * this object itself is left unchanged.
     */
    public void save(final Callback<Subscription, AppError> callback) {
        String json = getJsonString(this);
        RestifizerRequest request = prepareRequest();
        request.post(json, new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse response) {
                if (!response.hasError) {
                    User user = AppFacade.getInstance().getCurrentUser();
                    user.getSubscriptions().add(channel);
                    AppFacade.getInstance().setCurrentUser(user);
                    callback.onCompleted(getSubscription(response));
                }
                else {
                    callback.onError(new AppError(response.error));
                }
            }
        });
    }

    /**
     * Needs _id, so call it on an object returned by findOneByChannel or save, not on a freshly
     * built one. On success the channel id is removed from the current user's subscriptions.
     * List.remove with a String drops only the first matching entry.
     */
    public void deleteOne(final Callback<Boolean, AppError> callback) {
        RestifizerRequest request = prepareRequest();
        request.one(_id).delete(null, new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse response) {
                if (!response.hasError) {
                    User user = AppFacade.getInstance().getCurrentUser();
                    user.getSubscriptions().remove(channel);
                    AppFacade.getInstance().setCurrentUser(user);
                    callback.onCompleted(true);
                }
                else {
                    callback.onError(new AppError(response.error));
                }
            }
        });
    }


    /**
     * Filters the resource by channel id. A null or empty result list yields null. With one or
     * more matches the first one is returned, so with two matches the second is never seen.
     */
    public static void findOneByChannel(String channelId, final Callback<Subscription, AppError> callback) {
        RestifizerRequest request = prepareRequest();
        request.filter("channel", channelId).get(new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse response) {
                if (!response.hasError) {
                    List<Subscription> subscriptions = getSubscriptions(response);
                    if (subscriptions == null) {
                        callback.onCompleted(null);
                    }
                    else if (subscriptions.size() == 1) {
                        callback.onCompleted(subscriptions.get(0));
                    }
                    else if (subscriptions.size() == 0) {
                        callback.onCompleted(null);
                    }
                    else if (subscriptions.size() > 1) {
                        callback.onCompleted(subscriptions.get(0));
                    }
                    else {
                        callback.onCompleted(null);
                    }
                }
                else {
                    callback.onError(new AppError(response.error));
                }
            }
        });
    }

    /**
     * Parses the reply body as a JSON array of subscriptions using Gson's reflective mapping.
     */
    private static List<Subscription> getSubscriptions(RestifizerResponse response) {
        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<List<Subscription>>(){}.getType();
        return gson.fromJson(response.response, type);
    }

    private static String getJsonString(Subscription subscription) {
        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<Subscription>(){}.getType();
        return gson.toJson(subscription, type);
    }

    /**
     * Every subscription call uses bearer auth whatever the login state, whereas Statistics falls
     * back to client auth.
     */
    private static RestifizerRequest prepareRequest() {
        return Networking.getInstance().getRestifizerManager().resourceAt(RESOURCE_PATH).withBearerAuth();
    }

    private static Subscription getSubscription(RestifizerResponse response) {
        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<Subscription>() {}.getType();
        return gson.fromJson(response.response, type);
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public Extra getExtra() {
        return extra;
    }

    public void setExtra(Extra extra) {
        this.extra = extra;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * Replaces the active tags with the products' ids in list order. For example, two products
     * with ids a and b give the tags [a, b]. An empty list clears the tags, and a null list throws
     * NullPointerException from the for-each loop.
     */
    public void setProducts(List<Product> products) {
        List<String> ids = new ArrayList<>();
        for (Product product : products) ids.add(product.getId());
        extra.setActiveTags(ids);
    }

    @Override
    public String toString() {
        // Uses plain Gson, so the text matches the JSON body that save would post for this object.
        return new Gson().toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Subscription that = (Subscription) o;
        return _id != null ? _id.equals(that._id) : that._id == null;
    }

    @Override
    public int hashCode() {
        return _id != null ? _id.hashCode() : 0;
    }
}
