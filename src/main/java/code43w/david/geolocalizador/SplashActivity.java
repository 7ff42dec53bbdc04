/*
 * Shows the splash layout for a moment; the delayed close is posted to the main looper, so it runs
 * only once that looper has advanced two seconds.
 */
package code43w.david.geolocalizador;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Closes itself after two seconds, leaving the form of MainActivity underneath.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }
}
