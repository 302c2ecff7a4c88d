package com.miraro.connected.product;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.screen.BaseScreen;
import app.auth.AmazonAuthManager;
import app.colors.DeviceCatalog;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.StaggeredAddAnimator;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.view.CustomEditText;
import com.miraro.connected.voice.VoiceAccessoryManager;

/**
 * This fragment displays a slide-in modal that allows the user to change the custom name of a product.
 */
public class FragmentEditProductName extends BaseLifecycleFragment {

    /**
     * Assigned only through newInstance. onCreateView dereferences it immediately.
     */
    private AbstractDevice product;
    private String currentName = null;
    /**
     * Holds an icon key, not a display name. It stays null until the text matches a suggestion or
     * is cleared, and onSave stores it only when it is set.
     */
    private String finalName = null;
    private SuggestionAdapter suggestionAdapter;
    private DeviceCatalog.EntryList suggestions;

    /**
     * Invoked each time the text of the edit text box is changed.
     *
     * @param text The text entered by the user
     * @param fromUser The flag passed along by the text changed listener
     */
    private void onNameChanged(String text, boolean fromUser) {

        // Hide matching cells
        for(int index : suggestions.hideMatching(text)) {
            suggestionAdapter.notifyItemRemoved(index);
        }

        for(int index : suggestions.restoreMatching(text)) {
            suggestionAdapter.notifyItemInserted(index);
        }

        // Update the default image name
        if(suggestions.containsName(text)) {
            DeviceCatalog.CatalogEntry entry = suggestions.findByName(text);

            currentName = entry.getIconKey();
            finalName = entry.getIconKey();
            setThumbnailForName(currentName);
        } else if (text.equals("")) {
            currentName = product.getDefaultImageName();
            finalName = product.getDefaultImageName();
            setThumbnailForName(currentName);
        }

        // Update the visibility of the X button
        updateClearButton();

        // Update the visibility of the suggestions list
        updateSuggestionsVisibility();
    }

    /**
     * Closes the soft keyboard and clears the text of the edit text box when the user clicks the X button
     *
     * @param view The X button that was clicked
     */
    private void onClearClicked(View view) {
        AppUtils.hideKeyboard();
        setNameText("");
    }

    /**
     * Sets the text completely overriding what was currently there.
     *
     * @param text The text to set
     */
    private void setNameText(String text) {
        if(isDetached()) {
            return;
        }

        CustomEditText nameEditText = rootView.findViewById(R.id.nameEditText);
        // The listener is attached before setText so programmatic text also runs onNameChanged,
        // filtering suggestions and updating the thumbnail.
        nameEditText.setOnTextChangedListener(this::onNameChanged);
        nameEditText.setText(text);
        // Puts the cursor at the end of the new text.
        nameEditText.setSelection(text.length());
    }

    /**
     * Shows or hides the suggestions list depending on whether matching suggestions can be shown.
     */
    private void updateSuggestionsVisibility() {
        if(isDetached()) {
            return;
        }

        LinearLayout suggestionsLinearLayout = rootView.findViewById(R.id.suggestionsLinearLayout);
        // INVISIBLE rather than GONE, so the list keeps its space when there are no matches.
        suggestionsLinearLayout.setVisibility(suggestionAdapter.getItemCount() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Refreshes the "Device Type Suggestions" recycler view.
     */
    private void setupSuggestionsList() {
        RecyclerView suggestionsRecyclerView = rootView.findViewById(R.id.suggestionsRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        suggestionsRecyclerView.setLayoutManager(layoutManager);
        suggestionsRecyclerView.setAdapter(suggestionAdapter);

        RecyclerView.ItemAnimator itemAnimator = new StaggeredAddAnimator(layoutManager);
        // Adds and removals each animate over 250 ms as the user types.
        itemAnimator.setAddDuration(250L);
        itemAnimator.setRemoveDuration(250L);

        suggestionsRecyclerView.setItemAnimator(itemAnimator);
    }

    /**
     * Updates the thumbnail image
     *
     * @param icon The bitmap to display in the slot
     */
    private void setThumbnail(Bitmap icon) {
        if(isDetached()) {
            return;
        }

        ImageView thumbnailImageView = rootView.findViewById(R.id.thumbnailImageView);
        thumbnailImageView.setImageBitmap(icon);
    }

    /**
     * Obtains and displays the image associated with the given image name
     *
     * @param name The image name to display
     */
    private void setThumbnailForName(String name) {
        if(isDetached()) {
            return;
        }

        ImageView thumbnailImageView = rootView.findViewById(R.id.thumbnailImageView);
        // Resolves a drawable by the name given, the same lookup the suggestion cells use for
        // their icons.
        thumbnailImageView.setImageResource(AppUtils.getDrawableId(name));
    }

    /**
     * Returns to the product list when it detects a product went inactive.
     */
    private void observeDeviceState() {
        product.getFlagLiveData().observe(this, present -> {
            if(present != null) {
                if (!present) {
                    NavigationController.getInstance().returnToHome();
                }
            }
        });
    }

    /**
     * Updates the visibility of the clear button based on whether the user has entered text or not
     */
    private void updateClearButton() {
        if(isDetached()) {
            return;
        }

        CustomEditText nameEditText = rootView.findViewById(R.id.nameEditText);
        RelativeLayout xRelativeLayout = rootView.findViewById(R.id.xRelativeLayout);
        ImageView xImageView = rootView.findViewById(R.id.xImageView);

        // The X button is shown only for non-empty text. Its listener is re-attached on each call.
        xRelativeLayout.setVisibility(nameEditText.getText().toString().equals("") ? View.GONE : View.VISIBLE);
        xImageView.setOnClickListener(this::onClearClicked);
    }

    /**
     * Creates a new name editor for the given product.
     *
     * @param product the product to edit the name of
     * @return the fragment
     */
    public static BaseScreen newInstance(AbstractDevice product) {
        FragmentEditProductName fragment = new FragmentEditProductName();
        fragment.product = product;

        return fragment;
    }

    @Override
    public void onSave() {
        EditText nameEditText = rootView.findViewById(R.id.nameEditText);
        String name = nameEditText.getText().toString();
        // An empty name is stored as null rather than as an empty string.
        product.setCustomName(name.equals("") ? null : name);

        // Refresh the product in the voice service when authorized
        if(AmazonAuthManager.getInstance().isAuthorized()) {
            VoiceAccessoryManager.getInstance().refreshAccessory(product);
        }

        // Not stored when null, which happens if the text never matched a suggestion and was
        // never cleared, so the existing image is kept.
        if(finalName != null) {
            product.setRectangleImageId(finalName);
        }

        NavigationController navigationController = NavigationController.getInstance();
        navigationController.popOverlapFragment();
    }

    @Override
    public boolean onBackPressed() {
        NavigationController navigationController = NavigationController.getInstance();
        navigationController.popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The suggestions and adapter must exist before setNameText, because onNameChanged uses
        // both.
        suggestions = DeviceCatalog.getInstance().forCategory(product.getProductType());
        suggestionAdapter = new SuggestionAdapter(suggestions);

        rootView = inflater.inflate(R.layout.fragment_edit_product_name, null);

        observeDeviceState();
        // setNameText runs onNameChanged, which may set a suggestion icon as the thumbnail.
        String customName = product.getCustomNameLiveData().getValue();
        setNameText(customName == null ? "" : customName);
        // Runs after the name is set, so the screen opens with the product's current image even
        // when its name matches a suggestion.
        setThumbnail(product.getRectangleImageLiveData().getValue());
        updateClearButton();
        updateSuggestionsVisibility();
        setupSuggestionsList();

        return rootView;
    }

    private class SuggestionViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout layout;
        private final TextView nameView;
        private final ImageView thumbnailView;

        SuggestionViewHolder(View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.listItemRelativeLayout);
            nameView = itemView.findViewById(R.id.nameTextView);
            thumbnailView = itemView.findViewById(R.id.thumbnailImageView);
        }
    }

    private class SuggestionAdapter extends RecyclerView.Adapter<SuggestionViewHolder> {

        private final DeviceCatalog.EntryList suggestionData;

        SuggestionAdapter(DeviceCatalog.EntryList suggestionData) {
            this.suggestionData = suggestionData;
        }

        private void onSuggestionClicked(DeviceCatalog.CatalogEntry entry, View view) {
            AppUtils.hideKeyboard();
            // Goes through the text-changed listener, so filtering and the thumbnail update just
            // as for typed text.
            setNameText(entry.getLabel());
        }

        @Override
        public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_name_your_product_suggestions_list_item, parent, false);
            return new SuggestionViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(SuggestionViewHolder holder, int position) {
            // Positions refer to the filtered entries, not to the full catalog list.
            DeviceCatalog.CatalogEntry entry = suggestionData.getEntry(position);
            holder.layout.setOnClickListener((view) -> onSuggestionClicked(entry, view));
            holder.nameView.setText(entry.getLabel());
            int thumbnail = AppUtils.getDrawableId(entry.getIconKey());
            holder.thumbnailView.setImageResource(thumbnail);
        }

        @Override
        public int getItemCount() {
            return suggestionData.size();
        }
    }
}
