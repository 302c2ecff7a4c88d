package com.miraro.connected.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Closes the application: started on top of a cleared task, it finishes and removes that task.
 */
public class ActivityCloseApplication extends Activity
{
    public static void start(Context context)
        {
        Intent intent = new Intent(context, ActivityCloseApplication.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
        }

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
        }
}
