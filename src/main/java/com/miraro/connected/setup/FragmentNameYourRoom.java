/*
 * Lets the user name a room by typing or by tapping a suggestion, and sends name changes to the
 * RoomNameController view model. Typing reaches onRoomNameChanged, which filters the suggestion
 * list held by the shared RoomNames instance and notifies the adapter of each hidden and restored
 * row. It then refreshes the clear button and the suggestion panel and passes the text on. Names
 * coming back from the view model are written into the field by the observer in setupNameEditText.
 * The view model must be set through newInstance before createContentView runs, since the text
 * observer and the click handlers read it.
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

import app.colors.RoomNames;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.main.StaggeredAddAnimator;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.view.CustomEditText;

@SuppressWarnings("WeakerAccess")
public class FragmentNameYourRoom extends FragmentSetup<RoomNameController> {

    /**
     * Holds the suggestion rows and which of them currently match; the adapter below reads this
     * same instance, so its item count changes as soon as names are hidden or restored.
     */
    private final RoomNames suggestionMatcher = new RoomNames();
    private final SuggestionAdapter suggestionAdapter = new SuggestionAdapter(suggestionMatcher);


    private void onRoomNameChanged(String value, boolean isChange) {
        // Text callbacks can still arrive after the view is gone; the guard stops them from
        // touching rootView or the adapter.
        if (isScreenDetached()) return;

        // Find all suggestions no longer matching, hide them and notify the adapter
        for (int index : suggestionMatcher.hideNonMatching(value)) suggestionAdapter.notifyItemRemoved(index);

        // Find all suggestions now matching, show them and notify the adapter
        for (int index : suggestionMatcher.restoreMatching(value)) suggestionAdapter.notifyItemInserted(index);

        updateClearButton();
        // Uses the item count left by the filtering above; with no matches the panel becomes
        // invisible.
        updateSuggestionsVisibility();
        viewModel.enterWith(RoomNameController.RoomAction.SetRoomName, value);
    }

    private void onClearClicked(View view) {
        AppUtils.hideKeyboard();
        // Only the view model value is reset here; the field itself empties through the room-name
        // observer in setupNameEditText, if the controller publishes the new value.
        viewModel.enterWith(RoomNameController.RoomAction.SetRoomName, "");
    }

    private void setupNameEditText() {
        final CustomEditText nameEditText = rootView.findViewById(R.id.nameEditText);

        nameEditText.setOnTextChangedListener((newName, fromUser) -> onRoomNameChanged(newName, fromUser));
        viewModel.getRoomName().observe(this, newName -> {
            final String roomName;
            // A null name from the view model is shown as an empty field.
            if (newName == null) roomName = "";
            else roomName = newName;

            // Only replace the text when it differs, so the cursor is not moved while typing
            if (!roomName.equals(nameEditText.getText().toString())) {
                nameEditText.updateText(roomName, false);
                // Puts the caret after the last character, e.g. after writing a five-letter name
                // the selection sits at index 5.
                nameEditText.setSelection(roomName.length());
            }
        });
    }

    private void updateSuggestionsVisibility() {
        if (isScreenDetached()) return;

        int visibility = View.VISIBLE;
        // INVISIBLE rather than GONE keeps the panel's space, so the layout does not shift when
        // the last suggestion disappears.
        if (suggestionAdapter.getItemCount() == 0) visibility = View.INVISIBLE;
        final LinearLayout suggestionsLinearLayout = rootView.findViewById(R.id.suggestionsLinearLayout);
        suggestionsLinearLayout.setVisibility(visibility);
    }

    private void setupSuggestionsList() {
        final RecyclerView suggestionsRecyclerView = rootView.findViewById(R.id.suggestionsRecyclerView);
        final LinearLayoutManager layout = new LinearLayoutManager(getHostContext(), LinearLayoutManager.VERTICAL, false);
        suggestionsRecyclerView.setLayoutManager(layout);
        suggestionsRecyclerView.setAdapter(suggestionAdapter);

        // Rows added and removed while filtering animate through StaggeredAddAnimator, which is
        // given the layout manager; both durations are 250 ms.
        suggestionsRecyclerView.setItemAnimator(new StaggeredAddAnimator(layout));
        suggestionsRecyclerView.getItemAnimator().setAddDuration(250);
        suggestionsRecyclerView.getItemAnimator().setRemoveDuration(250);
    }

    private void updateClearButton() {
        if (isScreenDetached()) return;

        final CustomEditText nameEditText = rootView.findViewById(R.id.nameEditText);
        final RelativeLayout clearButton = rootView.findViewById(R.id.xRelativeLayout);
        final ImageView clearImageView = rootView.findViewById(R.id.xImageView);

        int visibility = View.VISIBLE;
        // The clear button is GONE whenever the field is empty and shown otherwise; its click
        // listener is set again on every call.
        if (nameEditText.getText().toString().equals("")) visibility = View.GONE;
        clearButton.setVisibility(visibility);
        clearImageView.setOnClickListener(this::onClearClicked);
    }

    private class SuggestionViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout layout;
        private final TextView nameView;


        SuggestionViewHolder(View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.listItemRelativeLayout);
            nameView = itemView.findViewById(R.id.nameTextView);
        }
    }

    private class SuggestionAdapter extends RecyclerView.Adapter<SuggestionViewHolder> {

        private final RoomNames suggestions;


        SuggestionAdapter(RoomNames suggestions) {
            this.suggestions = suggestions;
        }

        private void onSuggestionClicked(String suggestion, View view) {
            AppUtils.hideKeyboard();
            // Choosing a suggestion sends its text as the room name; the field picks it up through
            // the room-name observer.
            viewModel.enterWith(RoomNameController.RoomAction.SetRoomName, suggestion);
        }

        @Override
        public void onBindViewHolder(SuggestionViewHolder holder, int position) {
            // The position indexes the current RoomNames list, and the name is captured at bind
            // time so the click sends the text shown in this row.
            final String roomName = suggestions.getRoomName(position);
            holder.layout.setOnClickListener(view -> onSuggestionClicked(roomName, view));
            holder.nameView.setText(roomName);
        }

        @Override
        public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(getHostContext())
                    .inflate(R.layout.fragment_name_your_room_suggestions_list_item, parent, false);
            return new SuggestionViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }

    public static BaseScreen newInstance(RoomNameController viewModel) {
        final FragmentNameYourRoom fragment = new FragmentNameYourRoom();
        fragment.viewModel = viewModel;
        return fragment;
    }


    @Override
    public void onRightOptionClicked() {
        final EditText nameEditText = rootView.findViewById(R.id.nameEditText);
        final String roomName = nameEditText.getText().toString();
        // The current text is sent again before Forward, so the step advances with exactly what
        // the field shows.
        viewModel.enterWith(RoomNameController.RoomAction.SetRoomName, roomName);
        viewModel.enter(RoomNameController.RoomAction.Forward);
    }

    @Override
    public boolean onBackPressed() {
        viewModel.enter(RoomNameController.RoomAction.Back);
        return true;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_name_your_room, null);

        // The edit text is wired first so updateClearButton can read its initial text; the
        // suggestion list is attached last.
        setupNameEditText();
        updateClearButton();
        updateSuggestionsVisibility();
        setupSuggestionsList();

        return rootView;
    }
}
