package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.ui.DefaultAnimIds;
import app.ui.drawer.BaseNavActivity;
import app.ui.drawer.DrawerNavigator;

/**
 * The screen stack of a nav host: pushes build each screen's view through whichever hook it
 * overrides, and the back key goes to the top screen's handler, pops, and at the root reaches the
 * navigator's back listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStackTest {

    /** A host with only the containers the navigator reads, instead of the default layout. */
    public static class Host extends BaseNavActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(this);
            root.addView(container(TransitionRegistry.mainContainerId));
            View overlay = container(DefaultAnimIds.overlayContainerId);
            overlay.setVisibility(View.GONE);
            root.addView(overlay);
            setContentView(root);
            super.onCreate(savedInstanceState);
        }

        private FrameLayout container(int id) {
            FrameLayout layout = new FrameLayout(this);
            layout.setId(id);
            return layout;
        }

        @Override
        public boolean usesDefaultLayout() {
            return false;
        }
    }

    /** Builds its view under the createView name, as most of the app's screens do. */
    static class Page extends BaseScreen {
        int created;

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            created++;
            rootView = new FrameLayout(container.getContext());
            return rootView;
        }

        @Override
        protected ScreenTransition getTransition() {
            return Transition.NONE;
        }
    }

    /** Keeps the back key, as the pairing screen does, by overriding only handleBack. */
    static class Busy extends Page {
        int backs;

        @Override
        public boolean handleBack() {
            backs++;
            return true;
        }
    }

    /** Made by name through its newInstance factory, which takes a primitive. */
    public static class Numbered extends Page {
        int number;

        public static Numbered newInstance(int number) {
            Numbered screen = new Numbered();
            screen.number = number;
            return screen;
        }
    }

    @Test
    public void popToNameMakesAMissingScreenFromItsArguments() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ScreenManager main = host.getMainFragment();
        host.getNavigation().navigateToRoot(new Page());

        main.popToNameArgs(Numbered.class.getName(), 7);

        assertEquals(7, ((Numbered) main.getTopScreen()).number);
        assertEquals(1, main.getScreenCount());
    }

    @Test
    public void pushPopAndBack() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        DrawerNavigator nav = host.getNavigation();
        ScreenManager main = host.getMainFragment();
        ViewGroup container = host.findViewById(TransitionRegistry.mainContainerId);

        Page root = new Page();
        Page second = new Page();
        Busy busy = new Busy();
        nav.navigateToRoot(root);
        nav.resetTimers();
        nav.showFragment(second);
        nav.resetTimers();
        nav.showFragment(busy);

        assertEquals(3, main.getScreenCount());
        assertEquals(1, root.created);
        assertSame(busy, nav.getCurrentFragment());
        assertEquals(3, container.getChildCount());
        assertFalse(busy.isInactive());

        // The busy screen keeps the back key.
        host.onBackPressed();
        assertEquals(1, busy.backs);
        assertEquals(3, main.getScreenCount());

        main.popScreen();
        assertTrue(busy.isDetached());
        assertSame(second, main.getTopScreen());
        assertEquals(View.VISIBLE, second.getView().getVisibility());

        // Back pops the second screen; on the root it falls through to the navigator's listener.
        final int[] fellThrough = {0};
        nav.setBackListener(() -> fellThrough[0]++);
        host.onBackPressed();
        assertSame(root, main.getTopScreen());
        assertEquals(1, container.getChildCount());
        assertEquals(0, fellThrough[0]);
        host.onBackPressed();
        assertEquals(1, main.getScreenCount());
        assertEquals(1, fellThrough[0]);
    }
}
