/*
 * Declares an Activity subclass that adds no behavior of its own.
 */
package com.miraro.connected.utilities;

import android.app.Activity;

public class TestActivity extends Activity {
}
