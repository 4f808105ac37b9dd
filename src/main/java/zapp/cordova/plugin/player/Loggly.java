package zapp.cordova.plugin.player;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static logger: each message goes to logcat and is also posted as JSON to the Loggly HTTP
 * endpoint through one shared Volley queue.
 */
public class Loggly {
    private static String CUSTOMER_TOKEN;
    private static final String TAG = "ZAppBackend";
    private static RequestQueue QUEUE;

    /**
     * Must be invoked once before logging
     * @param customerToken secret loggly customer token that identifies
     *                      this application
     */
    public static void initialize(String customerToken, Context context){
        // Must run before i() or e(): log() reads CUSTOMER_TOKEN and adds to QUEUE, and a null
        // QUEUE throws NullPointerException there.
        CUSTOMER_TOKEN = customerToken;

        // Instantiate and start the RequestQueue
        QUEUE = Volley.newRequestQueue(context);
        QUEUE.start();
    }

    public static void deconstruct(){
        // Cancels only pending requests tagged TAG, which are all the ones log() adds; the queue
        // itself keeps running.
        QUEUE.cancelAll(TAG);
    }

    /**
     * Sends a log information statement to loggly
     * @param message Hint, Loggly it will thank you for simple to human readable messages
     * @param args Object you want to write to loggly, sent serialized as json for readability
     */
    public static void i(String message, Object ...args){
        log("INFO", message, args);
    }

    /**
     * Sends a log error statement to loggly
     * @param message You can use this message to tell what went wrong (or not)
     * @param args Object you want to write to loggly, sent serialized as json for readability
     */
    public static void e(String message, Object ...args){
        log("ERROR", message, args);
    }

    /**
     * Builds string representation of what needs to be sent and invokes http request
     * @param logLevel INFO || ERROR
     * @param message string representation of a message being logged to loggly
     * @param args array of objects to be serialized and sent to loggly for debugging
     */
    private static void log(String logLevel, String message, Object ...args){
        // The token is part of the URL path and TAG becomes the tag segment, so every request URL
        // carries the token.
        String logglyUrl = String.format("https://logs-01.loggly.com/inputs/%s/tag/%s/", CUSTOMER_TOKEN, TAG);

        // Set the log-level key and others
        JSONObject jsonObject = serializeRequest(logLevel, message, args);

        // Any level other than INFO or ERROR is written to logcat at debug level.
        switch (logLevel){
            default:
                Log.d("Loggly", message+": "+jsonObject.toString());
                break;
            case "INFO":
                Log.i("Loggly", message+": "+jsonObject.toString());
                break;
            case "ERROR":
                Log.e("Loggly", message+": "+jsonObject.toString());
                break;
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                logglyUrl,
                jsonObject,
                response -> Log.i("Loggly", response.toString()),
                error -> {
                    try {
                        Log.i("Loggly", error.getMessage() != null ? error.getMessage() : "No message");
                    } catch (NullPointerException ne) {
                        Log.e("Loggly", "Message did not deliver.");
                    }
                });
        // The tag lets deconstruct() cancel requests that are still queued.
        jsonObjectRequest.setTag(TAG);
        QUEUE.add(jsonObjectRequest);
    }

    /**
     * Generates JSONObject representation of the message body
     * containing info details in stringified form
     * @param logLevel INFO || ERROR
     * @param message string representation of the message being sent to loggly
     * @param args array of objects, that are getting serialized json strings
     * @return a JSONObject body of the HTTP message
     */
    private static JSONObject serializeRequest(String logLevel, String message, Object ...args){
        JSONObject jsonObject = new JSONObject();

        // Set the log-level key and others
        try {
            // If this fails, the partly filled object is still sent.
            jsonObject.put("level", logLevel);
            jsonObject.put("message", message);
        } catch (JSONException jsonException){
            Log.e(TAG, "Could not serialize loggly request", jsonException);
        }

        try {
            // Loop though the various details configured by the caller
            Gson gson = new Gson();
            JSONObject details = new JSONObject();
            // Counts every argument, not only nulls, so a null second argument is stored as
            // "arg1".
            int argumentIndex = 0;
            for (Object object: args) {
                try {
                    // The key is the runtime class name, so a later argument of the same class
                    // replaces an earlier one. A null argument throws here on getClass() and is
                    // caught below.
                    details.put(object.getClass().getName(), gson.toJson(object));
                } catch (NullPointerException npe){
                    details.put(String.format("arg%d",argumentIndex), "null");
                }
                argumentIndex++;
            }

            // details is stored as a JSON string, not as a nested object.
            jsonObject.put("details", details.toString());
        } catch (JSONException jsonException) {
            Log.e(TAG, "Could not serialize loggly details", jsonException);
        }

        return jsonObject;
    }
}
