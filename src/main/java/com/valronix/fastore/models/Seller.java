/*
 * Models a seller's record on the server under api/sellers and holds its REST calls: create or
 * patch the whole record, patch one field, delete its picture, fetch one seller by id, and search
 * by location, products and title. Every request goes through prepareRequest for authentication.
 * Responses holding sellers are read with SellerDeserilizer, which builds a new Seller from known
 * keys rather than updating the caller. Bitmaps live in transient fields, which Gson skips, and
 * loadImage fills them lazily through Picasso, keyed by TYPE_FULL or TYPE_THUMB. Ownership checks
 * compare ids with the current seller held by AppFacade.
 */
package com.valronix.fastore.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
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

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Seller {

    private static final String TAG = "Seller";

    public static final String RESOURCE_PATH = "api/sellers";

    /**
     * Selectors for loadImage. Any value other than TYPE_FULL reads the thumbnail URL, but only
     * these two constants store the loaded bitmap.
     */
    public static final int TYPE_FULL = 1;
    public static final int TYPE_THUMB = 2;

    private boolean published;
    private String phone;
    private List<Product> products;
    private String description;
    private String _id;
    private String ownerId;

    private int balance;
    /**
     * Read by isUnpaid. The deserializer fills it only from a UTC timestamp that includes
     * milliseconds.
     */
    private Date expires;
    private boolean canPost;

    /**
     * Filled only when the server embeds the owner object; when the server sends just an id, only
     * ownerId is set.
     */
    private User owner;

    /**
     * Kept as a two-element array, latitude then longitude, the order setLocation writes and
     * getLocation reads back.
     */
    private double[] location;
    private String imageUrl;
    private String thumbUrl;
    private String locationDescription;

    private String title;
    private int picWidth;
    private int picHeight;

    private String pinnedFeed;

    private boolean postVK;
    private boolean postTwitter;
    private boolean postFB;
    private boolean postGP;
    private Date createdAt;

    /**
     * Transient, so Gson leaves these bitmaps out of the JSON sent by save and out of toString.
     */
    private transient Bitmap image;
    private transient Bitmap imageThumb;
    /**
     * Scratch slot shared by loadImage and its Picasso target. It first holds the cached bitmap
     * being checked, then the one just loaded.
     */
    private transient Bitmap tempBitmap;

    public Seller() {

    }

    public boolean isPostVK() {
        return postVK;
    }

    public void setPostVK(boolean postVK) {
        this.postVK = postVK;
    }

    public boolean isPostTwitter() {
        return postTwitter;
    }

    public void setPostTwitter(boolean postTwitter) {
        this.postTwitter = postTwitter;
    }

    public boolean isPostFB() {
        return postFB;
    }

    public void setPostFB(boolean postFB) {
        this.postFB = postFB;
    }

    public boolean isPostGP() {
        return postGP;
    }

    public void setPostGP(boolean postGP) {
        this.postGP = postGP;
    }

    public String getPinnedFeed() {
        return pinnedFeed;
    }

    public void setPinnedFeed(String pinnedFeed) {
        this.pinnedFeed = pinnedFeed;
    }

    public Bitmap getImageThumb() {
        return imageThumb;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getBalance() {
        return balance;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public boolean isCanPost() {
        return canPost;
    }

    public void setCanPost(boolean canPost) {
        this.canPost = canPost;
    }

    public boolean isUnpaid() {
        // True when no expiry is known or the current time is past it. An expiry equal to the
        // current millisecond still counts as paid.
        return expires == null || (new Date().getTime()) > expires.getTime();
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public LatLng getLocation() {
        // A missing array, or one whose length is not exactly two, gives null rather than a point.
        return location != null && location.length == 2 ? new LatLng(location[0], location[1]) : null;
    }

    public void setLocation(LatLng loc) {
        // Replaces the array with a new one; a null loc throws.
        location = new double[]{loc.latitude, loc.longitude};
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setImageUrl(String fullPicUrl) {
        this.imageUrl = fullPicUrl;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    public void setLocationDescription(String locationDescription) {
        this.locationDescription = locationDescription;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public List<Product> getProducts() {
        // Creates the list on first read so callers get a list they can add to. setProducts can
        // still put null back.
        if (products == null) {
            products = new ArrayList<>();
        }
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOwnerId(String userId) {
        this.ownerId = userId;
    }

    public int getPicWidth() {
        return picWidth;
    }

    public void setPicWidth(int picWidth) {
        this.picWidth = picWidth;
    }

    public int getPicHeight() {
        return picHeight;
    }

    public void setPicHeight(int picHeight) {
        this.picHeight = picHeight;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Bitmap getImage() {
        return image;
    }

    public void clearCache(Context c) {
        // Drops Picasso's cached copies of both pictures. Bitmaps already held in this object
        // stay, so loadImage still returns them without loading.
        if (imageUrl != null) {
            Picasso.with(c).invalidate(imageUrl);
        }

        if (thumbUrl != null) {
            Picasso.with(c).invalidate(thumbUrl);
        }
    }

    // Creates the seller when it has no id yet, otherwise patches the existing one
    public void save(final Callback<Seller, AppError> callback) {

        // Clearing the full bitmap makes the next loadImage with TYPE_FULL fetch the picture from
        // imageUrl again.
        setImage(null);
        // Gson omits null fields and the transient bitmaps, so only fields that are set are sent.
        String json = getJsonString(this);

        RestifizerCallback requestCallback = new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse result) {
                if (!result.hasError) {
                    // The reply is parsed into a new Seller, and this instance keeps its old
                    // values. The callback's seller is the one that carries an id assigned on
                    // creation.
                    Seller seller = fromJson(result.response);
                    callback.onCompleted(seller);
                } else {
                    callback.onError(new AppError(result.error));
                }
            }
        };

        RestifizerRequest request = prepareRequest(RESOURCE_PATH);
        // An empty id is treated like a missing one, so the record is created by POST rather than
        // patched.
        if (_id != null && !_id.isEmpty()) {
            request.one(_id).patch(json, requestCallback);

        } else {
            request.post(json, requestCallback);
        }
    }

    /**
     * Sends only one field; a null value is sent as JSON null. If put fails, the exception is
     * ignored and an empty object {} is sent.
     */
    public void saveField(final String fieldName, Object value, final Callback<Seller, AppError> callback) {

        // Clears the full bitmap, as save does, so the next full loadImage fetches it again.
        setImage(null);

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(fieldName, value != null ? value : JSONObject.NULL);
        } catch (JSONException e) {
        }

        RestifizerCallback requestCallback = new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse result) {
                if (!result.hasError) {
                    Seller seller = fromJson(result.response);
                    callback.onCompleted(seller);
                } else {
                    callback.onError(new AppError(result.error));
                }
            }
        };

        RestifizerRequest request = prepareRequest(RESOURCE_PATH);
        // Same id check as save: without an id, the single field is posted as a new seller.
        if (_id != null && !_id.isEmpty()) {
            request.one(_id).patch(jsonObject.toString(), requestCallback);

        } else {
            request.post(jsonObject.toString(), requestCallback);
        }
    }

    public static boolean isMySeller(Seller seller) {
        // False when either seller is missing. A passed seller with a null id throws, while a null
        // id on the current seller simply gives false.
        return AppFacade.getInstance().getCurrentSeller() != null
                && seller != null
                && seller.getId().equals(AppFacade.getInstance().getCurrentSeller().getId());
    }

    /**
     * Hands the bitmap for the given type to the callback, loading it through Picasso only when a
     * URL exists and no bitmap is held yet. When nothing needs loading, the callback runs at once,
     * with null if there is neither a URL nor a bitmap. The view only anchors the target through
     * its tag; the bitmap is not shown in it.
     */
    public void loadImage(final int type, final Context c, final View view, final Callback<Bitmap, AppError> callback) {

        Target target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                tempBitmap = bitmap;
                // Stores the loaded bitmap in the slot for this type, so later calls for the same
                // type return it without a network load.
                setImageOnType(type, bitmap);
                callback.onCompleted(tempBitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // Picasso gives no cause here, so the error carries none.
                callback.onError(new AppError());
            }
        };

        String imageUrl = null;

        if (type == TYPE_FULL) {
            imageUrl = this.imageUrl;
            // tempBitmap takes the bitmap already held for this type, and the check below uses it
            // to decide whether a load is needed.
            this.tempBitmap = this.image;
        } else {
            imageUrl = this.thumbUrl;
            this.tempBitmap = this.imageThumb;
        }

        if (imageUrl != null && tempBitmap == null) {
            Picasso.with(c)
                    .load(imageUrl)
                    .into(target);
            // Keeps a strong reference so the target is not garbage collected before loading finishes
            view.setTag(target);
        } else {
            // Any type other than TYPE_FULL returns the held thumbnail, matching the URL chosen
            // above.
            if (type == TYPE_FULL) {
                callback.onCompleted(this.image);
            } else {
                callback.onCompleted(this.imageThumb);
            }
        }
    }

    /**
     * Types other than the two constants store nothing, so a bitmap loaded for them is passed on,
     * never kept, and fetched again on the next call.
     */
    private void setImageOnType(int type, Bitmap image) {
        if (type == TYPE_FULL) {
            this.image = image;
        } else if (type == TYPE_THUMB) {
            this.imageThumb = image;
        }
    }

    public void removeImage(final Callback<Boolean, AppError> callback) {

        // Only a successful response clears imageUrl and reports success.
        RestifizerRequest request = prepareRequest(RESOURCE_PATH + "/" + _id + "/pic");
        // Sends DELETE with no body to api/sellers/{id}/pic. With a null id, the path contains the
        // text null.
        request.delete(null, new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse result) {
                if (!result.hasError) {
                    // The callback runs before imageUrl is cleared, so code in onCompleted still
                    // reads the old URL from this object.
                    callback.onCompleted(true);
                    imageUrl = null;
                } else {
                    callback.onError(new AppError(result.error));
                }
            }
        });
    }

    public static void findOneById(String id, final Callback<Seller, AppError> callback) {
        RestifizerRequest request = prepareRequest(RESOURCE_PATH);
        // Addresses api/sellers/{id}; the result is a new Seller built by SellerDeserilizer.
        RestifizerRequest requestWithOne = request.one(id);
        requestWithOne.get(new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse result) {
                if (!result.hasError) {
                    Seller seller = fromJson(result.response);
                    callback.onCompleted(seller);
                } else {
                    callback.onError(new AppError(result.error));
                }
            }
        });
    }

    // Without a location filter no request is made and the callback receives null
    public static void findAllByFilter(FilterList filter, String titleFilter, int page, int quantity, final Callback<List<Seller>, AppError> callback) {

        // Paging is set first. Filters are added to the same request only when a location fragment
        // exists.
        RestifizerRequest request = prepareRequest(RESOURCE_PATH).page(page, quantity);

        String locationFilter = null;
        if (filter != null) {
            locationFilter = filter.getLocationFilter();
        }

        if (locationFilter != null && !locationFilter.isEmpty()) {
            request.filter("location", locationFilter, false);

            // filter cannot be null here, because a location fragment only comes from a non-null
            // filter. Products narrow the search only together with a location.
            String productsFilter = filter.getProductsFilter();
            if (productsFilter != null) {
                request.filter("products", productsFilter, false);
            }

            if (titleFilter != null && !titleFilter.isEmpty()) {
                // The title match is a case-insensitive regex on the quoted text, so its
                // characters match literally.
                String filterString = "{\"$regex\":" + JSONObject.quote(Pattern.quote(titleFilter)) + ", \"$options\":\"i\"}";
                // For the text a.b the value is {"$regex":"\\Qa.b\\E", "$options":"i"}, which
                // matches that text anywhere in the title.
                request.filter("title", filterString, false);
            }

            request.get(new RestifizerCallback() {
                @Override
                public void onCallback(RestifizerResponse result) {
                    if (!result.hasError) {
                        // Each element of the response array goes through SellerDeserilizer.
                        ArrayList<Seller> sellers = getSellers(result);
                        callback.onCompleted(sellers);
                    } else {
                        callback.onError(new AppError(result.error));
                    }
                }
            });

        } else {
            callback.onCompleted(null);
        }
    }

    private static String getJsonString(Seller seller) {
        // Plain Gson without the deserializer: every non-null, non-transient field is written
        // under its Java name, including _id and the location array.
        Gson gson = new GsonBuilder().create();
        final Type type = new TypeToken<Seller>() {
        }.getType();
        Log.d("testJson", "getJsonString: " + gson.toJson(seller, type));
        return gson.toJson(seller, type);
    }

    public static Seller fromJson(String json) {
        // Registers SellerDeserilizer so owner may arrive either as an object or as an id. A JSON
        // value that is not an object yields null.
        Gson gson = new GsonBuilder().registerTypeAdapter(Seller.class, new SellerDeserilizer()).create();
        final Type type = new TypeToken<Seller>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    private static ArrayList<Seller> getSellers(RestifizerResponse result) {
        Gson gson = new GsonBuilder().registerTypeAdapter(Seller.class, new SellerDeserilizer()).create();
        final Type type = new TypeToken<List<Seller>>() {
        }.getType();
        List<Seller> sellers = gson.fromJson(result.response, type);
        // Gson builds an ArrayList for a List type by default, and this cast depends on that.
        return (ArrayList<Seller>) sellers;
    }

    private static RestifizerRequest prepareRequest(String path) {
        RestifizerRequest request = Networking.getInstance().getRestifizerManager().resourceAt(path);

        // Bearer authentication when a user is logged in, client authentication otherwise, chosen
        // when each request is built.
        if (AppFacade.getInstance().isLoggedIn()) {
            request.withBearerAuth();
        } else {
            request.withClientAuth();
        }
        return request;
    }

    @Override
    public String toString() {
        // Uses Gson without the deserializer; the transient bitmaps are left out here as well.
        return new Gson().toJson(this);
    }

    // Reads sellers from server JSON, where owner may be either an object or an id
    public static class SellerDeserilizer implements JsonDeserializer<Seller> {

        @Override
        public Seller deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            Seller seller = null;
            if (json.isJsonObject()) {
                seller = new Seller();
                JsonObject jobject = json.getAsJsonObject();

                // The same pattern of has, get and a typed getter repeats for each plain field
                // below.
                if (jobject.has("description")) {
                    JsonElement description = jobject.get("description");
                    if (description != null) {
                        seller.setDescription(description.getAsString());
                    }
                }

                if (jobject.has("phone")) {
                    JsonElement phone = jobject.get("phone");
                    if (phone != null) {
                        seller.setPhone(phone.getAsString());
                    }
                }

                if (jobject.has("published")) {
                    JsonElement published = jobject.get("published");
                    if (published != null) {
                        seller.setPublished(published.getAsBoolean());
                    }
                }

                if (jobject.has("products")) {
                    JsonElement products = jobject.get("products");
                    if (products != null) {
                        // A products value that cannot be read as a product list is skipped.
                        // products then stays null until getProducts creates an empty list.
                        try {
                            List<Product> productList = new Gson().fromJson(products, new TypeToken<List<Product>>() {
                            }.getType());
                            seller.setProducts(productList);
                        } catch (JsonSyntaxException e) {
                        }
                    }
                }

                if (jobject.has("_id")) {
                    JsonElement _id = jobject.get("_id");
                    if (_id != null) {
                        seller.setId(_id.getAsString());
                    }
                }

                if (jobject.has("locationDescription")) {
                    JsonElement locationDescription = jobject.get("locationDescription");
                    if (locationDescription != null) {
                        seller.setLocationDescription(locationDescription.getAsString());
                    }
                }

                if (jobject.has("owner")) {
                    JsonElement owner = jobject.get("owner");
                    // A JSON null owner prints as null and is skipped, leaving both owner and
                    // ownerId unset.
                    if (owner != null && !owner.toString().equals("null")) {
                        if (owner.isJsonObject()) {
                            // An embedded owner is parsed with plain Gson into a User, and ownerId
                            // is then copied from that user.
                            seller.setOwner(new GsonBuilder().create().fromJson(owner, User.class));
                            seller.setOwnerId(seller.getOwner().getId());
                        } else {
                            // Any owner value that is not an object is taken as a bare id string.
                            String userId = owner.getAsString();
                            seller.setOwnerId(userId);
                        }

                    }
                }

                if (jobject.has("title")) {
                    JsonElement title = jobject.get("title");
                    if (title != null) {
                        seller.setTitle(title.getAsString());
                    }
                }

                if (jobject.has("location")) {
                    JsonElement locElem = jobject.get("location");
                    if (locElem != null) {
                        // Reads the array with plain Gson; index 0 becomes latitude and index 1
                        // longitude, and an array shorter than two throws.
                        double[] loc = new Gson().fromJson(jobject.get("location"), new TypeToken<double[]>() {
                        }.getType());
                        seller.setLocation(new LatLng(loc[0], loc[1]));
                    }
                }

                if (jobject.has("imageUrl")) {
                    JsonElement picUrl = jobject.get("imageUrl");
                    if (picUrl != null) {
                        seller.setImageUrl(picUrl.getAsString());
                    }
                }

                if (jobject.has("thumbUrl")) {
                    JsonElement thumbUrl = jobject.get("thumbUrl");
                    if (thumbUrl != null) {
                        seller.setThumbUrl(thumbUrl.getAsString());
                    }
                }

                if (jobject.has("pinnedFeed")) {
                    JsonElement feedPost = jobject.get("pinnedFeed");
                    // A JSON null pinnedFeed is checked for explicitly and skipped.
                    if (feedPost != null && !feedPost.isJsonNull() && feedPost.getAsString() != null) {
                        seller.setPinnedFeed(feedPost.getAsString());
                    }
                }

                if (jobject.has("picWidth")) {
                    JsonElement picWidth = jobject.get("picWidth");
                    if (picWidth != null) {
                        seller.setPicWidth(picWidth.getAsInt());
                    }
                }

                if (jobject.has("picHeight")) {
                    JsonElement picHeight = jobject.get("picHeight");
                    if (picHeight != null) {
                        seller.setPicHeight(picHeight.getAsInt());
                    }
                }

                if (jobject.has("postVK")) {
                    JsonElement postVK = jobject.get("postVK");
                    if (postVK != null) {
                        seller.setPostVK(postVK.getAsBoolean());
                    }
                }

                if (jobject.has("postTwitter")) {
                    JsonElement postTwitter = jobject.get("postTwitter");
                    if (postTwitter != null) {
                        seller.setPostTwitter(postTwitter.getAsBoolean());
                    }
                }

                if (jobject.has("postFB")) {
                    JsonElement postFB = jobject.get("postFB");
                    if (postFB != null) {
                        seller.setPostFB(postFB.getAsBoolean());
                    }
                }

                if (jobject.has("postGP")) {
                    JsonElement postGP = jobject.get("postGP");
                    if (postGP != null) {
                        seller.setPostGP(postGP.getAsBoolean());
                    }
                }

                if (jobject.has("balance")) {
                    JsonElement balance = jobject.get("balance");
                    if (balance != null) {
                        // Read as a whole number of the server's balance units.
                        seller.setBalance(balance.getAsInt());
                    }
                }

                if (jobject.has("expires")) {
                    JsonElement expires = jobject.get("expires");
                    if (expires != null) {
                        try {
                            // The format needs milliseconds and a literal Z and is read as UTC.
                            // Text without the fractional seconds fails, is logged, and leaves
                            // expires null, so isUnpaid reports true.
                            SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                            inFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date d = inFormat.parse(expires.getAsString());
                            seller.setExpires(d);
                        } catch (ParseException e) {
                            Log.w(TAG, e);
                        }

                    }
                }
            }
            // Null when the input was not a JSON object.
            return seller;
        }
    }
}
