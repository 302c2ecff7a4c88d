package app.screen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import app.ui.drawer.NavHost;

/**
 * Adapter that supplies {@link BaseScreen} instances as the pages of a ViewPager.
 */
public abstract class ScreenPagerAdapter extends PagerAdapter {

    /**
     * Destroys every page whose screen view is still attached to a parent.
     */
    public void destroyAll() {
        // Pages whose view has no parent are skipped, as they were never shown or are already
        // removed.
        for (int i = 0; i < getCount(); i++) {
            BaseScreen screen = getScreen(i);
            View view = screen.getView();
            if (view != null && view.getParent() != null) {
                destroyItem((ViewGroup) view.getParent(), i, view);
            }
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Pages are keyed by their view, the object returned by instantiateItem.
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull final ViewGroup container, final int position, @NonNull final Object object) {

        // The screen is destroyed before its view is removed; onDestroyView clears click listeners
        // through rootView.
        final BaseScreen screen = getScreen(position);
        screen.onRemoving();
        screen.onDestroyView();
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(@NonNull final ViewGroup container, final int position) {

        final BaseScreen screen = getScreen(position);
        // Screens without a manager get the host's main fragment, which requires the container's
        // context to be a NavHost.
        if (screen.getScreenManager() == null) {
            screen.setScreenManager(((NavHost) container.getContext()).getMainFragment());
        }

        final View v = screen.onCreateView(LayoutInflater.from(container.getContext()), container, null);
        screen.bindView(v, null);
        // Here the screen receives bindView and then onResume, with no onStart, before its view is
        // added.
        screen.onResume();
        container.addView(v);
        return v;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    /**
     * Gets the {@link BaseScreen} at the specified position in this adapter.
     *
     * @param position The position of the desired screen.
     *
     * @return {@link BaseScreen}
     */
    public abstract BaseScreen getScreen(int position);
}
