/*
 * Shows one fixed layout as a screen; the zero-argument static newInstance lets ScreenManager's
 * popToName create it by reflection.
 */
package app.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.LayoutIds;

/**
 * Simple implementation of a BaseScreen.
 */
public class SimpleScreen extends BaseScreen {

    public static BaseScreen newInstance() {
        return new SimpleScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Storing the view in rootView lets getView return it when the manager then hands it to
        // bindView.
        rootView = inflater.inflate(LayoutIds.simpleScreen, null);
        return rootView;
    }

}
