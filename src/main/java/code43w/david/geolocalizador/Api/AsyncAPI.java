package code43w.david.geolocalizador.Api;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.code43w.common.IoC.IoC;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs customRequest off the main thread with the stored token, then tells the user how it went.
 */
public abstract class AsyncAPI extends AsyncTask<JSONObject, Void, JSONObject> {
    private final Context context;
    protected String accessToken;
    /**
     * The arguments of execute, in order.
     */
    protected JSONObject[] params;

    public AsyncAPI(Context context) {
        this.context = context;
        accessToken = context.getSharedPreferences("TOKEN", Context.MODE_PRIVATE).getString("token", "");
    }

    // Returns the answer of the API, or null when it refused the request.
    public abstract JSONObject customRequest() throws JSONException, IOException;

    @Override
    protected JSONObject doInBackground(JSONObject... params) {
        this.params = params;
        try {
            return customRequest();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (result == null) {
            IoC.getMessageService(context).showWarning("No se ha podido guardar, intentelo luego.");
        } else {
            Toast.makeText(context, "Guardado correctamente.", Toast.LENGTH_LONG).show();
        }
    }
}
