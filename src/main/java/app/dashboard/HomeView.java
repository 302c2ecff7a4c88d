/*
 * Dashboard header for one home. setHome stores the home and binds its photo and an empty-state
 * prompt, and the view registers on the EventBus while attached. setHome must run before the
 * binders, since they read the stored home.
 */
package app.dashboard;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;
import app.events.AppEvent;
import app.eventbus.Event2;
import app.eventbus.EventBus;
import app.eventbus.Filter;

import com.miraro.connected.R;
import com.miraro.connected.device.Home;
import com.miraro.connected.setup.SetupFlow;

public class HomeView extends RelativeLayout implements Filter {

    private Home home;

    public HomeView(Context context) {
        super(context);
        inflate(context, R.layout.view_dashboard_home, this);
    }

    private void bindHomeImage() {
        ImageView homeImageView = findViewById(R.id.homeImageView);
        // trackViewShown is called only for a custom photo; the bitmap from getPhoto is set either
        // way.
        if (home.hasCustomPhoto()) {
            AnalyticsLogger.trackViewShown(homeImageView);
        }
        homeImageView.setImageBitmap(home.getPhoto());
    }

    private void bindEmptyState() {
        int numberOfProducts = home.devicesList().size();

        // The empty-home message shows only when the home has zero devices.
        findViewById(R.id.yourHomeIsEmptyLinearLayout).setVisibility(numberOfProducts == 0 ? VISIBLE : GONE);

        TextView addProductsTextView = findViewById(R.id.addProductsTextView);
        // Tapping the prompt starts the setup flow in AddProduct mode.
        addProductsTextView.setOnClickListener((v) -> SetupFlow.start(SetupFlow.SetupMode.AddProduct));
    }


    @Override
    public boolean accept(Event2 event) {
        AppEvent appEvent = event.getEnumOfType(AppEvent.class);

        if (appEvent != null) {
            switch (appEvent) {
                case ON_UPDATE_EVENT:
                    break;
            }
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this);
    }

    public void setHome(Home h) {
        home = h;
        bindHomeImage();
        bindEmptyState();
    }

}
