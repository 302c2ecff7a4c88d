/*
 * Placeholder view that only inflates the empty-groups layout into itself and has no behaviour of
 * its own.
 */
package app.dashboard;

import android.content.Context;
import android.widget.RelativeLayout;

import com.miraro.connected.R;

public class EmptyGroupView extends RelativeLayout
{

    public EmptyGroupView(Context context)
    {
        super(context);
        inflate(context, R.layout.view_groups_empty, this);
    }

}
