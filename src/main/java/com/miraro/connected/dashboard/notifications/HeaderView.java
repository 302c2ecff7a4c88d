/*
 * A list header row that inflates its layout into itself and shows one title string, looking up
 * the text view again on each setHeader call.
 */
package com.miraro.connected.dashboard.notifications;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.connected.R;

public class HeaderView extends RelativeLayout {

    public HeaderView(Context context) {
        super(context);
        inflate(context, R.layout.view_notification_header, this);
    }

    public void setHeader(String title) {
        TextView tv = findViewById(R.id.headerTextView);
        tv.setText(title);
    }
}
