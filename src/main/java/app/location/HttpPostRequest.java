/*
 * Sends one form-encoded request and returns the response body as text. The constructor copies the
 * parameters; execute opens a connection and writes the URL-encoded body. On a 200 reply it reads
 * and returns the body; on any other status it reads the error stream if present and throws
 * IOException. Each execute call opens and disconnects its own connection.
 */
package app.location;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpPostRequest {

    private HttpURLConnection connection = null;
    private String url = "";
    private String method = null;
    private Map<String, String> params = new HashMap<>();

    /**
     * Both timeouts are 15 seconds, applied to each connection before the body is written.
     */
    private int connectTimeoutMs = 15000;
    private int readTimeoutMs = 15000;

    /**
     * Make HTTP POST request.
     *
     * @param url    URL of the page to load.
     * @param method Set to "POST" or "GET" or null
     * @param params Parameters to pass in the request.
     */
    public HttpPostRequest(String url, String method, Map<String, String> params) {
        // Copies entries into this object's own map, so later changes to the caller's map do not
        // affect the request; null params send an empty body.
        this.url = url;
        this.method = method;
        if (params != null){
            this.params.putAll(params);
        }

    }

    public String execute() throws IOException {

        Log.w("HTTPPostRequest", "Connect: " + url);
        StringBuilder params_log = new StringBuilder();
        // Only keys are logged; values never reach the log.
        for (Map.Entry<String, String> param : this.params.entrySet()) {
            if (params_log.length() > 0) {
                params_log.append(",");
            }
            params_log.append(param.getKey());
        }
        Log.d("HTTPPostRequest", "Params: " + params_log.toString());


        connection = (HttpURLConnection) new URL(url).openConnection();

        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);

        // With output enabled, HttpURLConnection turns its default GET into POST, so a null or
        // blank method sends POST.
        connection.setDoOutput(true);

        if (method != null && method.trim().length() > 0){
            connection.setRequestMethod(method.trim().toUpperCase());
        }

        // Create the form content
        StringBuilder csv = new StringBuilder();
        // Builds key=value pairs joined by &, each part URL-encoded as UTF-8, e.g. {q: "a b"}
        // gives q=a+b; order follows HashMap iteration, not the caller's order.
        for (Map.Entry<String, String> param : this.params.entrySet()) {
            if (csv.length() > 0) {
                csv.append("&");
            }
            csv.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            csv.append("=");
            csv.append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }

        connection.setFixedLengthStreamingMode(csv.toString().length());
        OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
        out.write(csv.toString());
        out.flush();
        out.close();

        String result = null;

        // Only 200 counts as success; any other code, including 201 or 204, goes to the error
        // branch.
        if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
            Log.w("HTTPPostRequest", "HTTP response: " + connection.getResponseCode() + ": " + connection.getResponseMessage());

            BufferedReader input = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            String read;
            StringBuilder temp = new StringBuilder();
            try {
                while((read = input.readLine()) != null){
                    temp.append(read);
                    temp.append("\n");
                }
            } finally {
                input.close();
                connection.disconnect();
            }
            // Lines are rejoined with \n and trimmed, so CRLF endings and a trailing newline do
            // not survive.
            result = temp.toString().trim();

        }else{
            // Server returned HTTP error code.

            int error_code = connection.getResponseCode();
            String error_message = connection.getResponseMessage();
            Log.e("HTTPPostRequest", "HTTP response: " + connection.getResponseCode() + ": " + connection.getResponseMessage());

            // With no error stream, the status message stays as the exception text.
            if (connection.getErrorStream() != null){
                BufferedReader input = new BufferedReader(
                        new InputStreamReader(connection.getErrorStream()));
                String read;
                StringBuilder temp = new StringBuilder();
                try {
                    while((read = input.readLine()) != null){
                        temp.append(read);
                        temp.append("\n");
                    }
                } finally {
                    input.close();
                }
                error_message = temp.toString();
            }

            // The thrown message is the error body or status message, followed by the code and the
            // URL.
            connection.disconnect();

            // Throw exception using the message
            throw new IOException(error_message + " " + error_code + " " + url);
        }

        return result;
    }

}
