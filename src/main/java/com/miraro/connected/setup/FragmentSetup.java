/*
 * Base for setup screens, holding the setup step each one drives.
 */
package com.miraro.connected.setup;

import com.miraro.connected.main.BaseLifecycleFragment;

public abstract class FragmentSetup<T extends SetupFlow.SetupState> extends BaseLifecycleFragment {

    protected T viewModel;
}
