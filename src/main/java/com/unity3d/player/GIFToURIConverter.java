/*
 * Downloads a GIF over HTTP in the background, copies it into a temporary file in the app cache
 * directory, and turns that file into a FileProvider content URI. doInBackground does the network
 * and file work; onPostExecute then passes the URI, or null after any I/O error or non-200 status,
 * to the listener on the UI thread. FileProvider.getUriForFile needs a provider registered under
 * the built authority whose paths cover the cache directory.
 */
package com.unity3d.player;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GIFToURIConverter extends AsyncTask<String, Void, Uri> {

    // Interface definition for callbacks to be invoked when GIF is downloaded and converted
    public interface OnGIFDownloadedListener {
        void onGIFDownloaded(Uri uri);
    }

    private OnGIFDownloadedListener listener;
    private Context context;

    // Constructor
    public GIFToURIConverter(Context context, OnGIFDownloadedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Uri doInBackground(String... params) {
        String url = params[0];

        try {
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            // getResponseCode sends the request; only 200 is accepted, so any other status,
            // including other 2xx codes, takes the error branch and ends as a null result.
            int responseCode = connection.getResponseCode();

            // Check if the response code is 200 OK
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                // createTempFile inserts a unique part between prefix and suffix, so concurrent
                // downloads get separate files.
                File tempFile = File.createTempFile("temp_gif", ".gif", context.getCacheDir());
                // try-with-resources closes the file stream and the network stream whether the
                // copy finishes or throws.
                try (inputStream; OutputStream outputStream = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;

                    // Write to the file
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } catch (IOException e) {
                    // The partial file is removed before rethrowing, so a failed download leaves
                    // no truncated GIF in the cache and the outer catch returns null.
                    tempFile.delete();
                    throw e;
                } finally {
                    // Releases the connection after the copy, before the URI is built.
                    connection.disconnect();
                }

                // Convert the downloaded file to Uri
                return getUriForFile(tempFile);
            } else {
                // Handle the error scenario if response code is not OK
                connection.disconnect();
                throw new IOException("Failed to download the GIF. Response code: " + responseCode);
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException too, so a bad URL also lands here and yields
            // null.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Uri uri) {
        // Notify the listener with the result
        if (listener != null) {
            // On failure the listener receives null, so it has to handle a null URI.
            listener.onGIFDownloaded(uri);
        }
    }

    private Uri getUriForFile(File file) {
        // A package named a.b gives the authority a.b.provider.
        String authority = context.getApplicationContext().getPackageName() + ".provider";
        return FileProvider.getUriForFile(context, authority, file);
    }
}
