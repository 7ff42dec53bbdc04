/*
 * Drives MainActivity, LoginActivity and SplashActivity under Robolectric against an ApiServer
 * that is started afresh before each test, with "api.url" pointing IDEApi at it. Helpers seed the
 * stored token, the location permission and the GPS state before the form is built, then fill and
 * submit it and read the started activity or the snackbar. Requests run as AsyncTask work, so
 * tests that expect a server answer poll with waitFor until a toast appears or the activity
 * finishes. The server's records map then shows what was posted.
 */
package code43w.david.geolocalizador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import api.ApiServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's features, with the replacement API of stubs/ running and the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Same preferences file and key that AsyncAPI and LoginActivity use for the token.
     */
    final SharedPreferences tokens = RuntimeEnvironment.getApplication().getSharedPreferences("TOKEN", Context.MODE_PRIVATE);
    final LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    ApiServer server;
    ActivityController<MainActivity> form;

    @Before
    public void startApi() throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back; each test gets a new
        // random token and empty records.
        server = new ApiServer("ana", "clave", 0);
        // Must be set before any IDEApi is built, because setEndpoint reads the property each time
        // it builds a URL.
        System.setProperty("api.url", "http://127.0.0.1:" + server.port() + "/endpoints/");
    }

    @After
    public void stopApi() {
        server.stop();
    }

    /**
     * Polls up to 250 times at 20 ms, about five seconds, running main-looper work between tries
     * so onPostExecute can deliver its toast. On timeout it returns without failing and leaves
     * that to the next assertion.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Token, permission, provider state and last known fix are set before setup(), so they are in
     * place while the form is created and resumed; fix may be null for no fix.
     */
    MainActivity open(String token, boolean permission, boolean enabled, Location fix) {
        tokens.edit().putString("token", token).commit();
        if (permission) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        form = Robolectric.buildActivity(MainActivity.class).setup();
        return form.get();
    }

    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Taps the fab and runs pending main-looper work, but does not wait for background requests.
     */
    static void send(MainActivity main, String name, String reup) {
        main.name.setText(name);
        main.reup.setText(reup);
        main.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String snackbar(MainActivity main) {
        return ((TextView) main.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /**
     * Takes the next started intent off the shadow's queue, so a second call on the same activity
     * sees the following one.
     */
    static String started(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launchOpensLoginWithoutTokenAndSplashWithOne() {
        MainActivity main = open("", true, true, null);
        assertEquals(LoginActivity.class.getName(), started(main));
        assertEquals(9, main.type.getCount());
        assertEquals(16, main.prov.getCount());
        assertEquals(SplashActivity.class.getName(), started(open("guardado", true, true, null)));
    }

    @Test
    public void recordsLocationThenBase() throws Exception {
        // The server's own token, so both posts pass its check.
        MainActivity main = open(server.token, true, true, fix(23.1345678, -82.366601));
        main.area.setText("12.5");
        main.prov.setSelection(8);
        main.type.setSelection(1);
        ((CheckBox) main.findViewById(R.id.pp2)).setChecked(true);
        ((CheckBox) main.findViewById(R.id.pp10)).setChecked(true);
        send(main, "CCS Frank Pais", "1234");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // Five decimals, cut rather than rounded: 23.1345678 shows as 23.13456, not 23.13457, and
        // the west longitude loses its minus sign.
        assertEquals("N: 23.13456", main.lat.getText().toString());
        assertEquals("O: 82.36660", main.lng.getText().toString());
        assertEquals("Guardado correctamente.", ShadowToast.getTextOfLatestToast());
        // The base refers to the location by the "url" the server answered with, which is how the
        // two records are linked.
        JSONObject location = new JSONObject(server.records.get("/endpoints/common/location/").get(0));
        assertEquals("CCS Frank Pais", location.getString("name"));
        assertEquals("http://api.example/endpoints/common/location/25/", location.getString("parent"));
        JSONObject base = new JSONObject(server.records.get("/endpoints/bases_productivas/base_productiva/").get(0));
        assertEquals(location.getString("url"), base.getString("location"));
        assertEquals(1234, base.getInt("reup_code"));
        assertEquals(12.5, base.getDouble("area_cultivable"), 0);
        assertTrue(base.getString("tipo_base_productiva").endsWith("/tipo_base_productiva/2/"));
        assertTrue(base.getJSONArray("tipo_produccion_principal").getString(1).endsWith("/tipo_produccion_principal/2/"));
    }

    @Test
    public void shortFixIsShownWholeAndANumberTooLargeWarnsWithoutSending() {
        // A short fix is shown as is, not padded; 99999999999 is above the int maximum of
        // 2147483647, so it is rejected before any post and records stays empty without waiting.
        MainActivity main = open(server.token, true, true, fix(23.5, -82.25));
        send(main, "CCS Frank Pais", "99999999999");
        assertEquals("N: 23.5", main.lat.getText().toString());
        assertEquals("O: 82.25", main.lng.getText().toString());
        assertEquals("Hay un valor numerico no valido.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.records.isEmpty());
    }

    @Test
    public void emptyNameOrReupIsMarkedAndNothingIsSent() {
        MainActivity main = open(server.token, true, true, fix(23.1345678, -82.366601));
        // lat stays empty, so the fix is not read until both fields pass.
        send(main, "", "1234");
        assertEquals("Este campo es requerido.", main.name.getError().toString());
        send(main, "CCS Frank Pais", "");
        assertEquals("Este campo es requerido.", main.reup.getError().toString());
        assertEquals("", main.lat.getText().toString());
        assertTrue(server.records.isEmpty());
    }

    @Test
    public void gpsOffOrNoFixShowsSnackbarWhoseRetryReadsAgain() {
        // With GPS off and no fix, the retry action reads again after GPS is enabled and, still
        // lacking a fix, shows the load-failure message.
        MainActivity main = open(server.token, true, false, null);
        send(main, "CCS Frank Pais", "1234");
        assertEquals("Debe encender su GPS.", snackbar(main));
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No se ha podido cargar la ubicacion de su GPS, intentelo luego.", snackbar(main));
    }

    @Test
    public void refusedPostWarnsTheUser() throws Exception {
        // This token doesn't match the server's, so the post gets 401, insert returns null and
        // AsyncAPI shows its warning.
        send(open("caducado", true, true, fix(23.1345678, -82.366601)), "CCS Frank Pais", "1234");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No se ha podido guardar, intentelo luego.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.records.isEmpty());
    }

    @Test
    public void gpsUpdatesAreKeptWhenPermissionIsHeld() {
        // Each GPS update replaces latitude and longitude as full-precision strings; destroying
        // the form must remove the listener.
        MainActivity main = open("", true, true, null);
        shadowOf(gps).simulateLocation(fix(20.0212345, -75.8212345));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20.0212345", main.latitude);
        assertEquals("-75.8212345", main.longitude);
        form.destroy();
        assertTrue(shadowOf(gps).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void permissionIsRequestedThenDeniedWarnsOrGrantedReadsTheFix() {
        // Without permission the form asks with request code 1000. The result is then delivered by
        // hand, first denied, which warns and leaves no fix, then granted, which reads the last
        // known fix and listens for updates.
        MainActivity main = open("", false, true, fix(22.4, -83.7));
        assertEquals(1000, shadowOf(main).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        main.onRequestPermissionsResult(1000, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Lo sentimos, se han denegado los permisos para obtener la ubicacion.", ShadowToast.getTextOfLatestToast());
        assertEquals("", main.latitude);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        main.onRequestPermissionsResult(1000, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("22.4", main.latitude);
        shadowOf(gps).simulateLocation(fix(21.9, -79.4));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("21.9", main.latitude);
    }

    /**
     * A new LoginActivity each call; with an empty field no task starts.
     */
    LoginActivity logIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void loginKeepsTheTokenOfRightCredentialsOnly() throws Exception {
        // A wrong password gets 400, so the warning shows, the activity stays open and no token
        // key is written.
        LoginActivity login = logIn("ana", "otra");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Usuario o contraseña incorrectos.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing() || tokens.contains("token"));

        LoginActivity right = logIn("ana", "clave");
        // Finishing happens only after the token is stored, so it signals success.
        waitFor(right::isFinishing);
        assertEquals(server.token, tokens.getString("token", ""));
    }

    @Test
    public void loginMarksAnEmptyField() {
        assertEquals("Este campo es requerido.", ((EditText) logIn("", "clave").findViewById(R.id.user)).getError().toString());
        assertEquals("Este campo es requerido.", ((EditText) logIn("ana", "").findViewById(R.id.password)).getError().toString());
    }

    @Test
    public void splashClosesItselfAfterADelay() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(splash.isFinishing());
        // Three seconds of looper time covers the two-second delayed finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void logoutRemovesTheTokenAndOpensLogin() {
        MainActivity main = open("guardado", true, true, null);
        // Logout must delete the key, not just blank it, and start LoginActivity.
        shadowOf(main).clickMenuItem(R.id.logout);
        assertFalse(tokens.contains("token"));
        assertEquals(LoginActivity.class.getName(), started(main));
    }

    @Test
    public void exitFinishesTheForm() {
        MainActivity main = open("guardado", true, true, null);
        shadowOf(main).clickMenuItem(R.id.exit);
        assertTrue(main.isFinishing());
    }
}
