package com.miraro.connected.product;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.screen.BaseScreen;
import app.analytics.AnalyticsLogger;
import app.dialog.PhotoSelectDialog;
import app.events.ProductEvent;
import app.colors.DeviceCategory;
import app.colors.FirmwareUpdateState;
import app.colors.GroupState;
import app.eventbus.Event2;
import app.ui.util.ViewUtils;

import com.cyritro.ui.view.IDevProgressBar;
import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceEvent;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.DimmerConfig;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.device.SecondaryStatusFeature;
import com.miraro.connected.device.Thermostat;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.FragmentSecondaryDetails;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.ViewProductType;
import com.miraro.connected.setup.SetupFlow;
import com.miraro.connected.sync.SyncManager;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.view.FirmwareProgressView;

import java.util.List;

/**
 * This fragment presents a series of buttons to allow the user to modify the settings of an existing product.
 */
public class FragmentEditProduct extends BaseLifecycleFragment {

    /**
     * Assigned only through newInstance and never restored from the Bundle. Every setup method
     * dereferences it, so the fragment must be created through newInstance.
     */
    private AbstractDevice product;

    /**
     * Sets a click listener on the product image to allow the user to set a custom photo for the product.
     */
    private void setupProductImage() {
        ImageView imageView = rootView.findViewById(R.id.productImageView);
        imageView.setOnClickListener(this::onProductImageClicked);
    }

    /**
     * Shows or hides the energy usage button depending upon whether this device has built-in energy reporting.
     */
    private void setupEnergyUsage() {
        RelativeLayout energyUsageRelativeLayout = rootView.findViewById(R.id.energyUsageRelativeLayout);
        // The row is visible only when the device reports a power info feature. The click listener
        // is attached either way.
        energyUsageRelativeLayout.setVisibility(product.getPowerInfoFeature() != null ? View.VISIBLE : View.GONE);
        energyUsageRelativeLayout.setOnClickListener(this::onEnergyUsageClicked);

        // Hide the filter if the product is reachable
        ImageView energyUsageFilterImageView = rootView.findViewById(R.id.energyUsageFilterImageView);
        // The filter image is shown only while the connection is unreachable.
        energyUsageFilterImageView.setVisibility(product.getConnection().isReachable() ? View.GONE : View.VISIBLE);
    }

    /**
     * Updates the firmware progress view and progress spinner depending upon the available info from
     * the firmware update.
     *
     * @param state The current firmware state
     */
    private void updateFirmwareProgress(FirmwareUpdateState state) {
        FirmwareProgressView progressView = rootView.findViewById(R.id.firmwareProgressView);
        IDevProgressBar progressBar = rootView.findViewById(R.id.firmwareProgressBar);

        // There is no default branch, so a state not listed here leaves both views as they were.
        // The filter below is still updated.
        switch(state) {
            // If the firmware is up to date hide everything
            case UpToDate:
                progressView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                break;

            // If an update is available make sure the progress view is visible and the progress
            // spinner is hidden
            case UpdateAvailable:
                progressView.setVisibility(View.VISIBLE);
                // Reset to zero so a ratio left over from an earlier download is not shown.
                progressView.setProgressRatio(0);
                progressBar.setVisibility(View.GONE);

                break;

            // If the update is downloading make sure the progress view is visible and the progress
            // spinner is hidden
            case Downloading:
                progressView.setVisibility(View.VISIBLE);
                // The ratio comes from the connection's own OTA progress, narrowed to float.
                progressView.setProgressRatio((float)product.getConnection().getOtaProgress());
                progressBar.setVisibility(View.GONE);

                break;

            // If the update is installing make sure the progress spinner is visible and the progress
            // view is hidden
            case Installing:
                progressView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                break;

            // If there was an error hide both
            case Error:
                progressView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                break;
        }

        // Update the visibility of the filter image view
        ImageView firmwareFilterImageView = rootView.findViewById(R.id.firmwareFilterImageView);
        // This reads the connection's firmware status, not the state argument. A call from an OTA
        // event still shows the filter unless the connection is reachable or itself reports
        // Installing.
        firmwareFilterImageView.setVisibility(product.getConnection().isReachable() || product.getConnection().getFirmwareStatus() == FirmwareUpdateState.Installing ? View.GONE : View.VISIBLE);
    }

    /**
     * Obtains and displays the firmware status for this device
     */
    private void setupFirmware() {
        RelativeLayout firmwareRelativeLayout = rootView.findViewById(R.id.firmwareRelativeLayout);
        firmwareRelativeLayout.setOnClickListener(this::onFirmwareClicked);

        // The initial layout follows the connection's current firmware status. Later changes
        // arrive through accept().
        updateFirmwareProgress(product.getConnection().getFirmwareStatus());
    }

    /**
     * Obtains and displays the default or customized name of the product.
     */
    private void setupName() {
        TextView nameTextView = rootView.findViewById(R.id.nameTextView);

        // Bound to this fragment's lifecycle, so a name saved in the name editor appears here
        // without another setup call.
        product.getCustomNameLiveData().observe(this, nameTextView::setText);
        nameTextView.setOnClickListener(this::onNameClicked);
    }

    /**
     * Displays a button allowing the user to view network diagnostics for this device.
     */
    private void setupNetworkDiagnostics() {
        RelativeLayout networkDiagnosticsRelativeLayout = rootView.findViewById(R.id.networkDiagnosticsRelativeLayout);
        networkDiagnosticsRelativeLayout.setOnClickListener(this::onNetworkDiagnosticsClicked);
    }

    /**
     * Hides the "Primary/Secondary" status button.
     */
    private void hidePrimarySecondaryStatus() {
        RelativeLayout primarySecondaryStatusRelativeLayout = rootView.findViewById(R.id.primarySecondaryStatusRelativeLayout);
        primarySecondaryStatusRelativeLayout.setVisibility(View.GONE);
    }

    /**
     * Obtains and displays the image for the product.
     *
     * This image will automatically update when the user sets a custom photo for the product.
     */
    private void loadProductImage() {
        ImageView productImageView = rootView.findViewById(R.id.productImageView);

        if(product.hasCachedImage()) {
            // Tracked only when a cached image exists. The image itself is shown through the
            // observer below either way.
            AnalyticsLogger.trackViewShown(productImageView);
        }

        product.getRectangleImageLiveData().observe(this, productImageView::setImageBitmap);
    }

    /**
     * Displays a button allowing the user to view product information.
     */
    private void setupProductInformation() {
        RelativeLayout productInformationRelativeLayout = rootView.findViewById(R.id.productInformationRelativeLayout);
        productInformationRelativeLayout.setOnClickListener(this::onProductInformationClicked);
    }

    /**
     * Shows or hides the registration button depending upon whether the product has been registered.
     */
    private void setupRegistration() {
        RelativeLayout productRegistrationRelativeLayout = rootView.findViewById(R.id.productRegistrationRelativeLayout);

        boolean registered = product.getConnection().isRegistered();
        if(registered) {
            productRegistrationRelativeLayout.setBackgroundColor(AppUtils.getAppColor(R.color.primary_background));
            productRegistrationRelativeLayout.setClickable(false);
        } else {
            productRegistrationRelativeLayout.setBackgroundResource(R.drawable.rectangle_primary_background);
            productRegistrationRelativeLayout.setOnClickListener(this::onRegistrationClicked);
        }

        ImageView productRegistrationImageView = rootView.findViewById(R.id.productRegistrationImageView);
        productRegistrationImageView.setVisibility(registered ? View.VISIBLE : View.GONE);

        ImageView productRegistrationArrowImageView = rootView.findViewById(R.id.productRegistrationArrowImageView);
        productRegistrationArrowImageView.setVisibility(registered ? View.GONE : View.VISIBLE);

        ImageView productRegistrationFilterImageView = rootView.findViewById(R.id.productRegistrationFilterImageView);
        productRegistrationFilterImageView.setVisibility((product.getConnection().getSerialNumber() != null || registered) ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the "Change Product Type" section of the fragment unless the product is a thermostat
     * or has a dimmer configuration.
     */
    private void setupProductType() {
        // Show the appropriate product type
        LinearLayout productTypeLinearLayout = rootView.findViewById(R.id.productTypeLinearLayout);

        // Thermostats and products with a dimmer configuration never show the type picker.
        if (product instanceof Thermostat || product.getDimmerConfig() != null) {
            productTypeLinearLayout.setVisibility(View.GONE);
        } else {
            productTypeLinearLayout.setVisibility(View.VISIBLE);
            // The code is used as an index from 0 to 2 into the arrays in
            // updateProductTypeSelection. A code outside that range leaves all three options
            // unselected.
            int lightType = product.getProductType().getCode();
            updateProductTypeSelection(lightType);
        }
    }

    /**
     * Highlights the selected product type and dims the others.
     *
     * @param selected the new product type to set
     */
    private void updateProductTypeSelection(int selected) {
        // These four arrays are parallel, with index 0, 1 and 2 meaning light, fan and other. The
        // same index is passed to DeviceCategory.fromLegacyIndex on tap, so reordering them
        // changes which category a tap sets.
        int[] relativeLayouts = new int[] { R.id.lightRelativeLayout, R.id.fanRelativeLayout, R.id.otherRelativeLayout };
        int[] viewProductTypes = new int[] { R.id.lightViewProductType, R.id.fanViewProductType, R.id.otherViewProductType };
        int[] textViews = new int[] { R.id.lightTextView, R.id.fanTextView, R.id.otherTextView };
        int[] labels = new int[] { R.string.light, R.string.fan, R.string.other };

        // The bound of 3 must match the length of the arrays above.
        for(int i = 0; i < 3; i++) {
            final int index = i;
            RelativeLayout relativeLayout = rootView.findViewById(relativeLayouts[i]);
            ViewProductType viewProductType = rootView.findViewById(viewProductTypes[i]);
            TextView textView = rootView.findViewById(textViews[i]);

            // Listeners are replaced on every call. The final copy of i is what the lambda
            // captures.
            relativeLayout.setOnClickListener((View view) -> this.onProductTypeClicked(index, view));

            if(i == selected) {
                viewProductType.setBackgroundResource(R.drawable.ring_purple_thick);
                viewProductType.setUseAlternateImage(product.getOutletFeature() != null);
                viewProductType.setProductState(GroupState.ALL_ON);

                textView.setTextColor(AppUtils.getAppColor(R.color.white));
                // The accessibility description is the option's label followed by the selected or
                // unselected string.
                relativeLayout.setContentDescription(getString(labels[i]) + ": " + getString(R.string.selected));
            } else {
                viewProductType.setBackgroundResource(R.drawable.ring_gray_thick);
                viewProductType.setUseAlternateImage(product.getOutletFeature() != null);
                viewProductType.setProductState(GroupState.MIXED);

                textView.setTextColor(AppUtils.getAppColor(R.color.gray));
                relativeLayout.setContentDescription(getString(labels[i]) + ": " + getString(R.string.unselected));
            }
        }
    }

    /**
     * Obtains and displays the current room assignment for this product.
     */
    private void observeRoom() {
        // The observed value is ignored. updateRoom looks up the product's room again on every
        // change.
        DeviceRegistry.getInstance().getCurrentHome().getChanged().observe(this, this::updateRoom);
    }

    /**
     * Listens for inactive product mode and returns the user to the product list in this case.
     */
    private void observeDeviceState() {
        // Registers only when the flag has no observers yet. An observer already attached, from an
        // earlier view of this screen or from another screen, prevents adding one here.
        if (!product.getFlagLiveData().hasObservers()) {
            product.getFlagLiveData().observe(this, present -> {
                // A null value is ignored. Only an explicit false sends the user home.
                if (present != null && !present) {
                    NavigationController.getInstance().returnToHome();
                }
            });
        }
    }

    /**
     * Shows the delete product screen for this product.
     *
     * @param view The button that was tapped
     */
    private void onDeleteClicked(View view) {
        NavigationController navigationController = NavigationController.getInstance();
        navigationController.showFragmentOverlap(FragmentDeleteProduct.newInstance(product));
    }

    /**
     * Starts the trimming-only setup flow for this product.
     *
     * @param view The button that was tapped
     */
    private void onTrimClicked(View view) {
        SetupFlow.startWithData(SetupFlow.SetupMode.TrimmingOnly, product);
    }

    /**
     * Shows the photo selection modal and then the photo cropping modal to allow the user to choose
     * a photo for this product.
     *
     * @param view The product image that was clicked to open this dialog
     */
    private void onProductImageClicked(View view) {
        new PhotoSelectDialog(getContext(), new FragmentCropPhoto.CropListener() {
            @Override
            public void onUsePhoto(Bitmap cropped) {
                // The custom image is applied first, so the reload below reads the new bitmap.
                product.applyCustomImage(cropped);
                loadProductImage();
            }

            @Override
            public void onRetake() {

            }
        });
    }

    /**
     * Shows the energy usage fragment for this product.
     *
     * @param view The button that was tapped
     */
    private void onEnergyUsageClicked(View view) {
        NavigationController.getInstance().showFragmentOverlap(FragmentEnergyUsage.newInstance(product));
    }

    /**
     * Shows the firmware fragment for this product.
     *
     * @param view The button that was tapped
     */
    private void onFirmwareClicked(View view) {
        NavigationController.getInstance().showFragmentOverlap(FragmentFirmware.newInstance(product));
    }

    /**
     * Shows the product name editor modal to allow the user to edit the name of the product.
     *
     * @param view The button that was tapped
     */
    private void onNameClicked(View view) {
        NavigationController.getInstance().showFragmentOverlap(FragmentEditProductName.newInstance(product));
    }

    /**
     * Shows the network diagnostics screen for this product.
     *
     * @param view The button that was tapped
     */
    private void onNetworkDiagnosticsClicked(View view) {
        NavigationController.getInstance().showFragmentOverlap(FragmentNetworkDiagnostics.newInstance(product));
    }

    /**
     * Shows the product information screen for this product.
     *
     * @param view The button that was tapped
     */
    private void onProductInformationClicked(View view) {
        NavigationController.getInstance().showFragmentOverlap(FragmentProductInformation.newInstance(product));
    }

    /**
     * Starts the registration-only setup flow for this product.
     *
     * @param view The button that was tapped
     */
    private void onRegistrationClicked(View view) {
        SetupFlow.startWithData(SetupFlow.SetupMode.RegistrationOnly, product);
    }

    /**
     * Creates a new instance of this fragment for the given product.
     *
     * @param product The product to show this fragment for
     * @return The fragment instance
     */
    public static BaseScreen newInstance(AbstractDevice product) {
        FragmentEditProduct fragment = new FragmentEditProduct();
        fragment.product = product;

        return fragment;
    }

    /**
     * Changes the selected product type for this product when the user presses on one of the selections.
     *
     * @param type The new product type to set
     * @param view The view that was tapped
     */
    private void onProductTypeClicked(int type, View view) {
        updateProductTypeSelection(type);
        // The UI is refreshed before the product is updated. The tapped index is mapped to a
        // category through the same legacy index order as the arrays above.
        product.setProductType(DeviceCategory.fromLegacyIndex(type));
    }

    /**
     * Shows the "Set Room" fragment when the user clicks the room button
     *
     * @param view The view that was tapped
     */
    private void onRoomClicked(View view) {
        NavigationController.getInstance().showFragmentOverlap(FragmentSelectRoom.newInstance(product));
    }

    /**
     * Displays the name of the room this product belongs to, or returns to the home screen if there is none.
     *
     * @param changed the value reported by the room observer
     */
    private void updateRoom(Boolean changed) {
        RelativeLayout roomRelativeLayout = rootView.findViewById(R.id.roomNameRelativeLayout);
        TextView roomTextView = (TextView) ViewUtils.findView(R.id.roomNameTextView, roomRelativeLayout);

        // A null result means the product is in no room, which closes this screen.
        DeviceGroup group = DeviceRegistry.getInstance().getCurrentHome().findGroupContaining(GroupType.Room, product);

        if (group != null) {
            roomTextView.setText(group.getName());
            roomRelativeLayout.setOnClickListener(this::onRoomClicked);
        } else {
            // They've deleted the room being viewed, so return them to the home screen instead
            NavigationController.getInstance().returnToHome();
        }
    }

    @Override
    public boolean onBackPressed() {
        NavigationController navigationController = NavigationController.getInstance();
        // The overlay is popped before sync starts. Returning true marks the back press as
        // handled.
        navigationController.popOverlapFragment();
        SyncManager.getInstance().sync();
        return true;
    }

    /**
     * Asks the secondary pairing, if any, to refresh its statuses.
     */
    private void refreshSecondaryControls() {
        // A product without a secondary pairing has nothing to refresh.
        SecondaryStatusFeature secondary = product.getSecondaryPairing();

        if(secondary != null) {
            secondary.requestRefresh();
        }
    }

    /**
     * Displays a list of "Additional controls" for products that are paired to the currently displayed product.
     *
     * This section doesn't show up if there are no products to display.
     */
    private void setupAdditionalControls() {
        // Hide the section if there are no other controllers
        LinearLayout additionalControlsLinearLayout = rootView.findViewById(R.id.additionalControlsLinearLayout);
        SecondaryStatusFeature secondary = product.getSecondaryPairing();
        List<SecondaryStatusFeature.SecondaryStatus> secondaryStatuses = (secondary != null) ? secondary.getSecondaryStatuses() : null;

        // Hidden when there is no pairing, the status list is null, or the list is empty.
        if (secondary == null || secondaryStatuses == null || secondaryStatuses.size() < 1) {
            additionalControlsLinearLayout.setVisibility(View.GONE);
        } else {
            // Shown again when statuses arrive after a first build without any.
            additionalControlsLinearLayout.setVisibility(View.VISIBLE);
            // Populate the list
            LinearLayout additionalControlsList = rootView.findViewById(R.id.additionalControlsList);
            // Cleared first because SECONDARY_STATUS_CHANGED rebuilds this list, and old cells
            // would otherwise stay alongside new ones.
            additionalControlsList.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View lastView = null;
            int additionalDeviceCount = 0;

            for(SecondaryStatusFeature.SecondaryStatus status : secondaryStatuses) {
                // Compared by identity. Only statuses owned by this exact product object get a
                // cell.
                if(status.findOwner() == product) {
                    lastView = inflater.inflate(R.layout.fragment_additional_control_cell, null);
                    TextView controllerNameTextView = lastView.findViewById(R.id.controllerNameTextView);
                    controllerNameTextView.setText(status.getDisplayName());
                    RelativeLayout outerRelativeLayout = lastView.findViewById(R.id.outerRelativeLayout);
                    outerRelativeLayout.setOnClickListener((view) -> {
                        BaseScreen frag = FragmentSecondaryDetails.newInstance(status);
                        // newInstance may return null, in which case the tap does nothing.
                        if (frag != null) {
                            NavigationController.getInstance().showFragmentOverlap(frag);
                        }
                    });

                    additionalControlsList.addView(lastView);
                    additionalDeviceCount += 1;
                }
            }

            // If every status belongs to another owner, no cell was added and the section is
            // hidden.
            if(additionalDeviceCount < 1) {
                additionalControlsLinearLayout.setVisibility(View.GONE);
            } else if(lastView != null) {
                // The spacer is hidden only on the last cell, so with 3 owned statuses the first
                // two keep their spacers.
                lastView.findViewById(R.id.spacer).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the "Change Wifi Network" button.
     */
    private void hideWifiNetwork() {
        RelativeLayout changeWifiNetworkRelativeLayout = rootView.findViewById(R.id.changeWifiNetworkRelativeLayout);
        changeWifiNetworkRelativeLayout.setVisibility(View.GONE);
    }

    /**
     * Displays the "Delete" button which allow the user to delete the product.
     */
    private void setupDeleteProduct() {
        RelativeLayout deleteProductRelativeLayout = rootView.findViewById(R.id.deleteProductRelativeLayout);
        deleteProductRelativeLayout.setOnClickListener(this::onDeleteClicked);
    }

    /**
     * Shows the dim levels button only for products with a dimmer configuration.
     */
    private void setupDimLevels() {
        RelativeLayout dimLevelsRelativeLayout = rootView.findViewById(R.id.dimLevelsRelativeLayout);
        // The listener is set even when the row is hidden because there is no dimmer
        // configuration.
        dimLevelsRelativeLayout.setOnClickListener(this::onTrimClicked);

        DimmerConfig dimmerConfig = product.getDimmerConfig();
        dimLevelsRelativeLayout.setVisibility((dimmerConfig != null) ? View.VISIBLE : View.GONE);
        // The filter is shown when there is no configuration or the configuration reports
        // unavailable.
        boolean available = (dimmerConfig != null && dimmerConfig.isAvailable());

        // Update the visibility of the filter image view
        ImageView dimLevelsFilterImageView = rootView.findViewById(R.id.dimLevelsFilterImageView);
        dimLevelsFilterImageView.setVisibility(available ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onRevealed() {
        // Requests fresh secondary statuses each time this screen comes back into view.
        refreshSecondaryControls();
    }

    @Override
    public boolean accept(Event2 event) {
        // If we are no longer attached then don't respond to events
        if(isDetached()) {
            return false;
        }

        // If it is a product event try to handle it
        ProductEvent productEvent = event.getEnumOfType(ProductEvent.class);
        AbstractDevice eventProduct = event.getParamOfType(AbstractDevice.class);

        // Compared by identity, so events for other products are ignored.
        if(productEvent != null && eventProduct == product) {
            switch (productEvent) {
                case SECONDARY_STATUS_CHANGED:
                    setupAdditionalControls();
                    break;
            }
        }

        // If it is an app event try to handle it
        DeviceEvent appEvent = event.getEnumOfType(DeviceEvent.class);
        ProductDevice appDevice = event.getParamOfType(ProductDevice.class);

        // The app event's device must be this product's exact connection object.
        if(appEvent != null && appDevice == product.getConnection()) {
            switch(appEvent) {
                case STATE_EVENT:
                    // Reachability changes the filters of all three rows, so each is rebuilt.
                    setupRegistration();
                    setupEnergyUsage();
                    setupFirmware();
                    break;

                case REGISTERED_PRODUCT:
                    setupRegistration();
                    break;

                case OTA_PROGRESS_CHANGED:
                    // Forces the downloading layout first. The event's own progress value then
                    // replaces the ratio read from the connection.
                    updateFirmwareProgress(FirmwareUpdateState.Downloading);
                    double progressDouble = event.getParamOfType(Double.class);

                    FirmwareProgressView progressView = rootView.findViewById(R.id.firmwareProgressView);
                    progressView.setProgressRatio((float)progressDouble);

                    break;

                case OTA_DISCONNECTED:
                    // Losing the connection during an OTA is shown as installing, with the spinner
                    // and no progress bar.
                    updateFirmwareProgress(FirmwareUpdateState.Installing);
                    break;

                case OTA_FINISHED:
                    updateFirmwareProgress(FirmwareUpdateState.UpToDate);
                    break;

                case OTA_FAILED:
                    updateFirmwareProgress(FirmwareUpdateState.Error);
                    break;
            }
        }

        // Returns false in every case, including after an event was handled.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be assigned before any setup method, because they all look up views
        // through it.
        rootView = inflater.inflate(R.layout.fragment_edit_product, null);
        observeDeviceState();
        loadProductImage();
        setupName();
        setupProductImage();
        observeRoom();
        setupProductType();
        setupRegistration();
        setupProductInformation();
        setupDimLevels();
        hidePrimarySecondaryStatus();
        setupAdditionalControls();
        setupEnergyUsage();
        setupNetworkDiagnostics();
        hideWifiNetwork();
        setupFirmware();
        setupDeleteProduct();
        // Runs after the list was built from the statuses already known. Any later
        // SECONDARY_STATUS_CHANGED event for this product rebuilds it.
        refreshSecondaryControls();

        return rootView;
    }
}
