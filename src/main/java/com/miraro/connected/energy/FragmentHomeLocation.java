/*
 * Lets the user choose a home location by typing an address with delayed autocomplete, tapping a
 * suggestion, or using the device's current place, and marks the choice on a map. The result goes
 * to the HomeLocationSetup view model. onCreateView wires the address field, the suggestion list
 * and the map. When the map is ready, an initial location is loaded after 500 ms. The suggestions
 * list is shared by the adapter and the Enter handler. selectedLocation and selectedMarker
 * together decide whether Done is enabled. If inflation fails, viewFailed makes isDetached true,
 * so the guarded steps do nothing and the view model is sent to Whoopsie.
 */
package com.miraro.connected.energy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyritro.ui.view.CallbackEditText;
import com.cyritro.ui.view.IDevProgressBar;
import com.cyritro.ui.view.Toolbar;
import app.eventbus.Event2;
import app.events.AppEvent;
import com.miraro.connected.R;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.PlacesManager;
import com.miraro.connected.setup.FragmentSetup;
import com.miraro.connected.setup.HomeLocationSetup;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.Logger;
import com.miraro.connected.utilities.ToastUtils;
import com.miraro.connected.view.CustomEditText;

import java.util.ArrayList;

public class FragmentHomeLocation extends FragmentSetup<HomeLocationSetup> {

    /**
     * Null until a place is set, and reset to null by the clear button; this is the value sent
     * with SetHomeLocation.
     */
    private PlaceAddress selectedLocation;
    /**
     * Replaced wholesale by each autocomplete result; the adapter reads this field on every bind,
     * so a new list shows after notifyDataSetChanged.
     */
    private ArrayList<PlaceAddress> suggestions;
    private GoogleMap googleMap;
    private Marker selectedMarker;
    private MapFragment mapFragment;
    private final SuggestionAdapter suggestionsAdapter;
    /**
     * Shared by the typing delay and the delayed initial load; clearing its callbacks cancels
     * both.
     */
    private final Handler handler;
    private int searchCount;
    private boolean viewFailed;
    /**
     * Chooses the location-only layout and is the only mode in which updateToolbar configures the
     * toolbar.
     */
    private final boolean locationOnly;

    public FragmentHomeLocation(HomeLocationSetup setup, boolean locationOnly) {
        searchCount = 0;
        handler = new Handler();
        viewFailed = false;
        suggestions = new ArrayList<>();
        suggestionsAdapter = new SuggestionAdapter();
        this.locationOnly = locationOnly;
        viewModel = setup;
    }

    /**
     * The clear button's visibility reflects the text at the time of this call, which happens once
     * during onCreateView.
     */
    private void setupClearButton() {
        if (isDetached()) {
            return;
        }
        EditText addressEditText = rootView.findViewById(R.id.addressEditText);
        RelativeLayout xRelativeLayout = rootView.findViewById(R.id.xRelativeLayout);
        xRelativeLayout.setVisibility(addressEditText.getText().toString().equals("") ? View.GONE : View.VISIBLE);
        ImageView xImageView = rootView.findViewById(R.id.xImageView);
        xImageView.setOnClickListener((View v) -> onClearClicked(v));
    }

    /**
     * Asks for the device's current place; on success the field and marker move to it, and on
     * failure only a toast appears.
     */
    private void useCurrentLocation() {
        PlacesManager.getInstance().findCurrentPlace(new PlacesManager.CurrentPlaceCallback() {
            @Override
            public void onPlace(PlaceAddress place) {
                setupAddressField(place.getFullText(), true);
                setLocation(place);
            }

            @Override
            public void onError() {
                ToastUtils.showToastResource(R.string.problem_getting_current_location, Toast.LENGTH_SHORT);
            }
        });
    }

    private void showWhoopsie() {
        viewModel.enter(HomeLocationSetup.HomeLocationAction.Whoopsie);
    }

    /**
     * Counts and logs each result batch, then swaps the shared list and hides the spinner.
     */
    private void onSuggestionsReceived(IDevProgressBar suggestionsProgressBar, ArrayList<PlaceAddress> results) {
        ++searchCount;
        Logger.log("AutoComplete Called: " + searchCount);
        suggestions = results;
        suggestionsAdapter.notifyDataSetChanged();
        suggestionsProgressBar.setVisibility(View.GONE);
    }

    private void requestSuggestions(String partialText, IDevProgressBar suggestionsProgressBar) {
        PlacesManager.getInstance().findPredictions(partialText, results -> onSuggestionsReceived(suggestionsProgressBar, results));
    }

    /**
     * Only user edits query suggestions. Each keystroke cancels everything pending on the handler
     * and posts a new request 2000 ms later. Typing "12 Ma" quickly sends one request, for "12
     * Ma", two seconds after the last key. The same cancellation also drops an initial-location
     * load still pending from onMapReady.
     */
    private void onAddressTextChanged(RecyclerView suggestionsRecyclerView, IDevProgressBar suggestionsProgressBar, String newText, boolean fromUser) {
        if (fromUser){
            suggestionsRecyclerView.setVisibility(View.VISIBLE);
            suggestionsProgressBar.setVisibility(View.VISIBLE);
            // Debounce autocomplete requests while the user is typing
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                requestSuggestions(newText, suggestionsProgressBar);
            }, 2000);
        }
    }

    /**
     * Shows the list only when the last result batch is non-empty; an empty or null list hides it.
     */
    private void updateSuggestionsVisibility(RecyclerView suggestionsRecyclerView, String newText) {
        boolean hasSuggestions = suggestions != null && suggestions.size() > 0;
        suggestionsRecyclerView.setVisibility(hasSuggestions ? View.VISIBLE : View.GONE);
    }

    private void onDoNotAddClicked(View v) {
        viewModel.enter(HomeLocationSetup.HomeLocationAction.DoNotAddMyHomeLocation);
    }

    /**
     * Priority: the home's saved address when a location is not required and one exists; otherwise
     * the device's current place if nothing was selected earlier; otherwise the earlier selection.
     */
    private void loadInitialLocation() {
        if (!viewModel.isHomeLocationRequired() && !DeviceRegistry.getInstance().getCurrentHome().getAddress().isEmpty()) {
            setLocation(DeviceRegistry.getInstance().getCurrentHome().getAddress());
        } else if (PlacesManager.getInstance().getSelectedPlace().isEmpty()) {
            useCurrentLocation();
        } else {
            setLocation(PlacesManager.getInstance().getSelectedPlace());
        }
    }

    /**
     * Hides the map toolbar and the my-location button. Enabling the location dot throws
     * SecurityException without location permission; that is swallowed so the map still works,
     * just without the dot.
     */
    private void onMapReady(GoogleMap map) {
        googleMap = map;
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        try {
            map.setMyLocationEnabled(true);
        }
        catch(SecurityException e) {}
        handler.postDelayed(() -> loadInitialLocation(), 500);
    }

    private void onCurrentLocationClicked(View v) {
        useCurrentLocation();
    }

    /**
     * Empties the field without triggering text-changed handling, empties the shared list in
     * place, and removes the marker.
     */
    private void onClearClicked(View v) {
        setupAddressField("", false);
        suggestions.clear();
        suggestionsAdapter.notifyDataSetChanged();
        clearLocation();
    }

    /**
     * The marker listener is detached along with the marker; updateToolbar then disables Done when
     * a location is required.
     */
    private void clearLocation() {
        selectedLocation = null;
        if (selectedMarker != null) {
            selectedMarker.setTag(null);
            selectedMarker.remove();
            selectedMarker = null;
            if (googleMap != null) {
                googleMap.setOnMarkerClickListener(null);
            }
        }
        updateToolbar();
    }

    /**
     * A marker is created only once a map exists; later calls just move it. A call before the map
     * is ready records the location but leaves selectedMarker null, so Done stays disabled when a
     * location is required.
     */
    private void setLocation(PlaceAddress address) {
        selectedLocation = address;
        setupAddressField(address.getFullText(), true);
        if (selectedMarker == null && googleMap != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled is false so the marker bitmap keeps its raw pixel size rather than being
            // scaled for screen density.
            options.inScaled = false;
            Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.icon_google_map_marker, options);
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(original);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(address.getLatLng());
            markerOptions.icon(markerIcon);
            selectedMarker = googleMap.addMarker(markerOptions);
        } else if (selectedMarker != null) {
            selectedMarker.setPosition(address.getLatLng());
        }
        // The camera zooms to level 17 only for a non-empty address.
        if (!address.isEmpty() && googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(address.getLatLng(), 17.0f));
        }
        updateToolbar();
        Logger.log(address.toJson().toString());
    }

    /**
     * Sets the field text and attaches the typing, enter and finish listeners to it. Callers pass
     * whether this change should run the text-changed path. The suggestion list is hidden at the
     * end.
     */
    private void setupAddressField(String address, boolean triggerTextChanged) {
        if (isDetached()) {
            return;
        }
        RecyclerView suggestionsRecyclerView = rootView.findViewById(R.id.suggestionsRecyclerView);
        IDevProgressBar suggestionsProgressBar = rootView.findViewById(R.id.suggestionsProgressBar);
        CustomEditText addressEditText = rootView.findViewById(R.id.addressEditText);
        addressEditText.setOnTextChangedListener((newText, fromUser) ->
                {
                    onAddressTextChanged(suggestionsRecyclerView, suggestionsProgressBar, newText, fromUser);
                }
        );
        addressEditText.setOnEnteredListener((newText) -> updateSuggestionsVisibility(suggestionsRecyclerView, newText));
        addressEditText.setOnFinishedListener(new CallbackEditText.FinishListener()
        {
            @Override
            public void onCancel(String value) {
                suggestionsRecyclerView.setVisibility(View.GONE);
            }

            @Override
            public void onConfirm(final String value) {
                suggestionsRecyclerView.setVisibility(View.GONE);
                // Enter with suggestions fetches full details for the first one. With none, a
                // toast reports no results only for non-empty text that differs from the current
                // selection. For example, Enter on an unchanged prefilled address stays silent.
                if (suggestions.size() > 0) {
                    PlaceAddress newAddress = suggestions.get(0);
                    PlacesManager.getInstance().fetchPlace(newAddress.getPlaceId(), new PlacesManager.FetchPlaceCallback() {
                        @Override
                        public void onPlace(PlaceAddress place) {
                            setLocation(place);
                        }

                        @Override
                        public void onError() {
                            ToastUtils.showToastResource(R.string.problem_getting_this_location, Toast.LENGTH_SHORT);
                        }
                    });
                } else if (value.length() > 0 && !value.equals(PlacesManager.getInstance().getSelectedPlace().getFullText())) {
                    ToastUtils.showToast(getFormattedString(R.string.no_results_for, value), Toast.LENGTH_SHORT);
                }
            }
        });
        addressEditText.setTextWithSource(address, triggerTextChanged);
        addressEditText.setSelection(0);
        suggestionsRecyclerView.setVisibility(View.GONE);
    }

    /**
     * The skip link is shown only when a location is required.
     */
    private void setupDoNotAddView() {
        if (isDetached()) {
            return;
        }
        TextView doNotAddMyHomeLocationTextView = rootView.findViewById(R.id.doNotAddMyHomeLocationTextView);
        doNotAddMyHomeLocationTextView.setVisibility(viewModel.isHomeLocationRequired() ? View.VISIBLE : View.GONE);
        doNotAddMyHomeLocationTextView.setOnClickListener((View v) -> onDoNotAddClicked(v));
    }

    private void setupHomeLocationLabel() {
        if (isDetached()) {
            return;
        }
        TextView homeLocationTextView = rootView.findViewById(R.id.homeLocationTextView);
        homeLocationTextView.setVisibility(viewModel.isHomeLocationRequired() ? View.VISIBLE : View.GONE);
    }

    private void setupMap() {
        // The map lives in the activity's fragment manager, not in this fragment, which is why
        // onRemoving removes it explicitly.
        mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync((GoogleMap googleMap) -> onMapReady(googleMap));
    }

    private void setupCurrentLocationButton() {
        if (isDetached()) {
            return;
        }
        ImageView searchCurrentLocationImageView = rootView.findViewById(R.id.searchCurrentLocationImageView);
        searchCurrentLocationImageView.setOnClickListener(v -> onCurrentLocationClicked(v));
    }

    private void setupSuggestions() {
        if (isDetached()) {
            return;
        }
        RecyclerView suggestionsRecyclerView = rootView.findViewById(R.id.suggestionsRecyclerView);
        suggestionsRecyclerView.setVisibility(View.GONE);
        suggestionsRecyclerView.setAdapter(suggestionsAdapter);
    }

    /**
     * In location-only mode, sets the title, colour and Done. Done is always enabled when a
     * location is optional; otherwise it needs both a selected location and a placed marker.
     */
    private void updateToolbar() {
        if (isDetached() || !locationOnly) {
            return;
        }
        Toolbar toolbar = rootView.findViewById(R.id.toolbarView);
        toolbar.setTitleTextView(R.string.home_location);
        toolbar.setBackgroundColor(AppUtils.getAppColor(R.color.black));
        toolbar.setRightToolbarOptionText(R.string.done);
        boolean enabled;
        if (!viewModel.isHomeLocationRequired()) {
            enabled = true;
        } else {
            enabled = selectedLocation != null && selectedMarker != null;
        }
        toolbar.setRightToolbarOptionTextEnabled(enabled);
    }

    @Override
    public void onRemoving() {
        // Pending debounce and initial-load callbacks are dropped first so none runs after
        // removal.
        handler.removeCallbacksAndMessages(null);
        // The map removal and Places shutdown run only while the activity is alive, since
        // committing a fragment transaction on a destroyed activity throws.
        if (!getActivity().isFinishing() && !getActivity().isDestroyed()) {
            if (mapFragment != null) {
                getActivity().getFragmentManager().beginTransaction().remove(mapFragment).commit();
            }
            PlacesManager.getInstance().shutdown();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isDetached()) {
            return;
        }
        // The map fragment is not a child of this fragment, so pause and resume are forwarded to
        // it by hand.
        mapFragment.onPause();
    }

    @Override
    public void onResume() {
        if (isDetached()) {
            return;
        }
        super.onResume();
        mapFragment.onResume();
        RecyclerView suggestionsRecyclerView = rootView.findViewById(R.id.suggestionsRecyclerView);
        // Returning to the screen always starts with the suggestion list hidden.
        suggestionsRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public boolean onEvent(Event2 event) {
        if (isDetached()) {
            return false;
        }
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);
        if (appEvent != null) {
            switch (appEvent) {
                case SOFTWARE_KEYBOARD_OPENED:
                case SOFTWARE_KEYBOARD_CLOSED:
                    RelativeLayout suggestionsRelativeLayout = rootView.findViewById(R.id.suggestionsRelativeLayout);
                    RecyclerView suggestionsRecyclerView = rootView.findViewById(R.id.suggestionsRecyclerView);
                    // The first parameter is a height in pixels subtracted from the container's
                    // measured height, so the list fits above the keyboard. A 1200 px container
                    // with a 500 px value gives a 700 px list.
                    int heightParam = (Integer) event.getParam(0);
                    suggestionsRecyclerView.getLayoutParams().height = suggestionsRelativeLayout.getMeasuredHeight() - heightParam;
                    suggestionsRecyclerView.requestLayout();
                    break;
            }
        }
        return false;
    }

    @Override
    public void onRightToolbarOption() {
        if (isDetached()) {
            return;
        }
        // The location is recorded before Forward so the view model moves on with it;
        // selectedLocation may be null when the location is optional.
        viewModel.enterWith(HomeLocationSetup.HomeLocationAction.SetHomeLocation, selectedLocation);
        viewModel.enter(HomeLocationSetup.HomeLocationAction.Forward);
    }

    @Override
    public boolean onBackPressed() {
        viewModel.enter(HomeLocationSetup.HomeLocationAction.Back);
        return true;
    }

    /**
     * Treats a failed inflation like a missing view, which turns every guarded method into a
     * no-op.
     */
    @Override
    public boolean isDetached() {
        return viewFailed || rootView == null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            if (locationOnly) {
                rootView = inflater.inflate(R.layout.fragment_home_location_only, null);
            }
            else {
                rootView = inflater.inflate(R.layout.fragment_home_location, null);
            }
        }
        catch (Exception e) {
            // On failure an empty layout is shown and, after 750 ms, the view model is sent to
            // Whoopsie. This uses a new Handler, so onRemoving does not cancel it.
            rootView = inflater.inflate(R.layout.fragment_empty, null);
            viewFailed = true;
            new Handler().postDelayed(() -> {
                showWhoopsie();
            }, 750);
            return rootView;
        }
        // Places is initialized before the address field reads the selected place below.
        PlacesManager.getInstance().ensureInitialized();
        updateToolbar();
        setupHomeLocationLabel();
        // Prefills the field with the same priority as loadInitialLocation, minus the
        // current-place lookup, which waits for the map.
        if (!viewModel.isHomeLocationRequired() && !DeviceRegistry.getInstance().getCurrentHome().getAddress().isEmpty()) {
            setupAddressField(DeviceRegistry.getInstance().getCurrentHome().getAddress().getFullText(), true);
        } else {
            setupAddressField(PlacesManager.getInstance().getSelectedPlace().getFullText(), true);
        }
        setupClearButton();
        setupDoNotAddView();
        setupSuggestions();
        setupMap();
        setupCurrentLocationButton();
        return rootView;
    }


    /**
     * Binds rows from the outer suggestions field; a tap hides the keyboard and fetches full
     * details before setLocation, because suggestions carry only a place id and text.
     */
    private class SuggestionAdapter extends RecyclerView.Adapter<ItemHolder>
    {
        private void selectSuggestion(PlaceAddress address, View v) {
            AppUtils.hideKeyboard();
            PlacesManager.getInstance().fetchPlace(address.getPlaceId(), new PlacesManager.FetchPlaceCallback() {
                @Override
                public void onPlace(PlaceAddress place) {
                    setLocation(place);
                }

                @Override
                public void onError() {
                    ToastUtils.showToastResource(R.string.problem_getting_this_location, Toast.LENGTH_SHORT);
                }
            });
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            final PlaceAddress address = suggestions.get(position);
            holder.line1View.setText(address.getPrimaryText());
            holder.line2View.setText(address.getSecondaryText());
            holder.itemLayout.setOnClickListener(v -> selectSuggestion(address, v));
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_confirm_address_list_item, parent, false);
            return new ItemHolder(v);
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }

    /**
     * Caches the two text lines and the clickable row layout of one suggestion item.
     */
    private class ItemHolder extends RecyclerView.ViewHolder
    {
        private final TextView line1View;
        private final TextView line2View;
        private final LinearLayout itemLayout;

        ItemHolder(View v) {
            super(v);
            line1View = v.findViewById(R.id.line1TextView);
            line2View = v.findViewById(R.id.line2TextView);
            itemLayout = v.findViewById(R.id.listItemLinearLayout);
        }
    }
}
