/*
 * Edits a home's name and offers catalog home entries as suggestions that filter as the user
 * types. onCreateView builds the suggestion source and adapter, then setNameText installs the
 * change listener and sets the text. onNameChanged filters the shared source, notifies the
 * adapter, and picks a thumbnail icon into selectedIconKey. onRightOptionClicked saves the name
 * and that key to the home and closes the overlay. newInstance is the only place that sets home,
 * which every other method reads.
 */
package com.miraro.connected.main;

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

import app.colors.DeviceCatalog;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.Home;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.view.CustomEditText;

public class FragmentEditHomeName extends BaseLifecycleFragment {
	/**
	 * Stays null until a name matches a suggestion or is cleared. A null key means saving leaves
	 * the home's image untouched.
	 */
	private String selectedIconKey = null;

	/**
	 * The same object the adapter reads, so hideMatching and restoreMatching change what the
	 * adapter reports; each change must be followed by the matching notify call.
	 */
	private DeviceCatalog.EntryList suggestionsSource;
	private SuggestionAdapter suggestionAdapter;
	private Home home;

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
		private final DeviceCatalog.EntryList suggestions;

		SuggestionAdapter(DeviceCatalog.EntryList suggestions) {
			this.suggestions = suggestions;
		}

		/**
		 * Writing the label into the field triggers onNameChanged, which then picks that entry's
		 * icon through the exact-name match.
		 */
		private void onSuggestionClicked(DeviceCatalog.CatalogEntry catalogEntry, View view) {
			AppUtils.hideKeyboard();
			setNameText(catalogEntry.getLabel());
		}
		@Override
		public void onBindViewHolder(SuggestionViewHolder holder, int index) {
			DeviceCatalog.CatalogEntry catalogEntry = suggestions.getEntry(index);

			holder.layout.setOnClickListener(view -> onSuggestionClicked(catalogEntry, view));
			holder.nameView.setText(catalogEntry.getLabel());
			// The entry's icon key is resolved to a drawable id by resource name.
			int drawableId = AppUtils.getDrawableId(catalogEntry.getIconKey());
			holder.thumbnailView.setImageResource(drawableId);
		}

		@Override
		public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View listItem = inflater.inflate(R.layout.fragment_name_your_product_suggestions_list_item, parent, false);
			return new SuggestionViewHolder(listItem);
		}

		@Override
		public int getItemCount() {
			return suggestions.size();
		}
	}

	/**
	 * Removals are notified before insertions, each using the indices returned by the source after
	 * it has changed. A non-empty name that matches no suggestion leaves selectedIconKey and the
	 * thumbnail as they were.
	 */
	private void onNameChanged(String text, boolean byUser) {
		for (int index : suggestionsSource.hideMatching(text)) suggestionAdapter.notifyItemRemoved(index);
		for (int index : suggestionsSource.restoreMatching(text)) suggestionAdapter.notifyItemInserted(index);

		// An exact suggestion name is checked before the empty case. For example, typing a
		// suggestion's label selects its icon, while clearing the field selects the home's default
		// photo key.
		if (suggestionsSource.containsName(text)) {
			selectedIconKey = suggestionsSource.findByName(text).getIconKey();
			setThumbnailResource(selectedIconKey);
		}
		else if (text.equals("")) {
			selectedIconKey = home.defaultPhotoKey();
			setThumbnailResource(selectedIconKey);
		}

		updateClearButton();
		updateSuggestionsVisibility();
	}

	private void onClearName(View view) {
		AppUtils.hideKeyboard();
		setNameText("");
	}

	private void setNameText(String text) {
		CustomEditText editText = rootView.findViewById(R.id.nameEditText);
		// The listener is set before setText, so the text set here, including the initial name
		// from onCreateView, also goes through onNameChanged. The cursor is then put at the end.
		editText.setOnTextChangedListener((changedText, byUser) -> onNameChanged(changedText, byUser));
		editText.setText(text);
		editText.setSelection(text.length());
	}

	private void updateSuggestionsVisibility() {
		LinearLayout linearLayout = rootView.findViewById(R.id.suggestionsLinearLayout);
		// INVISIBLE rather than GONE, so the suggestions area keeps its space when empty.
		linearLayout.setVisibility(suggestionAdapter.getItemCount() == 0 ? View.INVISIBLE : View.VISIBLE);
	}

	private void setupSuggestions() {
		RecyclerView suggestionsRecyclerView = rootView.findViewById(R.id.suggestionsRecyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
		suggestionsRecyclerView.setLayoutManager(layoutManager);
		suggestionsRecyclerView.setAdapter(suggestionAdapter);
		suggestionsRecyclerView.setItemAnimator(new StaggeredAddAnimator(layoutManager));
		suggestionsRecyclerView.getItemAnimator().setAddDuration(250);
		suggestionsRecyclerView.getItemAnimator().setRemoveDuration(250);
	}

	private void setThumbnail(Bitmap bitmap) {
		ImageView imageView = rootView.findViewById(R.id.thumbnailImageView);
		imageView.setImageBitmap(bitmap);
	}

	private void setThumbnailResource(String resourceName) {
		ImageView imageView = rootView.findViewById(R.id.thumbnailImageView);
		imageView.setImageResource(AppUtils.getDrawableId(resourceName));
	}

	private void updateClearButton() {
		// Returns early once detached.
		if (isDetached()) return;

		String text = ((CustomEditText)rootView.findViewById(R.id.nameEditText)).getText().toString();
		RelativeLayout relativeLayout = rootView.findViewById(R.id.xRelativeLayout);
		ImageView imageView = rootView.findViewById(R.id.xImageView);

		// The clear button shows only for non-empty text.
		relativeLayout.setVisibility(text.equals("") ? View.GONE : View.VISIBLE);
		imageView.setOnClickListener(view -> onClearName(view));
	}

	public static BaseScreen newInstance(Home home) {
		FragmentEditHomeName fragmentEditHomeName = new FragmentEditHomeName();
		// home is assigned directly on the instance instead of through arguments.
		fragmentEditHomeName.home = home;
		return fragmentEditHomeName;
	}

	@Override
	public void onRightOptionClicked() {
		String text = ((EditText)rootView.findViewById(R.id.nameEditText)).getText().toString();
		// An empty name resets both the name and the photo to their defaults. Otherwise
		// selectedIconKey is saved only when a suggestion icon has been chosen.
		if (text.equals("")) {
			home.setName(getString(R.string.my_home));
			home.resetPhoto();
		}
		else {
			home.setName(text);
			// A non-empty name keeps the current image unless a suggestion or clear step set
			// selectedIconKey.
			if (selectedIconKey != null) home.setRectangleImageId(selectedIconKey);
		}
		NavigationController.getInstance().popOverlapFragment();
	}

	@Override
	public boolean onBackPressed() {
		NavigationController.getInstance().popOverlapFragment();
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The source and adapter must exist before setNameText, because the change callback it
		// installs uses both.
		suggestionsSource = DeviceCatalog.getInstance().buildHomes();
		suggestionAdapter = new SuggestionAdapter(suggestionsSource);

		rootView = inflater.inflate(R.layout.fragment_edit_home_name, null);

		setNameText(home.getName());
		// Runs after setNameText, so if the change callback fired during setText, this bitmap
		// replaces the icon it set. selectedIconKey stays as chosen.
		setThumbnail(home.getPhoto());
		updateClearButton();
		updateSuggestionsVisibility();
		// Suggestions are attached after the initial filtering, so the list starts from the
		// already filtered source.
		setupSuggestions();

		return rootView;
	}
}
