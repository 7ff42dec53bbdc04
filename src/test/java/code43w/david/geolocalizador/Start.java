package code43w.david.geolocalizador;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import api.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here, as Android does at launch, with the replacement
 * API of stubs/ running (user "admin", password "admin") and the app pointed at it; prints which
 * screen came up. Left out of the plain test run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer("admin", "admin", 0);
        System.setProperty("api.url", "http://127.0.0.1:" + server.port() + "/endpoints/");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Pantalla: " + main.getLocalClassName());
        for (Intent top; (top = shadowOf(main).getNextStartedActivity()) != null; ) {
            System.out.println("Encima: " + (top.getComponent() != null ? top.getComponent().getShortClassName() : top.getAction()));
        }
        server.stop();
    }
}
