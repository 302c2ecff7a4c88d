/*
 * Builds the navigation drawer screen: onCreateView inflates the drawer layout into rootView, then
 * wires each row to an action and fills in the app version. The support, settings, shop and about
 * rows push a new screen through the shared NavigationController, while adding a product closes
 * the drawer and starts the setup flow. Closing the application goes through a two-button
 * confirmation dialog first. Back presses are handled by the base class, which closes the drawer.
 */
package app.drawer;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialog.TwoButtonDialog;

import com.miraro.connected.R;
import com.miraro.connected.main.ActivityCloseApplication;
import com.miraro.connected.main.FragmentAbout;
import com.miraro.connected.main.FragmentSettings;
import com.miraro.connected.main.FragmentShop;
import com.miraro.connected.main.FragmentSupport;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.setup.SetupFlow;

public class NavigationDrawerFragment extends BaseDrawerFragment {

	private void closeApplication(View view) {
		ActivityCloseApplication.start(getContext());
	}

	private void confirmCloseApplication(View view) {
		// Closes the drawer before the dialog shows, so the drawer is already gone whichever button is
		// chosen.
		NavigationController.getInstance().closeDrawer();
		String title   = getString(R.string.close_application_title);
		String message = getString(R.string.close_application_message);
		// The lambda given to the dialog calls closeApplication, which starts
		// ActivityCloseApplication with this fragment's context.
		new TwoButtonDialog(getContext(), title, message, v -> closeApplication(v), null, 250);
	}

	private void bindAboutItem() {
		RelativeLayout aboutRelativeLayout = rootView.findViewById(R.id.aboutRelativeLayout);
		aboutRelativeLayout.setOnClickListener(view -> NavigationController.getInstance().pushFragment(FragmentAbout.newInstance()));
	}

	private void bindAddProductItem() {
		RelativeLayout addProductRelativeLayout = rootView.findViewById(R.id.addProductRelativeLayout);
		addProductRelativeLayout.setOnClickListener(view -> {
			// Close the drawer first so it is not left open over the setup flow.
			NavigationController.getInstance().closeDrawer();
			SetupFlow.start(SetupFlow.SetupMode.AddProduct);
		});
	}

	private void showAppVersion() {
		TextView appVersionTextView = rootView.findViewById(R.id.appVersionTextView);
		try {
			// Reads versionName for this app's own package; any exception, such as a missing
			// activity or package, is swallowed and leaves the text view as inflated.
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			String versionName = packageInfo.versionName;
			appVersionTextView.setText(versionName);
		} catch (Exception e) {}
	}

	private void bindCloseApplicationItem() {
		RelativeLayout closeApplicationRelativeLayout = rootView.findViewById(R.id.closeApplicationRelativeLayout);
		closeApplicationRelativeLayout.setOnClickListener(view -> confirmCloseApplication(view));
	}

	private void bindSettingsItem() {
		RelativeLayout settingsRelativeLayout = rootView.findViewById(R.id.settingsRelativeLayout);
		settingsRelativeLayout.setOnClickListener(view -> NavigationController.getInstance().pushFragment(FragmentSettings.newInstance()));
	}

	private void bindShopItem() {
		RelativeLayout shopRelativeLayout = rootView.findViewById(R.id.shopRelativeLayout);
		shopRelativeLayout.setOnClickListener(view -> NavigationController.getInstance().pushFragment(FragmentShop.newInstance()));
	}

	private void bindSupportItem() {
		RelativeLayout supportRelativeLayout = rootView.findViewById(R.id.supportRelativeLayout);
		supportRelativeLayout.setOnClickListener(view -> NavigationController.getInstance().pushFragment(FragmentSupport.newInstance()));
	}

	/**
	 * Takes no arguments; the drawer's content comes from the layout and the bind calls in
	 * onCreateView.
	 */
	public static NavigationDrawerFragment newInstance() {
		NavigationDrawerFragment fragment = new NavigationDrawerFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The bind and show helpers all look views up in rootView, so the layout must be inflated
		// and stored here before they run.
		rootView = inflater.inflate(R.layout.navigation_drawer, null);

		bindAddProductItem();
		bindSupportItem();
		bindSettingsItem();
		bindShopItem();
		bindAboutItem();
		bindCloseApplicationItem();

		showAppVersion();

		return rootView;
	}
}
