/*
 * Starts ActivityMain and finishes at once, so this activity is only a launch step and does not
 * stay on the back stack.
 */
package com.miraro.connected.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivitySplash extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) 
        {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, ActivityMain.class); 
        startActivity(intent);
        finish();
        }
}
