/*
 * Sends an HTTP request to a URL on a background thread and reports true if the connection opened
 * without an exception.
 */
package com.unity3d.player;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileSenderTask extends AsyncTask<String, Void, Boolean> {
    private Context context;

    public FileSenderTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Only the first argument is used, as the URL.
        String url = params[0];

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();

            try {
                // Opening the input stream performs the request; the response body is not read
                new BufferedInputStream(urlConnection.getInputStream());

                return true;
            } finally {
                // Runs on both the success and the failure path, so the connection is always
                // released.
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, such as a malformed URL or an error status that makes getInputStream
            // throw, is logged and returned as false instead of being propagated.
            Log.e("FileSenderTask", "Error sending file: " + e.getMessage());
            return false;
        }
    }
}
