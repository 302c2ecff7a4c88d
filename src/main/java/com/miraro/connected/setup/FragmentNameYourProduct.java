/*
 * Lets the user name a product. Typing filters a suggestion list drawn from the DeviceCatalog
 * entries for that device; an exact match to an entry sets the thumbnail and the product category,
 * and an empty name restores the default image and category. Name changes go through the
 * NameProductStep view model, whose name LiveData writes back into the edit text.
 * selectedResourceId is updated by typing and read on forward, and the catalog list is changed in
 * place while the adapter reads from it. The view model must be set, as newInstance does, before
 * createView runs.
 */
package com.miraro.connected.setup;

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

import app.colors.DeviceCatalog;

import com.miraro.connected.R;
import com.miraro.connected.device.OutletBottom;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.OutletTop;
import com.miraro.connected.device.SmartFan;
import com.miraro.connected.device.SmartFanLight;
import com.miraro.connected.main.StaggeredAddAnimator;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.view.CustomEditText;

import app.screen.BaseScreen;

public class FragmentNameYourProduct extends FragmentSetup<NameProductStep> {


    /**
     * The same EntryList backs the adapter; hideMatching and restoreMatching change what it
     * exposes, so each such call must be followed by matching adapter notifications.
     */
    private DeviceCatalog.EntryList suggestionProvider;
    private SuggestionAdapter suggestionsAdapter;
    /**
     * The image id sent along with the name on forward. It starts as the product's rectangle image
     * id and changes only on an exact catalog match or an empty name.
     */
    private String selectedResourceId = null;


    public FragmentNameYourProduct() {
    }


    @Override
    public void onNavigateBack() {
        onBackPressed();
    }


    @Override
    public void onNavigateForward() {
        String name = ((EditText)rootView.findViewById(R.id.nameEditText)).getText().toString();


        // The image id and the name are entered before Forward, so the step already holds both
        // when it advances.
        viewModel.enterWith(NameProductStep.NameProductAction.SetImageResourceStringId, selectedResourceId);
        viewModel.enterWith(NameProductStep.NameProductAction.SetName, name);


        viewModel.enter(NameProductStep.NameProductAction.Forward);
    }


    @Override
    public boolean onBackPressed() {
        viewModel.enter(NameProductStep.NameProductAction.Back);
        return true;
    }


    private class SuggestionViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout listItemLayout;
        private final TextView nameView;
        private final ImageView thumbnailView;

        SuggestionViewHolder(View itemView) {
            super(itemView);
            listItemLayout = itemView.findViewById(R.id.listItemRelativeLayout);
            nameView = itemView.findViewById(R.id.nameTextView);
            thumbnailView = itemView.findViewById(R.id.thumbnailImageView);
        }
    }


    /**
     * Reads rows directly from the shared catalog list, so positions follow whatever hideMatching
     * has left visible.
     */
    private class SuggestionAdapter extends RecyclerView.Adapter<SuggestionViewHolder> {

        private final DeviceCatalog.EntryList provider;

        SuggestionAdapter(DeviceCatalog.EntryList provider) {
            this.provider = provider;
        }

        private void onSuggestionClicked(DeviceCatalog.CatalogEntry entry, View v) {
            AppUtils.hideKeyboard();
            // A tapped suggestion is sent to the view model as the new name instead of being
            // written into the edit text directly.
            viewModel.enterWith(NameProductStep.NameProductAction.SetName, entry.getLabel());
        }

        @Override
        public void onBindViewHolder(SuggestionViewHolder holder, int position) {
            DeviceCatalog.CatalogEntry entry = provider.getEntry(position);
            // The click listener is replaced on every bind, so a recycled row always reports the
            // entry at its current position.
            holder.listItemLayout.setOnClickListener(v -> onSuggestionClicked(entry, v));
            holder.nameView.setText(entry.getLabel());
            holder.thumbnailView.setImageResource(AppUtils.getDrawableId(entry.getIconKey()));
        }

        @Override
        public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getHostContext()).inflate(R.layout.fragment_name_your_product_suggestions_list_item, parent, false);
            return new SuggestionViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return provider.size();
        }
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AbstractDevice product = viewModel.getProduct();
        // The catalog list and the adapter are created before any layout or listener, so
        // onNameChanged always has both available.
        suggestionProvider = DeviceCatalog.getInstance().forDevice(product);
        suggestionsAdapter = new SuggestionAdapter(suggestionProvider);


        // The two outlet halves and the two fan products have dedicated layouts, and every other
        // product uses the generic one. Each layout must contain the views looked up below.
        if (product instanceof OutletTop) {
            rootView = inflater.inflate(R.layout.fragment_name_your_product_outlet_a, null);
        }
        else if (product instanceof OutletBottom) {
            rootView = inflater.inflate(R.layout.fragment_name_your_product_outlet_b, null);
        }
        else if (product instanceof SmartFan) {
            rootView = inflater.inflate(R.layout.fragment_name_your_smart_fan, null);
        } else if (product instanceof SmartFanLight) {
            rootView = inflater.inflate(R.layout.fragment_name_your_smart_fan_light, null);
        }
        else {
            rootView = inflater.inflate(R.layout.fragment_name_your_product, null);
        }

        setupNameEditText();
        selectedResourceId = product.getRectangleImageId();
        observeThumbnail();
        setupClearButton();
        updateSuggestionsVisibility();
        setupSuggestionsList();

        return rootView;
    }


    /**
     * Hides entries that stop matching and restores those that match again, notifying the adapter
     * index by index. A name equal to a catalog entry's label takes that entry's icon and
     * category; an empty name takes the product's default image and resets the category; any other
     * text leaves selectedResourceId unchanged.
     */
    private void onNameChanged(AbstractDevice product, String name, boolean atCapacity) {
        for (int i : suggestionProvider.hideMatching(name)) {
            suggestionsAdapter.notifyItemRemoved(i);
        }
        for (int i : suggestionProvider.restoreMatching(name)) {
            suggestionsAdapter.notifyItemInserted(i);
        }


        if (suggestionProvider.containsName(name)) {
            DeviceCatalog.CatalogEntry entry = suggestionProvider.findByName(name);
            selectedResourceId = entry.getIconKey();
            setThumbnail(selectedResourceId);
            viewModel.enterWith(NameProductStep.NameProductAction.SetProductCategory, entry.getCategory());
        }
        else if (name.equals("")) {
            selectedResourceId = product.getDefaultImageName();
            setThumbnail(selectedResourceId);
        }


        // The clear button and the suggestion panel are refreshed after the list changes, so a
        // list that has become empty hides the panel.
        setupClearButton();
        updateSuggestionsVisibility();


        if (name.equals("")) {
            viewModel.enter(NameProductStep.NameProductAction.ResetProductCategoryToDefault);
        }
    }


    private void onClearClicked(View v) {
        AppUtils.hideKeyboard();
        viewModel.enterWith(NameProductStep.NameProductAction.SetName, "");
    }


    private void setupNameEditText() {
        final CustomEditText nameEditText = rootView.findViewById(R.id.nameEditText);
        final AbstractDevice product = viewModel.getProduct();
        nameEditText.setOnTextChangedListener((value, isCharacterLimitReached) -> onNameChanged(product, value, isCharacterLimitReached));


        // Moves the cursor to the end of each new name, and drops focus when the name is null or
        // empty, as it is after Clear.
        viewModel.nameLiveData().observe(this, name -> {
            nameEditText.setTextWithSource(name, false);
            if (name != null) {
                nameEditText.setSelection(name.length());
            }
            if (name == null || name.length() < 1) {
                nameEditText.clearFocus();
            }
        });
    }


    private void updateSuggestionsVisibility() {
        LinearLayout ll = rootView.findViewById(R.id.suggestionsLinearLayout);
        // INVISIBLE rather than GONE keeps the panel's space, so the layout does not shift when
        // the list becomes empty.
        final int visibility = (suggestionsAdapter.getItemCount() == 0) ? View.INVISIBLE : View.VISIBLE;
        ll.setVisibility(visibility);
    }


    private void setupSuggestionsList() {
        RecyclerView rv = rootView.findViewById(R.id.suggestionsRecyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(getHostContext(), LinearLayoutManager.VERTICAL, false);
        rv.setLayoutManager(llm);
        rv.setAdapter(suggestionsAdapter);
        rv.setItemAnimator(new StaggeredAddAnimator(llm));
        rv.getItemAnimator().setAddDuration(250L);


        rv.getItemAnimator().setRemoveDuration(250L);
    }


    private void observeThumbnail() {
        final ImageView thumbnail = rootView.findViewById(R.id.thumbnailImageView);
        AbstractDevice product = viewModel.getProduct();
        // A bitmap from the product's rectangle image LiveData replaces whatever resource
        // setThumbnail last applied.
        product.getRectangleImageLiveData().observe(this, bitmap -> {
            thumbnail.setImageBitmap(bitmap);
        });
    }


    private void setThumbnail(String href) {
        ImageView thumbnail = rootView.findViewById(R.id.thumbnailImageView);
        thumbnail.setImageResource(AppUtils.getDrawableId(href));
    }


    private void setupClearButton() {
        // Returns early when isViewUnavailable reports true, because the lookups below need
        // rootView.
        if (isViewUnavailable()) return;


        CustomEditText nameEditText = rootView.findViewById(R.id.nameEditText);
        RelativeLayout xRelativeLayout = rootView.findViewById(R.id.xRelativeLayout);
        ImageView xImageView = rootView.findViewById(R.id.xImageView);
        // The X button shows only while the field holds text, and its click listener is set again
        // on each call.
        xRelativeLayout.setVisibility(nameEditText.getText().toString().equals("") ? View.GONE : View.VISIBLE);
        xImageView.setOnClickListener(v -> onClearClicked(v));
    }


    public static BaseScreen newInstance(NameProductStep viewModel) {
        // The no-argument constructor leaves viewModel unset, so it is assigned here before the
        // screen is returned.
        FragmentSetup fragment = new FragmentNameYourProduct();
        fragment.viewModel = viewModel;
        return fragment;
    }
}
