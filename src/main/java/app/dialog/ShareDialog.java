/*
 * Lists the apps that can handle the support email intent, one row each with icon and label.
 * Tapping a row builds a support intent for the shareData product type aimed at that app's package
 * and starts it from the current activity. The list is filled in initView before showSlow shows
 * the dialog, after 250 ms on API 21 and later, at 90 percent width.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.screen.BaseScreen;
import app.colors.ProductType;

import com.miraro.connected.R;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.utilities.AppUtils;

public class ShareDialog extends BaseDialog {

    private final ProductType shareData;

    public ShareDialog(Context context, BaseScreen targetScreen, ProductType shareData) {
        super(context);
        this.shareData = shareData;
        initView();
        showSlow(250);
    }

    /**
     * The current context is cast to Activity, so it must be one. The send intent is started with
     * request code 0 and a custom slide transition.
     */
    private void onShareTargetClicked(ResolveInfo resolveInfo, View view) {
        Intent sendIntent = AppUtils.createSupportIntent(shareData, resolveInfo.activityInfo.packageName);
        // Dismissing first clears the shared showing flag before leaving for the other app.
        dismiss();
        Activity activity = (Activity) ActivityMain.getCurrentContext();
        activity.startActivityForResult(sendIntent, 0);
        activity.overridePendingTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
    }

    private void populateShareTargets() {
        LinearLayout shareListLinearLayout = findViewById(R.id.shareListLinearLayout);

        final Intent broadcastIntent = AppUtils.createSupportEmailIntent();

        // Returns one entry per activity that resolves the intent. If none do, the list stays
        // empty but the dialog still shows.
        List<ResolveInfo> activities = getContext().getPackageManager().queryIntentActivities(broadcastIntent, 0);
        for (final ResolveInfo info : activities) {
            // Inflated with no parent; addView below attaches each row.
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share_list_item, null);

            ImageView iconImageView = itemView.findViewById(R.id.appIconImageView);
            iconImageView.setImageDrawable(getContext().getPackageManager().getApplicationIcon(info.activityInfo.applicationInfo));

            TextView appNameTextView = itemView.findViewById(R.id.appNameTextView);
            appNameTextView.setText((String) getContext().getPackageManager().getApplicationLabel(info.activityInfo.applicationInfo));
            // Only the name text is clickable, not the icon.
            appNameTextView.setOnClickListener(view -> onShareTargetClicked(info, view));

            shareListLinearLayout.addView(itemView);
        }
    }

    public void initView() {
        setContentView(R.layout.dialog_share_list);
        populateShareTargets();
    }
}
