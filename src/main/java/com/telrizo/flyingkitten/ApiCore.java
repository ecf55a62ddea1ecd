/*
 * Performs blocking JSON requests against the API host. It enqueues an OkHttp call and parks the
 * calling thread on a shared monitor until the callback stores the body and notifies.
 * ApiRequest.execute is the entry point: it installs a fresh monitor, then sendRequest parses the
 * stored body and passes it to checkError, which turns an error field into FKexception. Results
 * reach subclasses through onSuccess or onError, on the thread that called execute.
 */
package com.telrizo.flyingkitten;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiCore {

    public static final String TAG = "FK.ApiCore";
    public static final String HOST_ADDRESS = "http://api.example/api/method/";
    public static final String API_VER = "0.4.3";

    /**
     * Must be non-null before sendRequest runs; execute assigns it, and synchronizing on null
     * would throw.
     */
    private static Object monitor = null;

    /**
     * Written by the OkHttp callback thread and read after wait returns; it stays null when the
     * call fails.
     */
    static String responseString;


    public static JSONObject sendRequest(HttpUrl url) throws JSONException, FKexception {
        responseString = null;

        // The request is sent asynchronously; block until the callback notifies the monitor
        synchronized (monitor) {
            // Enqueueing while holding the monitor means the callback cannot notify until wait
            // releases the lock, so the notification cannot arrive early and be lost.
            sendRequestInternal(url);
            try {
                monitor.wait();
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the method goes on with whatever responseString
                // holds.
                e.printStackTrace();
            }
        }

        Log.i(TAG, "response = " + responseString);
        JSONObject root;
        try {
            root = new JSONObject(responseString);
        } catch (NullPointerException e) {
            throw new NullPointerException();
        }
        checkError(root, url);
        return root;
    }

    public static void sendRequestInternal(HttpUrl url) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                e.printStackTrace();
                synchronized (monitor) {
                    monitor.notify();
                }
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                synchronized (monitor) {
                    try {
                        responseString = response.body().string();
                    } finally {
                        // Notifying in finally wakes the waiting thread even if reading the body
                        // throws.
                        monitor.notify();
                    }
                }
            }
        });
    }

    public static void checkError(JSONObject root, HttpUrl url) throws FKexception, JSONException {
        int errCode;
        String errMes;

        if (root.isNull("error")) {
            return;
        }
        // An empty error string, like a missing or null one, counts as success; anything else,
        // even "0", is read as an int code.
        if (root.optString("error").equals("")) {
            return;
        }
        errCode = root.getInt("error");
        // For example {"error":5} with no message throws FKexception(5, "Error in api", url).
        if (root.optString("message").equals("")){
            errMes = "Error in api";
        } else {
            errMes = root.getString("message");
        }
        throw new FKexception(errCode, errMes, url);
    }

    public static abstract class ApiRequest {
        String requestUrlString;

        public ApiRequest(String requestUrlString) {
            this.requestUrlString = requestUrlString;
        }

        void execute() {
            try {
                HttpUrl url = HttpUrl.parse(requestUrlString);
                monitor = new Object();
                onSuccess(ApiCore.sendRequest(url));
            } catch (Exception e) {
                onError(e);
            }
        }

        abstract void onSuccess(JSONObject result) throws JSONException;

        abstract void onError(Exception e);
    }
}
