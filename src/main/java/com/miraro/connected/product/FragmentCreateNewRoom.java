/*
 * Lets the user type a name for a new room, filters a list of suggested names as they type, and
 * creates the room on the confirm action. Typed text flows through refreshSuggestions, which asks
 * the RoomNames provider which entries to hide or restore and passes those positions to the
 * adapter, so the list animates instead of reloading. The fragment and its adapter share the
 * provider, so the adapter's item count matches whatever the last filter left visible. Confirming
 * rejects empty or already used room names, creates the group, announces it on the event bus and
 * closes the overlay.
 */
package com.miraro.connected.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsLogger;
import app.colors.RoomNames;
import app.eventbus.EventBus;
import app.events.AppEvent;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.StaggeredAddAnimator;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.ToastUtils;
import com.miraro.connected.view.CustomEditText;

public class FragmentCreateNewRoom extends BaseLifecycleFragment {

    private final RoomNames suggestionProvider = new RoomNames();
    private final SuggestionsAdapter suggestionsAdapter = new SuggestionsAdapter(suggestionProvider);

    private void refreshSuggestions(String prefix, boolean isNewSearch) {
        // Each returned index is reported to the adapter one at a time, so RecyclerView animates
        // each removal and insertion instead of rebuilding the whole list.
        for (int i : suggestionProvider.hideNonMatching(prefix)) {
            suggestionsAdapter.notifyItemRemoved(i);
        }
        for (int i : suggestionProvider.restoreMatching(prefix)) {
            suggestionsAdapter.notifyItemInserted(i);
        }

        updateClearButton();
        updateSuggestionsVisibility();
    }

    private void onClearClicked(final View view) {
        AppUtils.hideKeyboard();
        setNameText("");
    }

    private void setNameText(String name) {
        CustomEditText nameEditText = rootView.findViewById(R.id.nameEditText);
        // The listener is attached before setText so that the new text, even an empty one, can
        // drive the suggestion filter.
        nameEditText.setOnTextChangedListener(this::refreshSuggestions);
        nameEditText.setText(name);
        // Puts the cursor after the last character; for an empty name that is position 0.
        nameEditText.setSelection(name.length());
    }

    private void updateSuggestionsVisibility() {
        LinearLayout suggestionsLinearLayout = rootView.findViewById(R.id.suggestionsLinearLayout);
        // INVISIBLE rather than GONE keeps the panel's space reserved when no suggestion matches.
        suggestionsLinearLayout.setVisibility(suggestionsAdapter.getItemCount() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private void setupSuggestionsList() {
        final RecyclerView suggestionsRecyclerView = rootView.findViewById(R.id.suggestionsRecyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        suggestionsRecyclerView.setLayoutManager(layoutManager);
        suggestionsRecyclerView.setAdapter(suggestionsAdapter);
        // The custom animator, together with 250 ms add and remove durations, controls how
        // filtered suggestions appear and vanish.
        suggestionsRecyclerView.setItemAnimator(new StaggeredAddAnimator(layoutManager));
        suggestionsRecyclerView.getItemAnimator().setAddDuration(250);
        suggestionsRecyclerView.getItemAnimator().setRemoveDuration(250);
    }

    private void updateClearButton() {

        // Returns before touching rootView once the fragment is detached.
        if (isDetached()) {
            return;
        }

        androidx.appcompat.widget.AppCompatEditText nameEditText = rootView.findViewById(R.id.nameEditText);
        RelativeLayout xRelativeLayout = rootView.findViewById(R.id.xRelativeLayout);
        ImageView xImageView = rootView.findViewById(R.id.xImageView);
        // The clear button shows only when the field holds at least one character.
        xRelativeLayout.setVisibility(nameEditText.getText().toString().equals("") ? View.GONE : View.VISIBLE);
        // Setting the click handler on every call just replaces the previous one.
        xImageView.setOnClickListener(v -> onClearClicked(v));
    }

    public static BaseScreen newInstance() {
        return new FragmentCreateNewRoom();
    }

    @Override
    public void onRightOptionClicked() {
        EditText nameEditText = rootView.findViewById(R.id.nameEditText);
        String name = nameEditText.getText().toString();

        // The text is compared exactly as typed, without trimming.
        if (name.equals("")) {
            ToastUtils.showToastResource(R.string.give_room_name, Toast.LENGTH_LONG);
            return;
        }

        Home home = DeviceRegistry.getInstance().getCurrentHome();
        // The duplicate check covers only groups of type Room in the current home.
        if (home.findGroupByName(name, GroupType.Room) != null) {
            ToastUtils.showToastResource(R.string.room_name_already_exists, Toast.LENGTH_LONG);
            return;
        }

        DeviceGroup deviceGroup = home.getOrCreateGroup(name, GroupType.Room);

        AnalyticsLogger.saveRoomsCountAll();
        // Notify anything listening to group created that we have created it.
        EventBus.getInstance().postWithArgs(AppEvent.GROUP_CREATED_OR_REMOVED, deviceGroup);
        NavigationController.getInstance().popOverlapFragment();
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so no layout params from a container are applied.
        rootView = inflater.inflate(R.layout.fragment_create_new_room, null);

        // Starts empty, which keeps the clear button hidden and attaches the filter listener
        // before first use.
        setNameText("");
        updateClearButton();
        updateSuggestionsVisibility();
        // The adapter is attached last; the calls above only read its item count.
        setupSuggestionsList();

        return rootView;
    }

    private class SuggestionViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout layout;
        private final TextView nameView;

        SuggestionViewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.listItemRelativeLayout);
            nameView = view.findViewById(R.id.nameTextView);
        }
    }

    private class SuggestionsAdapter extends RecyclerView.Adapter<SuggestionViewHolder> {

        private final RoomNames provider;

        SuggestionsAdapter(RoomNames provider) {
            this.provider = provider;
        }

        private void onSuggestionClicked(final String name, View v) {
            AppUtils.hideKeyboard();
            setNameText(name);
        }

        @Override
        public void onBindViewHolder(final SuggestionViewHolder holder, int position) {
            final String name = provider.getRoomName(position);
            // The name is captured at bind time, so a tap fills in the text this row showed when
            // it was bound.
            holder.layout.setOnClickListener(v -> onSuggestionClicked(name, v));
            holder.nameView.setText(name);
        }

        @Override
        public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater
                    .from(FragmentCreateNewRoom.this.getActivity())
                    .inflate(R.layout.fragment_name_your_room_suggestions_list_item, parent, false);
            return new SuggestionViewHolder(item);
        }

        @Override
        public int getItemCount() {
            // The size comes from the provider after filtering, so hidden suggestions are not
            // counted.
            return provider.size();
        }
    }
}
