package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stands in for AndroidX AppCompat's AppCompatActivity, which is not served here. The app uses
 * only what every Activity has, so a plain Activity is enough.
 */
public class AppCompatActivity extends Activity {
}
