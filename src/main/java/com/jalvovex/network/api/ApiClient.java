/*
 * Builds one shared Retrofit lazily on the first getClient call and returns that same instance
 * afterwards. It decodes JSON with Gson and delivers callbacks by posting them to the main looper.
 */
package com.jalvovex.network.api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The news server's Retrofit. Its address is the system property server.url, by default the stub
 * server of stubs/ on this machine.
 */
public class ApiClient {

    private static Retrofit retrofit;

    public static Retrofit getClient() {
        // The base URL is read only here, so server.url must be set before the first call to take
        // effect.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("server.url", "http://localhost:8808/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    // The fragments touch their views in the callbacks, so these run on the main thread.
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build();
        }

        return retrofit;
    }
}
