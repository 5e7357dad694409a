/*
 * Models one entry of the seller's transaction history and loads the whole history.
 * getTransactions sends a GET to the transactions path, authenticated as the user when logged in
 * and as the client otherwise. Gson maps the JSON array straight into the private fields by name.
 * getDate turns the raw server timestamp into a short date string when it can parse it.
 */
package com.valronix.fastore.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valronix.fastore.AppFacade;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.network.Networking;
import com.valronix.restifizer.RestifizerCallback;
import com.valronix.restifizer.RestifizerManager;
import com.valronix.restifizer.RestifizerRequest;
import com.valronix.restifizer.RestifizerResponse;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BillingTransaction {
    private boolean income;
    private String description;
    private double sum;
    private String date;
    private double balance;
    private String purchaseData;

    private static final String PATH = "api/sellers/me/transactions";

    /**
     * No-argument constructor that Gson calls when it builds each list entry.
     */
    @SuppressWarnings("unused")
    public BillingTransaction() {
    }

    /**
     * Leaves date, balance and purchaseData at their defaults: null, 0.0 and null.
     */
    public BillingTransaction(boolean income, String description, double sum) {
        this.income = income;
        this.description = description;
        this.sum = sum;
    }

    /**
     * The callback receives the parsed list on success, or the response error as AppError on
     * failure.
     */
    public static void getTransactions(final Callback<List<BillingTransaction>, AppError> callback) {
        RestifizerRequest restifizerRequest = prepareRequest();
        restifizerRequest.get(new RestifizerCallback() {
            @Override
            public void onCallback(RestifizerResponse restifizerResponse) {
                if (!restifizerResponse.hasError) {
                    callback.onCompleted(getListTransactions(restifizerResponse));
                } else {
                    callback.onError(new AppError(restifizerResponse.error));
                }
            }
        });
    }

    /**
     * A JSON array becomes an ArrayList of entries. An empty body makes Gson return null instead
     * of an empty list.
     */
    private static List<BillingTransaction> getListTransactions(RestifizerResponse restifizerResponse) {
        Gson gson = new Gson();

        Type type = new TypeToken<ArrayList<BillingTransaction>>() {
        }.getType();
        return gson.fromJson(restifizerResponse.response, type);
    }

    /**
     * Uses bearer auth when logged in and falls back to client auth otherwise.
     */
    private static RestifizerRequest prepareRequest() {
        RestifizerManager restifizerManager = Networking.getInstance().getRestifizerManager();

        RestifizerRequest request = restifizerManager.resourceAt(PATH);
        if (AppFacade.getInstance().isLoggedIn()) {
            request.withBearerAuth();
        } else {
            request.withClientAuth();
        }

        return request;
    }

    public boolean isIncome() {
        return income;
    }

    public void setIncome(boolean income) {
        this.income = income;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getSum() {
        return sum;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    public String getDate() {
        // The server sends a UTC ISO-8601 timestamp, shown as day/month/year, e.g. 14/07/16; any
        // other format is shown as it came.
        try {
            // Locale.US makes parsing independent of the device language. The trailing Z is
            // matched as a literal, so setTimeZone(UTC) is what makes the time read as UTC. Both
            // formatters are built on each call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            inFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The output uses the device's default time zone, so a timestamp near midnight UTC can
            // show the neighbouring day.
            return new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(inFormat.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    public void setDate(String date) {
        this.date = date;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }
}
