/*
 * Holds a deal's fields and all of its server calls. Replies are read by getList or fromJson,
 * which share the Gson set up in getGson. save builds its JSON body by hand. Every request except
 * findAllMyFeeds goes through prepareRequest, which signs it as the user when logged in and as the
 * client otherwise. Results come back through Callback, with server errors wrapped in AppError.
 * The list getters create their lists on first use, so callers never get null from them.
 */
package com.valronix.fastore.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.valronix.fastore.AppFacade;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.network.Networking;
import com.valronix.restifizer.RestifizerCallback;
import com.valronix.restifizer.RestifizerRequest;
import com.valronix.restifizer.RestifizerResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * A news item ("deal") under api/feeds. The author is kept as a nested Seller, so the whole feed
 * survives a plain Gson round trip through intent extras; the bitmap cache is transient.
 */
public class Feed {

    private static final String TAG = "Feed";

    public static final String RESOURCE_PATH = "api/feeds";
    public static final String RESOURCE_PATH_MY = "api/feeds/my";

    /**
     * UTC to the millisecond with a literal Z; formatDate writes it and IsoDateDeserializer reads
     * it, so a saved date reads back the same.
     */
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Null or empty means the feed does not exist on the server yet, which makes save post instead
     * of patch.
     */
    private String _id;
    private Seller author;
    /**
     * Filled only from JSON, as it has no setter.
     */
    private String authorId;
    private String description;
    private String imageUrl;
    private Date publishAt;
    private List<Product> products;
    private List<String> likes;
    private List<String> dislikes;
    /**
     * Stored on their own and not derived here from the lengths of the id lists.
     */
    private int likesCounter;
    private int dislikesCounter;

    /**
     * Transient, so Gson skips it both ways; loadImage fills it.
     */
    private transient Bitmap image;

    public Feed() {
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public Seller getAuthor() {
        return author;
    }

    public void setAuthor(Seller author) {
        this.author = author;
    }

    public String getAuthorId() {
        return authorId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Product> getProducts() {
        // Returns the field itself, so products added through it are part of what save sends.
        if (products == null) {
            products = new ArrayList<>();
        }
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Date getPublishAt() {
        return publishAt;
    }

    public void setPublishAt(Date publishAt) {
        this.publishAt = publishAt;
    }

    /**
     * Scheduled for later: the publish time is still in the future.
     */
    public boolean isDeferred() {
        // Compared with the device clock at each call, so the answer turns false once the time
        // passes.
        return publishAt != null && publishAt.after(new Date());
    }

    public String getPublishString() {
        if (publishAt == null) {
            return "";
        }
        // Device time zone and pattern, for display only, unlike the UTC format sent to the
        // server.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(publishAt);
    }

    public List<String> getLikes() {
        if (likes == null) {
            likes = new ArrayList<>();
        }
        return likes;
    }

    public void setLikes(List<String> likes) {
        this.likes = likes;
    }

    public List<String> getDislikes() {
        if (dislikes == null) {
            dislikes = new ArrayList<>();
        }
        return dislikes;
    }

    public void setDislikes(List<String> dislikes) {
        this.dislikes = dislikes;
    }

    public int getLikesCounter() {
        return likesCounter;
    }

    public void setLikesCounter(int likesCounter) {
        this.likesCounter = likesCounter;
    }

    public int getDislikesCounter() {
        return dislikesCounter;
    }

    public void setDislikesCounter(int dislikesCounter) {
        this.dislikesCounter = dislikesCounter;
    }

    public void clearCache(Context c) {
        // Evicts this URL from Picasso's cache so its next load fetches it again; without a URL it
        // does nothing.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Picasso.with(c).invalidate(imageUrl);
        }
    }

    /**
     * Delivers the cached bitmap, or null when there is no image URL; otherwise downloads it
     * through Picasso and caches it. The view holds the target until the download ends.
     */
    public void loadImage(Context c, View view, final Callback<Bitmap, AppError> callback) {
        // A cached bitmap wins; with no URL the callback gets null at once on the calling thread.
        if (image != null || imageUrl == null || imageUrl.isEmpty()) {
            callback.onCompleted(image);
            return;
        }

        Target target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Keeping the bitmap lets later calls answer straight away without Picasso.
                image = bitmap;
                callback.onCompleted(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                callback.onError(new AppError());
            }
        };

        Picasso.with(c)
                .load(imageUrl)
                .into(target);
        // Picasso holds a Target only weakly, so without this reference the anonymous target could
        // be collected before either callback runs.
        view.setTag(target);
    }

    // Creates the feed when it has no id yet, otherwise patches the existing one
    public void save(final Callback<Feed, AppError> callback) {
        JSONObject json = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null description is left
            // out of the body.
            json.put("description", description);
            // An empty URL tells the server the image was removed
            json.put("imageUrl", imageUrl != null ? imageUrl : "");
            if (publishAt != null) {
                // Sent as a UTC ISO string; left out when null.
                json.put("publishAt", formatDate(publishAt));
            }
            JSONArray productsJson = new JSONArray();
            for (Product product : getProducts()) {
                JSONObject productJson = new JSONObject();
                // A product without an id is sent by name alone.
                if (product.getId() != null) {
                    productJson.put("_id", product.getId());
                }
                productJson.put("name", product.getName());
                productsJson.put(productJson);
            }
            json.put("products", productsJson);
        } catch (JSONException e) {
            // A failed put is only logged, and the request still goes out with whatever was added
            // before it.
            Log.w(TAG, e);
        }

        RestifizerCallback requestCallback = new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse result) {
                if (!result.hasError) {
                    // The reply is parsed into a new Feed; this object is left unchanged.
                    callback.onCompleted(fromJson(result.response));
                } else {
                    callback.onError(new AppError(result.error));
                }
            }
        };

        RestifizerRequest request = prepareRequest(RESOURCE_PATH);
        if (_id != null && !_id.isEmpty()) {
            // An existing feed is sent as a PATCH to api/feeds/<id> carrying the whole body.
            request.one(_id).patch(json.toString(), requestCallback);
        } else {
            request.post(json.toString(), requestCallback);
        }
    }

    /**
     * Deletes by the current _id; the result is true on success.
     */
    public void deleteOne(final Callback<Boolean, AppError> callback) {
        prepareRequest(RESOURCE_PATH).one(_id).delete(null, new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse result) {
                if (!result.hasError) {
                    callback.onCompleted(true);
                } else {
                    callback.onError(new AppError(result.error));
                }
            }
        });
    }

    // The result is the feed's new list of liking user ids
    public void like(Callback<ArrayList<String>, AppError> callback) {
        vote("like", callback);
    }

    // The result is the feed's new list of disliking user ids
    public void dislike(Callback<ArrayList<String>, AppError> callback) {
        vote("dislike", callback);
    }

    private void vote(String action, final Callback<ArrayList<String>, AppError> callback) {
        // Posts an empty body to api/feeds/<id>/like or api/feeds/<id>/dislike.
        prepareRequest(RESOURCE_PATH + "/" + _id + "/" + action).post("", new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse result) {
                if (!result.hasError) {
                    // Plain Gson is enough, as the reply is a JSON array of id strings with no
                    // dates or sellers.
                    ArrayList<String> ids = new Gson().fromJson(result.response, new TypeToken<ArrayList<String>>() {
                    }.getType());
                    callback.onCompleted(ids);
                } else {
                    callback.onError(new AppError(result.error));
                }
            }
        });
    }

    public static void findOne(String id, final Callback<Feed, AppError> callback) {
        prepareRequest(RESOURCE_PATH).one(id).get(new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse result) {
                if (!result.hasError) {
                    callback.onCompleted(fromJson(result.response));
                } else {
                    callback.onError(new AppError(result.error));
                }
            }
        });
    }

    /**
     * Feeds of sellers near the filter's location, narrowed by its products and by the search
     * text in the description. Without a location no request is made and the callback receives
     * null, as Seller.findAllByFilter does.
     */
    public static void findAllByFilter(FilterList filter, String search, int page, int perPage, Callback<List<Feed>, AppError> callback) {
        String locationFilter = null;
        if (filter != null) {
            locationFilter = filter.getLocationFilter();
        }
        // An empty location string counts as no location.
        if (locationFilter == null || locationFilter.isEmpty()) {
            callback.onCompleted(null);
            return;
        }

        RestifizerRequest request = prepareRequest(RESOURCE_PATH).page(page, perPage);
        request.filter("location", locationFilter, false);
        addProductsAndSearch(request, filter, search);
        getList(request, callback);
    }

    /**
     * Feeds of the sellers the user is subscribed to, narrowed by the filter's products and the
     * search text. Needs a logged-in user.
     */
    public static void findAllMyFeeds(FilterList filter, String search, int page, int perPage, Callback<List<Feed>, AppError> callback) {
        // Built without prepareRequest, so it always carries the user's bearer token.
        RestifizerRequest request = Networking.getInstance().getRestifizerManager()
                .resourceAt(RESOURCE_PATH_MY)
                .withBearerAuth()
                .page(page, perPage);
        addProductsAndSearch(request, filter, search);
        getList(request, callback);
    }

    // The filter may be null; the seller's pinned feed is not among the results
    public static void findAllByAuthorId(Seller author, FilterList filter, int page, int perPage, Callback<List<Feed>, AppError> callback) {
        RestifizerRequest request = prepareRequest(RESOURCE_PATH).page(page, perPage);
        request.filter("author", author.getId());
        // A null search adds no description filter.
        addProductsAndSearch(request, filter, null);
        getList(request, callback);
    }

    // The seller's newest feed, or null when there is none
    public static void findLastFeed(String sellerId, final Callback<Feed, AppError> callback) {
        // Asks for page 1 with one item per page and keeps whatever the server lists first.
        RestifizerRequest request = prepareRequest(RESOURCE_PATH).page(1, 1);
        request.filter("author", sellerId);
        getList(request, new Callback<List<Feed>, AppError>() {
            @Override
            public void onCompleted(List<Feed> result) {
                // getList never hands over null, since it replaces a null parse with an empty
                // list.
                callback.onCompleted(result.isEmpty() ? null : result.get(0));
            }

            @Override
            public void onError(AppError error) {
                callback.onError(error);
            }
        });
    }

    private static void addProductsAndSearch(RestifizerRequest request, FilterList filter, String search) {
        if (filter != null) {
            String productsFilter = filter.getProductsFilter();
            // A null products filter adds nothing; an empty string is still sent.
            if (productsFilter != null) {
                request.filter("products", productsFilter, false);
            }
        }
        if (search != null && !search.isEmpty()) {
            // Pattern.quote wraps the text in \Q and \E so regex characters match literally,
            // JSONObject.quote escapes it as a JSON string, and option i ignores case; the search
            // a.b becomes {"$regex":"\\Qa.b\\E", "$options":"i"}.
            String filterString = "{\"$regex\":" + JSONObject.quote(Pattern.quote(search)) + ", \"$options\":\"i\"}";
            request.filter("description", filterString, false);
        }
    }

    private static void getList(RestifizerRequest request, final Callback<List<Feed>, AppError> callback) {
        request.get(new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse result) {
                if (!result.hasError) {
                    List<Feed> feeds = getGson().fromJson(result.response, new TypeToken<List<Feed>>() {
                    }.getType());
                    // Gson gives null for an empty body; it becomes an empty list so callers need
                    // not check.
                    callback.onCompleted(feeds != null ? feeds : new ArrayList<Feed>());
                } else {
                    callback.onError(new AppError(result.error));
                }
            }
        });
    }

    private static Feed fromJson(String json) {
        return getGson().fromJson(json, Feed.class);
    }

    /**
     * Server JSON: dates are UTC ISO strings, and the author is read by Seller's own deserializer.
     */
    private static Gson getGson() {
        return new GsonBuilder()
                .registerTypeAdapter(Seller.class, new Seller.SellerDeserilizer())
                .registerTypeAdapter(Date.class, new IsoDateDeserializer())
                .create();
    }

    private static String formatDate(Date date) {
        // Locale.US keeps the digits ASCII on any device, and a new SimpleDateFormat is made on
        // each call because the class is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static class IsoDateDeserializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // A string that does not match the exact pattern, such as one without the
                // milliseconds part, gives a null date instead of failing the whole parse.
                return format.parse(json.getAsString());
            } catch (ParseException e) {
                Log.w(TAG, e);
                return null;
            }
        }
    }

    private static RestifizerRequest prepareRequest(String path) {
        RestifizerRequest request = Networking.getInstance().getRestifizerManager().resourceAt(path);

        // Chosen when each request is made, so the same call is signed differently before and
        // after login.
        if (AppFacade.getInstance().isLoggedIn()) {
            request.withBearerAuth();
        } else {
            request.withClientAuth();
        }
        return request;
    }
}
