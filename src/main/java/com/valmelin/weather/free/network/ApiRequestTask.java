/*
 * Wraps each GET in a Volley StringRequest, tags it and adds it to a single process-wide queue
 * that is created lazily on first use. On success the body and URL go to the callback. On failure
 * deliverError logs the error and then routes it to exactly one of the callback's two error paths.
 */
package com.valmelin.weather.free.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.utility.DebugLog;

/**
 * Sends GET requests through one Volley queue. The answer reaches the callback's onWeatherResult
 * on the main thread; a failure reaches the callback's Response.ErrorListener when it is one, then
 * its onWeatherError.
 */
public class ApiRequestTask {
    private static final int TIMEOUT_MS = 15000;
    /**
     * Shared by every instance; getQueue builds it once and never replaces it.
     */
    private static RequestQueue queue;

    /**
     * Synchronized so two threads racing on first use cannot build and start two queues.
     */
    private static synchronized RequestQueue getQueue() {
        if (queue == null) {
            // NoCache stores nothing, so every request goes to the network whatever shouldCache
            // says.
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }

    public void request(final String url, String tag, boolean shouldCache, final WeatherCallback callback, final RequestType type) {
        DebugLog.logd(type + " " + url);
        StringRequest request = new StringRequest(url, response -> {
            if (callback != null) callback.onWeatherResult(type, response, url);
        }, error -> deliverError(callback, type, error));
        request.setTag(tag);
        request.setShouldCache(shouldCache);
        // A 15 s timeout with zero retries gives one attempt, then the error path.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getQueue().add(request);
    }

    static void deliverError(WeatherCallback callback, RequestType type, VolleyError error) {
        DebugLog.loge(type + " " + error);
        // A callback that is also an ErrorListener gets the raw VolleyError here, and
        // onWeatherError is then skipped.
        if (callback instanceof Response.ErrorListener) {
            ((Response.ErrorListener) callback).onErrorResponse(error);
        } else if (callback != null) {
            // With no network response, as on a timeout or no connection, the code is 0, matching
            // WeatherCallback's contract.
            int code = error.networkResponse == null ? 0 : error.networkResponse.statusCode;
            // String.valueOf turns a null message into the text "null" instead of passing null on.
            callback.onWeatherError(type, code, String.valueOf(error.getMessage()));
        }
    }
}
