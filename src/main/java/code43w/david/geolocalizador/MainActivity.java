/*
 * This activity collects a form describing a productive base, attaches the device's GPS fix, and
 * sends both to a remote API as two chained inserts. onCreate opens either the login or the splash
 * screen depending on a stored token, starts GPS updates, fills the two spinners and binds the
 * input fields. The floating button checks the name and code fields, refreshes the fix through
 * readLastLocation, and builds a location object plus the form payload from getJsonData and
 * getProdType. An AsyncAPI subclass then inserts the location first, and the base record is
 * inserted second only after it is linked to that location's returned url. The latitude and
 * longitude strings are shared by the location listener, readLastLocation and the click handler.
 */
package code43w.david.geolocalizador;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import code43w.david.geolocalizador.Api.AsyncAPI;
import code43w.david.geolocalizador.Api.IDEApi;

import com.code43w.common.IoC.IoC;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Holds this activity so the anonymous click listener can pass it to AsyncAPI and the message
     * service. It is assigned in onCreate before the button gets its listener.
     */
    MainActivity context = null;
    /**
     * Tags both permission requests, in setGPS and in readLastLocation, so
     * onRequestPermissionsResult can recognise their answers.
     */
    private final int REQUEST_PERMISSION_LOCATION = 1000;
    LocationManager gpsMan = null;
    /**
     * Registered in setGPS only when permission is held, and removed in onDestroy.
     */
    LocationListener gpsLis = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Keeps the latest fix as strings, so the click handler and readLastLocation share the
            // same fields. An empty string means there is no usable fix.
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) {}
    };

    EditText name = null;
    EditText reup = null;
    EditText number = null;
    EditText cc = null;
    EditText area = null;
    EditText asoc = null;
    EditText tract = null;
    EditText cam = null;
    EditText yunt = null;
    EditText mol = null;
    EditText diesel = null;
    EditText elect = null;
    EditText leche = null;
    EditText desc = null;

    TextView lat = null;
    TextView lng = null;

    /**
     * An empty string means no usable fix. readLastLocation clears both fields whenever it fails,
     * and the click handler tests for emptiness before sending anything.
     */
    String latitude = "";
    String longitude = "";

    /**
     * getJsonData sends the selected position plus one as the base type id.
     */
    Spinner type = null;
    /**
     * The selected text is looked up in provsc to build the parent location url.
     */
    Spinner prov = null;
    Switch almac = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no stored token the login screen is started, otherwise the splash screen. In both
        // cases setup continues, so this activity is already built when the started screen closes.
        SharedPreferences token_file = this.getSharedPreferences("TOKEN", Context.MODE_PRIVATE);
        String token = token_file.getString("token", "");
        if (token.equals("")) {
            final Intent login = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(login);
        } else {
            Intent splash = new Intent(MainActivity.this, SplashActivity.class);
            startActivity(splash);
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;



        // Called before the form is built. If permission is missing it only requests it, and the
        // grant callback registers the listener later.
        setGPS();

        type = (Spinner) findViewById(R.id.type);
        // Order matters: getJsonData sends position plus one, so "CSS" is sent as 1 and "INTS" as
        // 9. Reordering this array changes the ids that are sent.
        String[] tipos = new String[]{"CSS", "UBPC", "CPA", "Emp", "CSSF", "UEB", "FF", "EMP", "INTS"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tipos);
        type.setAdapter(adapter);

        prov = (Spinner) findViewById(R.id.prov);
        // Maps each province name to the numeric id used in the parent url. For example, "LA
        // HABANA" gives ".../location/25/". Keys must match the spelling in provs exactly, because
        // the lookup result is unboxed to an int when the button is clicked.
        final Map<String, Integer> provsc = new HashMap<String, Integer>();
        provsc.put("ARTEMISA", 13);
        provsc.put("CAMAGUEY", 110);
        provsc.put("CIEGO DE AVILA", 99);
        provsc.put("CIENFUEGOS", 81);
        provsc.put("GRANMA", 148);
        provsc.put("GUANTANAMO", 172);
        provsc.put("HOLGUIN", 133);
        provsc.put("ISLA DE LA JUVENTUD", 183);
        provsc.put("LA HABANA", 25);
        provsc.put("LAS TUNAS", 124);
        provsc.put("MATANZAS", 53);
        provsc.put("MAYABEQUE", 41);
        provsc.put("PINAR DEL RIO", 1);
        provsc.put("SANCTI SPIRITUS", 90);
        provsc.put("SANTIAGO DE CUBA", 162);
        provsc.put("VILLA CLARA", 67);
        // Only the display order of the spinner. The ids come from provsc, not from positions
        // here.
        String[] provs = new String[]{"ARTEMISA", "CAMAGUEY", "CIEGO DE AVILA", "CIENFUEGOS", "GRANMA", "GUANTANAMO", "HOLGUIN", "ISLA DE LA JUVENTUD", "LA HABANA", "LAS TUNAS", "MATANZAS", "MAYABEQUE", "PINAR DEL RIO", "SANCTI SPIRITUS", "SANTIAGO DE CUBA", "VILLA CLARA"};
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, provs);
        prov.setAdapter(adapter2);

        almac = (Switch) findViewById(R.id.almacen);
        name = (EditText) findViewById(R.id.name);
        reup = (EditText) findViewById(R.id.reup_code);
        number = (EditText) findViewById(R.id.number);
        cc = (EditText) findViewById(R.id.cc);
        area = (EditText) findViewById(R.id.cult);
        asoc = (EditText) findViewById(R.id.asoc);
        tract = (EditText) findViewById(R.id.tract);
        cam = (EditText) findViewById(R.id.cam);
        yunt = (EditText) findViewById(R.id.yunt);
        mol = (EditText) findViewById(R.id.molino_viento);
        diesel = (EditText) findViewById(R.id.sist_rieg_diesel);
        elect = (EditText) findViewById(R.id.sist_rieg_elect);
        leche = (EditText) findViewById(R.id.ptos_acopio_leche);
        desc = (EditText) findViewById(R.id.desc);

        lat = (TextView) findViewById(R.id.lat);
        lng = (TextView) findViewById(R.id.lng);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Name and code are required. The first empty one gets an inline error and the
                // click stops there, before any location read.
                final String name_ = name.getText().toString();
                String reup_ = reup.getText().toString();

                if (name_.isEmpty()) {
                    name.setError("Este campo es requerido.");
                    return;
                }

                if (reup_.isEmpty()) {
                    reup.setError("Este campo es requerido.");
                    return;
                }

                // Overwrites latitude and longitude with the last known fix, replacing any value
                // the listener stored. The returned message is used only by the snackbar below.
                String text = readLastLocation();

                if (latitude.isEmpty() || longitude.isEmpty()) {
                    Snackbar.make(view, text, Snackbar.LENGTH_LONG)
                            .setAction("Reitentar", new View.OnClickListener(){
                                @Override
                                public void onClick(View view) {
                                    fab.callOnClick();
                                }
                            }).show();
                } else {
                    // Keeps at most the first 8 characters. For example, "23.1345678" is shown as
                    // "23.13456", and with the prefix below "-82.366601" is shown as "82.36660".
                    lat.setText(String.format("N: %s", latitude.substring(0, Math.min(8, latitude.length()))));
                    // Western longitudes are negative; the sign is replaced by the "O:" prefix
                    lng.setText(String.format("O: %s", longitude.substring(1, Math.min(9, longitude.length()))));
                    // The location record takes the base's name, the raw coordinate strings, and a
                    // parent url for the chosen province.
                    JSONObject location = new JSONObject();
                    String provid = prov.getSelectedItem().toString();
                    int sel = provsc.get(provid);
                    try {
                        location.put("name", name_);
                        location.put("latitude", latitude);
                        location.put("longitude", longitude);
                        location.put("parent", "http://api.example/endpoints/common/location/" + sel + "/");
                        // Integer.parseInt and Float.parseFloat inside getJsonData throw
                        // NumberFormatException on bad input. That exception leaves before
                        // AsyncAPI is created, so nothing is sent and the warning below is shown
                        // instead.
                        JSONObject post = getJsonData();

                        // params[0] and params[1] are the location and post objects passed to
                        // execute below, in that order.
                        AsyncAPI asyncAPI = new AsyncAPI(context) {
                            @Override
                            public JSONObject customRequest() throws JSONException, IOException {
                                IDEApi api = new IDEApi(accessToken, "{\"app\":\"common\", \"end\":\"location\"}");
                                // The location is inserted first. A null result skips the base
                                // insert entirely.
                                JSONObject result = api.insert(params[0]);

                                if (result != null) {
                                    String url_location = result.getString("url");
                                    // Links the base to the location just created. This is why the
                                    // two inserts must run in this order.
                                    params[1].put("location", url_location);
                                    // Reuses the same api object, and so the same access token,
                                    // for the second endpoint.
                                    api.setEndpoint("{\"app\":\"bases_productivas\", \"end\":\"base_productiva\"}");
                                    result = api.insert(params[1]);

                                    if (result != null) {
                                        api.logJson(result);
                                    }
                                }

                                // Returns the base insert result, or null when either insert
                                // returned null.
                                return result;
                            }
                        };
                        asyncAPI.execute(location, post);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        // Reached when a numeric field holds text that cannot be parsed, for
                        // example "12a" in the tractors field.
                        IoC.getMessageService(context).showWarning("Hay un valor numerico no valido.");
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the updates registered in setGPS, so the listener does not outlive the activity.
        gpsMan.removeUpdates(gpsLis);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Logout deletes the stored token, so the next onCreate routes to the login screen, then
        // opens the login screen over this activity without finishing it.
        if (id == R.id.logout) {
            SharedPreferences token_file = this.getSharedPreferences("TOKEN", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = token_file.edit();
            editor.remove("token");
            editor.apply();
            final Intent login = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(login);
        } else if (id == R.id.exit) {
            finish();
        }

        // Every item, including the handled ones, is also passed to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    private void setGPS() {
        gpsMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Updates are requested only when at least one location permission is already held.
        // Otherwise the method returns without registering the listener, and the grant callback
        // below calls it again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
            return;
        }

        // Asks the GPS provider for updates at most every 1000 ms and after at least 1 metre of
        // movement.
        gpsMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, gpsLis);
    }

    // Reads the last GPS fix into latitude/longitude; returns an error message, or "" on success.
    @NonNull
    private String readLastLocation() {
        String text = "";

        // This is the same test as in setGPS. A request made here also reaches
        // onRequestPermissionsResult, which then registers the listener.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
            text = "Error en los permisos.";
        } else {
            if (gpsMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                try {
                    // getLastKnownLocation can return null when no fix is cached. The resulting
                    // exception lands in the catch below, which clears both coordinates.
                    Location location = gpsMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());
                } catch (Exception e) {
                    latitude = "";
                    longitude = "";
                    text = "No se ha podido cargar la ubicacion de su GPS, intentelo luego.";
                }
            } else {
                latitude = "";
                longitude = "";
                text = "Debe encender su GPS.";
            }
        }

        return text;
    }

    /**
     * Builds the base record from the form. Empty text fields are left out of the object, and
     * numeric fields are parsed, so "120" becomes 120 and an area of "2.5" becomes 2.5. Parse
     * errors are passed on to the caller.
     */
    private JSONObject getJsonData() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        String value = name.getText().toString();
        if(!value.isEmpty()) jsonObject.put("nombre", value);
        value = reup.getText().toString();
        if(!value.isEmpty()) jsonObject.put("reup_code", Integer.parseInt(value));
        value = number.getText().toString();
        if(!value.isEmpty()) jsonObject.put("numero", Integer.parseInt(value));
        value = cc.getText().toString();
        if(!value.isEmpty()) jsonObject.put("cc", Integer.parseInt(value));
        value = area.getText().toString();
        if(!value.isEmpty()) jsonObject.put("area_cultivable", Float.parseFloat(value));
        value = asoc.getText().toString();
        if(!value.isEmpty()) jsonObject.put("cantidad_asociados", Integer.parseInt(value));
        value = tract.getText().toString();
        if(!value.isEmpty()) jsonObject.put("cantidad_tractores", Integer.parseInt(value));
        value = cam.getText().toString();
        if(!value.isEmpty()) jsonObject.put("cantidad_camiones", Integer.parseInt(value));
        value = yunt.getText().toString();
        if(!value.isEmpty()) jsonObject.put("cantidad_yuntas_bueyes", Integer.parseInt(value));
        value = diesel.getText().toString();
        if(!value.isEmpty()) jsonObject.put("cantidad_sistemas_riego_diesel", Integer.parseInt(value));
        value = elect.getText().toString();
        if(!value.isEmpty()) jsonObject.put("cantidad_sistemas_riego_electrico", Integer.parseInt(value));
        value = mol.getText().toString();
        if(!value.isEmpty()) jsonObject.put("cantidad_molino_viento", Integer.parseInt(value));
        value = leche.getText().toString();
        if(!value.isEmpty()) jsonObject.put("cantidad_puntos_acopio_leche", Integer.parseInt(value));

        value = desc.getText().toString();
        if(!value.isEmpty()) jsonObject.put("description", value);

        // For example, with "UBPC" selected, position 1 becomes 2, giving
        // ".../tipo_base_productiva/2/".
        int sel = type.getSelectedItemPosition() + 1;
        jsonObject.put("tipo_base_productiva", "http://api.example/endpoints/bases_productivas/tipo_base_productiva/" + sel + "/");

        JSONArray prodTypes = getProdType();

        // The key is left out when no production type is checked.
        if (prodTypes.length() != 0) jsonObject.put("tipo_produccion_principal", prodTypes);

        // Always sent, either true or false.
        jsonObject.put("existencia_primer_almacen", almac.isChecked());

        return jsonObject;
    }

    /**
     * Collects one url for each checked production-type checkbox. pp10 is tested first, so when it
     * is checked its url leads the array.
     */
    private JSONArray getProdType() {
        JSONArray types = new JSONArray();
        CheckBox cbPT = (CheckBox) findViewById(R.id.pp10);
        if (cbPT.isChecked()) types.put("http://api.example/endpoints/bases_productivas/tipo_produccion_principal/10/");

        cbPT = (CheckBox) findViewById(R.id.pp1);
        if (cbPT.isChecked()) types.put("http://api.example/endpoints/bases_productivas/tipo_produccion_principal/1/");

        cbPT = (CheckBox) findViewById(R.id.pp2);
        if (cbPT.isChecked()) types.put("http://api.example/endpoints/bases_productivas/tipo_produccion_principal/2/");

        cbPT = (CheckBox) findViewById(R.id.pp3);
        if (cbPT.isChecked()) types.put("http://api.example/endpoints/bases_productivas/tipo_produccion_principal/3/");

        cbPT = (CheckBox) findViewById(R.id.pp4);
        if (cbPT.isChecked()) types.put("http://api.example/endpoints/bases_productivas/tipo_produccion_principal/4/");

        cbPT = (CheckBox) findViewById(R.id.pp5);
        if (cbPT.isChecked()) types.put("http://api.example/endpoints/bases_productivas/tipo_produccion_principal/5/");

        cbPT = (CheckBox) findViewById(R.id.pp6);
        if (cbPT.isChecked()) types.put("http://api.example/endpoints/bases_productivas/tipo_produccion_principal/6/");

        cbPT = (CheckBox) findViewById(R.id.pp7);
        if (cbPT.isChecked()) types.put("http://api.example/endpoints/bases_productivas/tipo_produccion_principal/7/");

        cbPT = (CheckBox) findViewById(R.id.pp8);
        if (cbPT.isChecked()) types.put("http://api.example/endpoints/bases_productivas/tipo_produccion_principal/8/");

        cbPT = (CheckBox) findViewById(R.id.pp9);
        if (cbPT.isChecked()) types.put("http://api.example/endpoints/bases_productivas/tipo_produccion_principal/9/");

        return types;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers to other request codes are ignored.
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            // The request lists COARSE first, so only the first result is checked. The message
            // readLastLocation returns is not shown here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setGPS();
                readLastLocation();
            } else {
                IoC.getMessageService(this).showWarning("Lo sentimos, se han denegado los permisos para obtener la ubicacion.");
            }
        }
    }
}
