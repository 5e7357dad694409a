/*
 * Singleton that owns the app's OkHttp client and the RestifizerManager built on it. The manager
 * is configured with the server URL, the client credentials and the app-wide error handler.
 * getInstance is synchronized, so only one instance, and therefore one client, is created. The
 * client logs at BASIC level and allows 60 seconds each for reads and writes.
 */
package com.valronix.fastore.network;

import com.valronix.fastore.AppFacade;
import com.valronix.restifizer.RestifizerManager;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class Networking {

    private static final String CLIENT_ID = "default";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private static final String PRODUCTION = "https://api.example";
    // The setting fastore.server.url points the app at another server; the default stays.
    public static final String SERVER_URL = System.getProperty("fastore.server.url", PRODUCTION);

    private static Networking instance;
    private OkHttpClient client;

    private final RestifizerManager restifizerManager;

    /**
     * The client is created first because the manager is given it. AppFacade must already hold its
     * error handler when the first getInstance runs.
     */
    private Networking() {
        client = getClient();

        restifizerManager = new RestifizerManager()
                .setClient(client)
                .setBaseUrl(SERVER_URL)
                .configClientAuth(CLIENT_ID, CLIENT_SECRET)
                .setErrorHandler(AppFacade.getInstance().getErrorHandler());
    }

    public static synchronized Networking getInstance() {
        if (instance == null)
            instance = new Networking();
        return instance;
    }

    public RestifizerManager getRestifizerManager() {
        return restifizerManager;
    }

    /**
     * Builds the client on the first call, from the constructor, and returns the same client
     * afterwards.
     */
    public OkHttpClient getClient() {
        if (client == null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // only request lines are logged, so credentials and tokens stay out of the log
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(logging);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);

            client = builder.build();
        }
        return client;
    }

}
