package code43w.david.geolocalizador.Api;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the REST API: each endpoint is <base>/<app>/<end>/. The base address is the system
 * property "api.url", by default the server that the app's URLs name.
 */
public class IDEApi {
    private final String token;
    private String url;

    public IDEApi(String token, String endpoint) throws JSONException {
        this.token = token;
        setEndpoint(endpoint);
    }

    // endpoint is JSON such as {"app":"common", "end":"location"}.
    public void setEndpoint(String endpoint) throws JSONException {
        JSONObject json = new JSONObject(endpoint);
        url = System.getProperty("api.url", "http://api.example/endpoints/") + json.getString("app") + "/" + json.getString("end") + "/";
    }

    // Posts the object and returns the answer, or null when the server refuses it.
    public JSONObject insert(JSONObject data) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Token " + token);
        OutputStream out = connection.getOutputStream();
        out.write(data.toString().getBytes("UTF-8"));
        out.close();
        if (connection.getResponseCode() >= 300) {
            return null;
        }
        return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    public void logJson(JSONObject json) {
        Log.i("IDEApi", json.toString());
    }
}
