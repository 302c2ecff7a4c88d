/*
 * Second step of group creation: the user types a name, or picks one from a suggestion list, for
 * the devices chosen on the previous screen. A RoomNames provider holds the suggestions and backs
 * the list adapter. Each text change asks it which positions to hide and which to restore, and the
 * adapter is told per position so rows animate in and out; the clear button and the suggestion
 * panel follow the text. The right option checks the name, creates the group with the devices,
 * posts a group event, logs the group count and opens FragmentGroupCreated.
 */
package com.miraro.connected.main;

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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsLogger;
import app.colors.RoomNames;
import app.eventbus.EventBus;
import app.events.AppEvent;
import app.screen.BaseScreen;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.device.DeviceGroup;
import com.miraro.connected.device.GroupType;
import com.miraro.connected.device.Home;
import com.miraro.connected.device.DeviceRegistry;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.utilities.ToastUtils;
import com.miraro.connected.view.CustomEditText;

import java.util.Set;

public class FragmentGroupDetails extends BaseLifecycleFragment {

    private Set<AbstractDevice> devices;

    /**
     * Provider and adapter share one list: the adapter reads size and names by position from it,
     * so whatever the provider hides or restores is what the list shows.
     */
    private final RoomNames suggestionProvider = new RoomNames();
    private final SuggestionAdapter suggestionsAdapter = new SuggestionAdapter(suggestionProvider);

    public static BaseScreen newInstance(Set<AbstractDevice> devices) {
        FragmentGroupDetails fragment = new FragmentGroupDetails();

        fragment.devices = devices;

        return fragment;
    }

    @Override
    public void onRightOptionClicked() {
        // The name is read from the field at the moment of the click.
        final EditText nameEditText = rootView.findViewById(R.id.nameEditText);
        final String groupName = nameEditText.getText().toString();

        Home home = DeviceRegistry.getInstance().getCurrentHome();

        // Only an exactly empty string triggers the toast here.
        if (groupName.equals(""))
            ToastUtils.showToastResource(R.string.give_group_name, Toast.LENGTH_LONG);
        else if (home.findGroupByName(groupName, GroupType.CustomGroup) != null) {
            // A name already used by a custom group of this home is refused with a toast and
            // nothing is created.
            ToastUtils.showToastResource(R.string.group_name_already_exists, Toast.LENGTH_LONG);
        } else {
            // Because the lookup just above found no such group, this call creates it; every
            // selected device is then added.
            DeviceGroup deviceGroup = home.getOrCreateGroup(groupName, GroupType.CustomGroup);
            for (AbstractDevice device : devices)
                deviceGroup.addDevice(device);

            // FragmentGroups listens for GROUP_CREATED_OR_REMOVED and reloads its list when this
            // is posted.
            EventBus.getInstance().postWithArgs(AppEvent.GROUP_CREATED_OR_REMOVED, deviceGroup);
            AnalyticsLogger.saveGroupsCountAll();
            // The confirmation screen receives the new group and the same device set.
            NavigationController.getInstance().showFragmentOverlap(FragmentGroupCreated.newInstance(deviceGroup, devices));
        }
    }

    @Override
    public boolean onBackPressed() {
        NavigationController.getInstance().popOverlapFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group_details, null);
        // setName("") registers the text listener and empties the field before the clear button
        // and panel visibility are first computed.
        setName("");
        updateClearButton();
        updateSuggestionsVisibility();
        setupSuggestions();
        return rootView;
    }

    /**
     * fromUser is not consulted. Removals are reported before insertions, each at the index the
     * provider returns, and then the clear button and panel visibility are recomputed.
     */
    private void onNameChanged(String text, boolean fromUser) {
        for (Integer index : suggestionProvider.hideNonMatching(text))
            suggestionsAdapter.notifyItemRemoved(index);
        for (Integer index : suggestionProvider.restoreMatching(text))
            suggestionsAdapter.notifyItemInserted(index);
        updateClearButton();
        updateSuggestionsVisibility();
    }

    private void onClearClicked(View view) {
        AppUtils.hideKeyboard();
        setName("");
    }

    private void updateClearButton() {
        // Does nothing once the fragment is detached.
        if (isDetached())
            return;
        final CustomEditText nameEditText = rootView.findViewById(R.id.nameEditText);
        final RelativeLayout xRelativeLayout = rootView.findViewById(R.id.xRelativeLayout);
        final ImageView xImageView = rootView.findViewById(R.id.xImageView);

        // The clear button shows only while the field holds text.
        xRelativeLayout.setVisibility(nameEditText.getText().toString().equals("") ? View.GONE : View.VISIBLE);
        // The same clear handler is attached again on every update.
        xImageView.setOnClickListener(this::onClearClicked);
    }

    private void setName(String name) {
        final CustomEditText nameEditText = rootView.findViewById(R.id.nameEditText);
        // Every path that sets the name (first view, clear, suggestion pick) registers the
        // listener before writing text.
        nameEditText.setOnTextChangedListener(this::onNameChanged);
        nameEditText.setText(name);
        // Puts the cursor after the last character; for "Kitchen" the selection is 7.
        nameEditText.setSelection(name.length());
    }

    private void updateSuggestionsVisibility() {
        final LinearLayout suggestLinearLayout = rootView.findViewById(R.id.suggestionsLinearLayout);
        // INVISIBLE keeps the panel's layout space when no suggestion is left, unlike GONE.
        suggestLinearLayout.setVisibility(suggestionsAdapter.getItemCount() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private void setupSuggestions() {
        final RecyclerView suggestRecyclerView = rootView.findViewById(R.id.suggestionsRecyclerView);
        LinearLayoutManager linearLayoutManger = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        suggestRecyclerView.setLayoutManager(linearLayoutManger);
        suggestRecyclerView.setAdapter(suggestionsAdapter);
        // Rows appear through StaggeredAddAnimator, with additions and removals each lasting 250
        // ms.
        suggestRecyclerView.setItemAnimator(new StaggeredAddAnimator(linearLayoutManger));
        suggestRecyclerView.getItemAnimator().setAddDuration(250);
        suggestRecyclerView.getItemAnimator().setRemoveDuration(250);
    }

    private class SuggestionAdapter extends RecyclerView.Adapter<SuggestionHolder> {

        private final RoomNames provider;

        SuggestionAdapter(RoomNames names) {
            provider = names;
        }

        @Override
        public void onBindViewHolder(@NonNull SuggestionHolder holder, int position) {
            // Name taken from the provider's current list at this position.
            String name = provider.getRoomName(position);
            holder.itemLayout.setOnClickListener(v -> onSuggestionClicked(name, v));
            holder.nameView.setText(name);
        }

        @NonNull
        @Override
        public SuggestionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_name_your_room_suggestions_list_item, parent, false);
            return new SuggestionHolder(view);
        }

        @Override
        public int getItemCount() {
            return provider.size();
        }

        /**
         * Picking a suggestion only fills the field and hides the keyboard; the group is created
         * by the right option.
         */
        private void onSuggestionClicked(String item, View v) {
            AppUtils.hideKeyboard();
            setName(item);
        }
    }

    private class SuggestionHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout itemLayout;
        private final TextView nameView;

        SuggestionHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.listItemRelativeLayout);
            nameView = view.findViewById(R.id.nameTextView);
        }
    }
}
