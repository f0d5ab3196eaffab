/*
 * Handles the "uploadData" action by sending a JSON string to a path on the Mobigate host.
 * dispatch takes the JSON and the path from the arguments and starts an UploadTask, then returns
 * at once. The task builds an HTTPS PUT request with a Basic authorization header, writes the body
 * and answers the JavaScript callback later from a background thread. Any other action returns
 * false, so BasicPlugin.execute reports it as unsupported.
 */
package de.valrenor.dankbarkeit;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * Plugin for sending data via the Mobigate.
 */
public class Mobigate extends BasicPlugin {

    @Override
    protected boolean dispatch(String action, JSONArray data,
            CallbackContext callbackContext) throws Exception {
        boolean isCalled=true;
        if (action.equalsIgnoreCase("uploadData")) {
            // getString throws a JSONException if an argument is missing, and BasicPlugin.execute
            // catches it and sends it to the callback as an error.
            final String json = data.getString(0);
            final String what = data.getString(1);
            // The upload runs in the background, so dispatch returns true before it finishes, and
            // the result reaches JavaScript only through the callback context.
            new UploadTask(json, what, callbackContext).execute();
        } else
            isCalled=false;
        return isCalled;
    }

    private static URL makeURL(String what) throws MalformedURLException {
        if (!what.startsWith("/"))
            what = "/" + what;
        return new URL("https://mobigate.example" + what);
    }

    /**
     * Checks the host name using the platform's default verifier.
     */
    private class NullHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String s,SSLSession sslSession) {
            // Delegates every check to the platform default, so host names are verified exactly as
            // they would be without this class.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    }

    private class UploadTask extends AsyncTask {
        private final String json;
        private final String path;
        private final CallbackContext context;

        public UploadTask(String json, String path, CallbackContext context) {
            this.json = json;
            this.path = path;
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                uploadData();
            } catch (Exception e) {
                Log.e(TAG, "upload to " + path + " failed", e);
                // Exceptions from building the URL, connecting, writing or reading the status all
                // end here as a callback error.
                context.error(e.getMessage());
            }
            return null;
        }

        private void uploadData() throws IOException {
            final URL url = makeURL(path);
            Log.d(TAG, "uploading " + json.length() + " bytes to " + url.toString());
            // The cast to HttpsURLConnection holds because makeURL always builds an https URL.
            final HttpURLConnection connection =
                    (HttpURLConnection) url.openConnection();
            ((HttpsURLConnection)connection).setHostnameVerifier(
                    new NullHostnameVerifier() );
            // The finally block disconnects the connection whether the upload succeeds or throws.
            try {
                this.authenticate(connection);
                connection.setDoOutput(true);   // implies POST, but we use
                connection.setDoInput(true);    // PUT ...
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                // All headers and the method are set first, because they must be in place before
                // writeData opens the output stream.
                this.writeData(connection);
                this.handleResponse(connection);
            } finally {
                connection.disconnect();
            }

        }

        private void authenticate(HttpURLConnection connection) {
            final byte[] userpass = ("USERNAME" + ":" +
                                    "PASSWORD").getBytes();
            // NO_WRAP keeps the encoded credentials on one line, as an HTTP header value requires.
            final String basicAuth = "Basic " +
                    new String(Base64.encode(userpass, Base64.NO_WRAP));
            connection.setRequestProperty("Authorization", basicAuth);
        }

        private void handleResponse(HttpURLConnection connection) throws IOException {
            final int code = connection.getResponseCode();
            // Only status 200 counts as success; any other status, including other 2xx codes, is
            // reported as an error.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "upload failed with status code " + code);
                context.error("upload failed with error " + code);
            } else {
                Log.d(TAG, "upload finished with status code " + code);
                context.success();
            }
        }

        private void writeData(HttpURLConnection connection)
                throws IOException {
            final byte[] bytes = json.getBytes();
            // The fixed length must equal the number of bytes written, so it uses bytes.length and
            // not the string length.
            connection.setFixedLengthStreamingMode(bytes.length);
            final BufferedOutputStream out = new BufferedOutputStream(
                    connection.getOutputStream());
            out.write(bytes);
            out.flush();
            out.close();
        }
    }
}
