// Stand-in for the screen of the app behind the gate, which this project doesn't hold: an empty
// Activity that the gate hands on to.
package com.iapp.app;

import android.app.Activity;

public class logoActivity extends Activity {
}
