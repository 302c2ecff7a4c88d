/*
 * Drives the firmware update screen from a FirmwareUpdateController: a tap on the start button is
 * sent to the controller as StartUpdate, and the controller's state and progress LiveData come
 * back to set the title and choose which of the progress view, progress bar, check mark and
 * new-features panel are shown. Every helper looks up its views in rootView, so createView must
 * assign rootView before calling any of them. Below the status area, a five-page slide pager has a
 * row of circle indicators that follow the selected page and can be tapped to jump to a page.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.analytics.AnalyticsLogger;
import app.screen.BaseScreen;
import app.screen.ScreenPagerAdapter;

import com.cyritro.ui.view.IDevProgressBar;
import com.miraro.connected.R;
import com.miraro.connected.utilities.Logger;
import com.miraro.connected.utilities.AppUtils;
import com.miraro.connected.view.FirmwareProgressView;

import java.util.ArrayList;
import java.util.List;

class FragmentFirmwareUpdate extends FragmentSetup<FirmwareUpdateController> {


    /**
     * Built together with the fragment, so the five slide pages already exist when createView
     * attaches the adapter to the pager.
     */
    private final FirmwareSlideAdapter pagerAdapter = new FirmwareSlideAdapter();


    public FragmentFirmwareUpdate(FirmwareUpdateController viewModel) {
        this.viewModel = viewModel;
    }


    @Override
    public boolean onBackPressed() {
        // Returns true without entering any action into the controller, unlike the other setup
        // screens here, which send a Back action.
        return true;
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_firmware_update, null);
        // The observers are registered right after inflation because observeState looks up the
        // progress view in rootView; they are bound to this fragment as lifecycle owner.
        observeState();

        setProductImage();
        setStartUpdateClickListener();
        // Only the skip button is hidden here; the start button and the message stay until the
        // Downloading state hides them.
        hideSkipButton();
        setupEmpty();
        setupPager();
        setMessage();
        return rootView;
    }


    private void setupEmpty() {
    }


    /**
     * Called only from the Downloading case, and nothing shown here brings these views back
     * afterwards; both buttons are disabled as well as hidden, while the message is only hidden.
     */
    private void hideActionButtons() {
        TextView skip = rootView.findViewById(R.id.skipUpdateTextView);
        TextView start = rootView.findViewById(R.id.startUpdateTextView);
        TextView message = rootView.findViewById(R.id.messageTextView);
        skip.setEnabled(false);
        skip.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
        start.setEnabled(false);
        start.setVisibility(View.GONE);
    }


    /**
     * Each state sets the title and a visibility for each of the four status views; for example,
     * Installing swaps the progress view for the progress bar and keeps the new-features panel.
     * Error sets no title and leaves the new-features panel as the previous state left it, hiding
     * only the progress view, progress bar and check mark.
     */
    private void showState(FirmwareUpdateController.FirmwareState state) {
        switch (state) {
            case None:
                setTitle(getStringResource(R.string.get_the_latest_experience_title));
                setProgressViewVisibility(View.VISIBLE);
                setProgressBarVisibility(View.GONE);
                setCheckVisibility(View.GONE);
                setNewFeaturesVisibility(View.GONE);
                break;
            case Downloading:
                hideActionButtons();
                setTitle(getStringResource(R.string.downloading_update));
                setProgressViewVisibility(View.VISIBLE);
                setProgressBarVisibility(View.GONE);
                setCheckVisibility(View.GONE);
                setNewFeaturesVisibility(View.VISIBLE);
                break;
            case Installing:
                setTitle(getStringResource(R.string.installing_update));
                setProgressViewVisibility(View.GONE);
                setProgressBarVisibility(View.VISIBLE);
                setCheckVisibility(View.GONE);
                setNewFeaturesVisibility(View.VISIBLE);
                break;
            case Done:
                setTitle(getStringResource(R.string.update_complete));
                setProgressViewVisibility(View.GONE);
                setProgressBarVisibility(View.GONE);
                setCheckVisibility(View.VISIBLE);
                setNewFeaturesVisibility(View.GONE);
                break;
            case Error:
                setProgressViewVisibility(View.GONE);
                setProgressBarVisibility(View.GONE);
                setCheckVisibility(View.GONE);
                break;
        }
    }


    private void onStartUpdateClicked(View v) {
        viewModel.enter(FirmwareUpdateController.FirmwareAction.StartUpdate);
    }


    private void observeState() {
        viewModel.getState().observe(this, state -> showState(state));
        // The progress view is looked up once and captured, so ratio updates go to that same view
        // whether or not it is currently visible.
        FirmwareProgressView pv = rootView.findViewById(R.id.firmwareProgressView);
        viewModel.getProgress().observe(this, progress -> {
            // The value is passed through as a float without scaling, so 0.5 arrives at the view
            // as a ratio of 0.5f.
            pv.setProgressRatio(progress.floatValue());
            Logger.log("++OTA - Setting to downloading based on progress ratio of " + progress);
        });
    }


    private void setCheckVisibility(int visibility) {
        ImageView iv = rootView.findViewById(R.id.checkImageView);
        iv.setVisibility(visibility);
    }


    private void setProgressBarVisibility(int visibility) {
        IDevProgressBar pb = rootView.findViewById(R.id.firmwareProgressBar);
        pb.setVisibility(visibility);
    }


    /**
     * The progress observer is registered once in observeState. showState calls this on every
     * state change, including when hiding the view.
     */
    private void setProgressViewVisibility(int visibility) {
        FirmwareProgressView pv = rootView.findViewById(R.id.firmwareProgressView);
        pv.setVisibility(visibility);
    }


    private void setMessage() {
        TextView tv = rootView.findViewById(R.id.messageTextView);
        // The display name of the controller's product is substituted into the message template.
        tv.setText(AppUtils.getFormattedString(R.string.get_the_latest_experience_message, viewModel.getProduct().getDisplayName()));
    }


    private void setNewFeaturesVisibility(int visibility) {
        RelativeLayout newFeatures = rootView.findViewById(R.id.newFeaturesRelativeLayout);
        newFeatures.setVisibility(visibility);
    }


    private void setProductImage() {
        ImageView iv = rootView.findViewById(R.id.productImageView);
        // Analytics view tracking is recorded only for products that report isApex; every product
        // still gets its model's OTA image.
        if (viewModel.getProduct().isApex()) {
            AnalyticsLogger.trackViewShown(iv);
        }
        iv.setImageResource(viewModel.getProduct().getModel().getOtaImageRes());
    }


    private void hideSkipButton() {
        TextView tv = rootView.findViewById(R.id.skipUpdateTextView);
        tv.setVisibility(View.GONE);
    }


    private void setStartUpdateClickListener() {
        TextView tv = rootView.findViewById(R.id.startUpdateTextView);
        tv.setOnClickListener(v -> onStartUpdateClicked(v));
    }


    private void setTitle(String title) {
        TextView tv = rootView.findViewById(R.id.titleTextView);
        tv.setText(title);
    }


    private void setupPager() {
        ViewPager vp = rootView.findViewById(R.id.viewPager);
        vp.setAdapter(pagerAdapter);
        // On each page change the indicator dots are retinted, so the dot for the selected page is
        // white and all the others are gray.
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }


            @Override
            public void onPageSelected(int position) {
                LinearLayout ll = rootView.findViewById(R.id.circlesLinearLayout);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    // Each indicator is a RelativeLayout whose first child is the tinted dot;
                    // selecting position 2 turns the third container's dot white and the rest
                    // gray.
                    RelativeLayout rl = (RelativeLayout)ll.getChildAt(i);
                    ImageView iv = (ImageView)rl.getChildAt(0);
                    if (i == position) {
                        iv.setColorFilter(AppUtils.getAppColor(R.color.white));
                    } else {
                        iv.setColorFilter(AppUtils.getAppColor(R.color.gray));
                    }
                }
            }


            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The second child of each indicator container is its tap target. A tap moves the pager to
        // that index, and ViewPager then calls onPageSelected when the page actually changes.
        LinearLayout ll = rootView.findViewById(R.id.circlesLinearLayout);
        for (int i = 0; i < ll.getChildCount(); i++) {
            RelativeLayout rl = (RelativeLayout)ll.getChildAt(i);
            final ImageView iv = (ImageView)rl.getChildAt(1);
            // Copied into a final local so that each click lambda keeps its own index instead of
            // the changing loop variable.
            final int position = i;
            iv.setOnClickListener(v -> {
                vp.setCurrentItem(position);
                AppUtils.focusView(iv);
            });
            // Accessibility text uses a one-based number, so the container at index 0 is described
            // as page 1.
            iv.setContentDescription(getFormattedString(R.string.page_x, "" + (position + 1)));
        }
    }


    /**
     * Supplies the pager's screens from a fixed list of five layout pages, kept in display order.
     */
    private class FirmwareSlideAdapter extends ScreenPagerAdapter {


        private final List<BaseScreen> pages = new ArrayList<>();


        FirmwareSlideAdapter() {
            addPage(LayoutFragment.newInstance(R.layout.fragment_firmware_update_page1));
            addPage(LayoutFragment.newInstance(R.layout.fragment_firmware_update_page2));
            addPage(LayoutFragment.newInstance(R.layout.fragment_firmware_update_page3));
            addPage(LayoutFragment.newInstance(R.layout.fragment_firmware_update_page4));
            addPage(LayoutFragment.newInstance(R.layout.fragment_firmware_update_page5));
        }


        private void addPage(BaseScreen page) {
            pages.add(page);
        }


        @Override
        public BaseScreen getScreen(int position) {
            // Position must lie in 0..4, because ArrayList.get throws for any index outside that
            // range.
            return pages.get(position);
        }


        @Override
        public int getCount() {
            return pages.size();
        }
    }
}
