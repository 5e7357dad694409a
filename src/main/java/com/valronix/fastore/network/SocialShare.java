/*
 * Builds the title, text, link and image of a feed post for the social share helpers. The title is
 * a localised prefix plus the author's title. The description is the feed text followed by
 * hashtags of its products. The link is the deep-link prefix plus the author id. With a null feed,
 * every field stays null.
 */
package com.valronix.fastore.network;

import android.content.Context;

import com.valronix.fastore.R;
import com.valronix.fastore.models.Feed;
import com.valronix.fastore.models.Product;

import java.util.List;

public class SocialShare {

    private String title;
    private String description;
    private String contentUrl;
    private String imageUrl;
    private String photoName;

    public SocialShare(Context context, Feed feed, String photoName) {
        if (feed != null) {
            this.title = String.format("%s %s",context.getString(R.string.social_shared_news), feed.getAuthor().getTitle());
            this.description = String.format("%s %s", feed.getDescription(), getTagString(feed.getProducts()));
            this.imageUrl = feed.getImageUrl();
            this.contentUrl = String.format("%s%s",context.getString(R.string.social_deep_link), feed.getAuthor().getId());
            // photoName is kept only when a feed is given.
            this.photoName = photoName;
        }
    }

    /**
     * Joins product names as hashtags separated by single spaces, with spaces inside a name turned
     * into underscores. For example, "Red Shoe" and "Hat" give "#Red_Shoe #Hat". An empty list
     * gives an empty string.
     */
    private String getTagString(List<Product> products) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < products.size(); i++) {
            result.append("#");
            String buf = products.get(i).getName();
            buf = buf.replace(" ", "_");
            result.append(buf);
            if (i != products.size() - 1)
                result.append(" ");
        }
        return result.toString();
    }

    public String getPhotoName() {
        return photoName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }
}
