/*
 * Shows one text view holding the app's label, loaded through the package manager; the activity
 * keeps no state and uses no layout file.
 */
package ye.net.msader.kartshabka;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The screen the app's notifications open.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getApplicationInfo().loadLabel(getPackageManager()));
        setContentView(text);
    }
}
