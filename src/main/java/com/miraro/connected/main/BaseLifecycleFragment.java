/*
 * Turns the screen's own start, resume, pause and stop callbacks into androidx lifecycle events on
 * a private LifecycleRegistry, so the screen can act as a LifecycleOwner. ON_CREATE is fired in
 * bindView and ON_DESTROY in onDestroyView, so observers follow the view rather than the screen
 * object. While the view exists, the screen is registered on the shared EventBus, and every event
 * it receives passes through accept to onEvent.
 */
package com.miraro.connected.main;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import app.screen.BaseScreen;
import app.analytics.AnalyticsLogger;
import app.eventbus.Event2;
import app.eventbus.Filter;
import app.eventbus.EventBus;

import com.miraro.connected.utilities.Logger;

public abstract class BaseLifecycleFragment extends BaseScreen implements Filter, LifecycleOwner {

    /**
     * Built with this screen as its owner; it is the same object getLifecycle returns.
     */
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    public BaseLifecycleFragment(){

    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleRegistry.handleLifecycleEvent (Lifecycle.Event.ON_PAUSE);
        Logger.logTagged("LC++", "onPause - " + getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume, including a return from another screen, is reported as a screen open
        // before observers receive ON_RESUME.
        AnalyticsLogger.trackScreenOpen();
        lifecycleRegistry.handleLifecycleEvent (Lifecycle.Event.ON_RESUME);
        Logger.logTagged("LC++", "onResume - " + getClass().getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent (Lifecycle.Event.ON_START);
        Logger.logTagged("LC++", "onStart - " + getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycleRegistry.handleLifecycleEvent (Lifecycle.Event.ON_STOP);
        Logger.logTagged("LC++", "onStop - " + getClass().getSimpleName());
    }

    @Override
    public void bindView(View view, Bundle savedInstanceState) {
        lifecycleRegistry.handleLifecycleEvent (Lifecycle.Event.ON_CREATE);
        Logger.logTagged("LC++", "onViewCreated - " + getClass().getSimpleName());
        // Registration comes before super.bindView, so the screen is already on the bus while the
        // base binding runs; onDestroyView removes it before its own super call.
        EventBus.getInstance().register(this);
        super.bindView(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(this);
        super.onDestroyView();
        lifecycleRegistry.handleLifecycleEvent (Lifecycle.Event.ON_DESTROY);
        Logger.logTagged("LC++", "onViewDestroyed - " + getClass().getSimpleName());
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    public BaseLifecycleFragment getSelf(){
        return this;
    }

    /**
     * Hands the event to onEvent, which returns false by default; subclasses override either to react to events.
     */
    @Override
    public boolean accept(Event2 event) {
        return onEvent(event);
    }

    /**
     * Subclasses override this to react to events; whatever it returns becomes the result of
     * accept.
     */
    public boolean onEvent(Event2 event) {
        return false;
    }

}
