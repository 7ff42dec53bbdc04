/*
 * Lets the user sign in by posting the user name and password to the auth/token endpoint in an
 * AsyncAPI background task. On an answer it stores the returned token under "token" in the "TOKEN"
 * preferences and closes itself. Its own onPostExecute takes the place of AsyncAPI's, so the
 * "saved" toast is never shown here.
 */
package code43w.david.geolocalizador;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import code43w.david.geolocalizador.Api.AsyncAPI;
import code43w.david.geolocalizador.Api.IDEApi;

import com.code43w.common.IoC.IoC;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final EditText user = (EditText) findViewById(R.id.user);
        final EditText password = (EditText) findViewById(R.id.password);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String user_ = user.getText().toString();
                final String password_ = password.getText().toString();

                // Each empty field is marked and the click ends there, so no request goes out; the
                // user field is checked first, so with both empty only it is marked.
                if (user_.isEmpty()) {
                    user.setError("Este campo es requerido.");
                    return;
                }

                if (password_.isEmpty()) {
                    password.setError("Este campo es requerido.");
                    return;
                }

                new AsyncAPI(LoginActivity.this) {
                    @Override
                    public JSONObject customRequest() throws JSONException, IOException {
                        JSONObject credentials = new JSONObject();
                        credentials.put("username", user_);
                        credentials.put("password", password_);
                        return new IDEApi(accessToken, "{\"app\":\"auth\", \"end\":\"token\"}").insert(credentials);
                    }

                    @Override
                    protected void onPostExecute(JSONObject result) {
                        // Null covers a refused request (status 300 or above) as well as a failed
                        // connection or an unreadable answer, so all of these show the credentials
                        // warning and keep the activity open.
                        if (result == null) {
                            IoC.getMessageService(LoginActivity.this).showWarning("Usuario o contraseña incorrectos.");
                            return;
                        }
                        // Keeps the token where MainActivity and AsyncAPI read it, then shows the form.
                        SharedPreferences.Editor editor = getSharedPreferences("TOKEN", Context.MODE_PRIVATE).edit();
                        // optString stores an empty string if the answer has no "token" field.
                        editor.putString("token", result.optString("token"));
                        editor.apply();
                        finish();
                    }
                }.execute();
            }
        });
    }
}
