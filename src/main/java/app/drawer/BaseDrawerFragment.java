/*
 * Makes the back button close the navigation drawer and report the press as handled.
 */
package app.drawer;

import app.screen.BaseScreen;

import com.miraro.connected.main.NavigationController;

abstract class BaseDrawerFragment extends BaseScreen {
	@Override
	public boolean onBackPressed() {
		NavigationController.getInstance().closeDrawer();
		return true;
	}
}
