/*
 * Sends in-app purchase data to the seller endpoints. IAPVerification posts the product id, the
 * transaction id and the receipt's data and signature. IAPSubscribe posts a period and an
 * auto-prolong flag. Both report true on a successful response without reading its body, or report
 * the response error wrapped in AppError.
 */
package com.valronix.fastore.models;

import android.util.Log;

import com.google.gson.Gson;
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

public class Billing {

    private final static String PATH_VERIFICATION = "api/sellers/me/verify";
    private final static String PATH_SUBSCRIPTION = "api/sellers/me/buy-subscription";
    private final static String TAG = "Billing";

    /**
     * The body has the form {"productId": ..., "transactionId": ..., "receipt": {"data": ...,
     * "signature": ...}}. org.json drops a key whose value is null, so a null id is left out
     * rather than sent. receipt must not be null.
     */
    public static void IAPVerification(String productId,
                                 String transactionId,
                                 Receipt receipt,
                                 final Callback<Boolean, AppError> callback) {

        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("transactionId", transactionId);
            JSONObject receiptJSON = new JSONObject();
            receiptJSON.put("data", receipt.data);
            receiptJSON.put("signature", receipt.signature);
            json.put("receipt", receiptJSON);

        } catch (JSONException e) {}
        Log.d("testBilling", "IAPVerification: json.toString = " + json.toString());


        RestifizerRequest request = prepareRequest(PATH_VERIFICATION);
        request.post(json.toString(), new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse restifizerResponse) {
                if (!restifizerResponse.hasError) {
                    callback.onCompleted(true);
                    Log.d(TAG, "onCallback: ok");
                } else {
                    callback.onError(new AppError(restifizerResponse.error));
                }
            }
        });
    }

    /**
     * Holds the signed purchase data and its signature. toString renders both fields as JSON
     * through Gson, as {"data":...,"signature":...}.
     */
    public static class Receipt {
        public Receipt(String data, String signature) {
            this.data = data;
            this.signature = signature;
        }
        String data, signature;
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * The body is {"period": period, "autoProlong": autoProlong}. Both are primitives, so neither
     * key is ever missing.
     */
    public static void IAPSubscribe(int period, boolean autoProlong, final Callback<Boolean, AppError> callback) {

        JSONObject json = new JSONObject();
        try {
            json.put("period", period);
            json.put("autoProlong", autoProlong);
        } catch (JSONException e) {}


        RestifizerRequest request = prepareRequest(PATH_SUBSCRIPTION);
        request.post(json.toString(), new RestifizerCallback() {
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

    /**
     * Adds bearer auth only when logged in. Otherwise the request goes out with neither bearer nor
     * client auth, unlike prepareRequest in BillingTransaction and Feedback.
     */
    private static RestifizerRequest prepareRequest(String path) {
        RestifizerManager restifizerManager = Networking.getInstance().getRestifizerManager();

        RestifizerRequest request = restifizerManager.resourceAt(path);
        if (AppFacade.getInstance().isLoggedIn()) {
            request.withBearerAuth();
        }

        return request;
    }
}
