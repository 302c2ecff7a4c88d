/*
 * Setup step that shows a fragment supplied from outside the flow and leaves once that fragment is
 * destroyed. onStart makes the given fragment the step's screen and observes its lifecycle. On
 * ON_DESTROY the screen is cleared and a Down move is requested through owner.execIfCurrent. The
 * step defines no actions and always accepts entry.
 */
package com.miraro.connected.setup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.utilities.Logger;

public class SSExternalOverride extends SetupFlow.SetupState<SSExternalOverride.ExternalOverrideAction> {
	
	private final BaseLifecycleFragment lifecycleFragment;
	
	public SSExternalOverride(SetupFlow owner, BaseLifecycleFragment lifecycleFragment) {
		super(owner, new StateFlags(true, false, true, true));
		
		this.lifecycleFragment = lifecycleFragment;
	}

	@Override
	protected void handleState(ExternalOverrideAction state, Object param1, Object param2) {

	}

	@Override
	void onStart() {
		
		screen = lifecycleFragment;
		
		// A new observer is added each time onStart runs on the same fragment.
		lifecycleFragment.getLifecycle().addObserver(new LifecycleObserver() {
			private void requestMoveDown() {
				owner.requestMove(SetupFlow.Direction.Down);
			}
			
			@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
			public void onResume() {
				Logger.log("--++Lifecycle onResume called!");
			}
			
			// Leave this step once the external screen has been destroyed
			@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
			public void onDestroy() {
				Logger.log("--++Lifecycle onDestroy called!");
				clearScreen();
				owner.execIfCurrent(SSExternalOverride.this, this::requestMoveDown);
			}
		});
	}

	@Override
	boolean handleEnterState() {
		
		return true;
	}

	enum ExternalOverrideAction {
	
	}
}
