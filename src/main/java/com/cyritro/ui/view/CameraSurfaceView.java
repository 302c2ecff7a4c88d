package com.cyritro.ui.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the default camera's preview on this view's surface. Whichever surface callback runs first
 * opens the camera; the other reuses it.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{


    SurfaceHolder holder;
    Camera camera;


    public CameraSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w,
                               int h)
    {
        // surfaceChanged can arrive while no surface is attached; returning here leaves the camera
        // and any running preview untouched.
        if (this.holder.getSurface() == null)
        {
            // Preview surface does not exist
            return;
        }

        // create the camera
        if (camera == null)
        {
            // The Surface has been created, acquire the camera and tell it where
            // to draw.
            camera = Camera.open();
        }


        // If here, we are making a new preview
        try
        {
            // stop preview before making changes
            camera.stopPreview();
        }
        catch (Exception e)
        {
            // ignore: tried to stop a non-existent preview
        }

        // Rebinding the display and restarting the preview picks up the new surface size. A
        // failure is only logged, which leaves the preview stopped.
        try
        {
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {

        // The Surface has been created, acquire the camera and tell it where
        // to draw.
        try
        {
            // create the camera
            if (camera == null)
            {
                camera = Camera.open();
            }

            camera.setPreviewDisplay(holder);
            camera.startPreview();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (camera != null)
        {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

}
