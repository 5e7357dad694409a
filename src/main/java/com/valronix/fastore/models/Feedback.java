/*
 * Builds a feedback message and posts it to the feedbacks endpoint. The constructor gathers device
 * details into appData once. save puts the topic, body, an optional author id and that appData
 * into one JSON body, then reports true or the response error as AppError. Requests use bearer
 * auth when logged in and client auth otherwise.
 */
package com.valronix.fastore.models;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.valronix.fastore.AppFacade;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.network.Networking;
import com.valronix.restifizer.RestifizerCallback;
import com.valronix.restifizer.RestifizerManager;
import com.valronix.restifizer.RestifizerRequest;
import com.valronix.restifizer.RestifizerResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class Feedback {

    private final static String RESOURCE_PATH = "api/feedbacks";

    private String topic;
    private String body;
    private User author;
    private JSONObject appData;

    public Feedback(Context context, String topic, String body, User author) {
        this.topic = topic;
        this.body = body;
        this.author = author;

        this.appData = new JSONObject();
        try {
            appData.put("platform", "android");
            // This is the Android OS release string, not the app version. The app's build number
            // goes under versionCode as a string.
            appData.put("version", Build.VERSION.RELEASE);

            // Any exception here, such as the package not being found, is swallowed, and appData
            // keeps whichever keys were already put.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appData.put("versionCode", String.valueOf(pInfo.versionCode));
        } catch (Exception e) {
        }
    }

    public void save(final Callback<Boolean, AppError> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("topic", topic);
            jsonObject.put("body", body);
            // The author id is sent only when there is an author whose username is non-null.
            // Otherwise the feedback is posted without an author.
            if (author != null && author.getUsername() != null) {
                jsonObject.put("author", author.getId());
            }
            // appData is nested as a JSON object, not as a string.
            jsonObject.put("appData", appData);
        } catch (JSONException e) {
        }

        RestifizerRequest request = prepareRequest(RESOURCE_PATH);
        request.post(jsonObject.toString(), new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse restifizerResponse) {
                if (!restifizerResponse.hasError) {
                    callback.onCompleted(true);
                } else {
                    callback.onError(new AppError(restifizerResponse.error));
                }
            }
        });
    }

    private RestifizerRequest prepareRequest(String path)  {
        RestifizerManager restifizerManager = Networking.getInstance().getRestifizerManager();

        RestifizerRequest request = restifizerManager.resourceAt(path);
        if (AppFacade.getInstance().isLoggedIn()) {
            request.withBearerAuth();
        } else {
            request.withClientAuth();
        }

        return request;
    }
}
