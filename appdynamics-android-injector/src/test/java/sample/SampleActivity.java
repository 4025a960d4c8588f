package sample;

import android.app.Activity;

/**
 * Test input: an Activity that declares onPause only.
 */
public class SampleActivity extends Activity {

    protected void onPause() {
        System.out.println("paused");
    }
}
