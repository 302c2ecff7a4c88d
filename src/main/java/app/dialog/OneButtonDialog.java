/*
 * Message dialog with one button, on the generic layout with the cancel view hidden. The three
 * constructors resolve the title and message from ids or strings and all end in the string one,
 * which builds the view and shows immediately. Tapping OK runs the optional listener and then
 * dismisses.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.miraro.connected.R;

public class OneButtonDialog extends BaseDialog {

    /**
     * May be null, in which case OK only dismisses.
     */
    final View.OnClickListener okListener;
    private final String title;
    private final String message;

    public OneButtonDialog(Context context, int titleId, int messageId, View.OnClickListener okListener) {
        this(context, context.getString(titleId), context.getString(messageId), okListener);
    }

    public OneButtonDialog(Context context, int titleId, String message, View.OnClickListener okListener) {
        this(context, context.getString(titleId), message, okListener);
    }

    public OneButtonDialog(Context context, String title, String message, View.OnClickListener okListener) {
        super(context);
        this.title = title;
        this.message = message;
        this.okListener = okListener;
        initView();
        show();
    }

    private void bindMessage() {
        TextView messageTextView = findViewById(R.id.messageTextView);
        messageTextView.setText(message);
    }

    private void bindOkButton() {
        TextView okTextView = findViewById(R.id.okTextView);
        okTextView.setOnClickListener(this::onOkClicked);
    }

    private void onOkClicked(View view) {
        // The listener runs before dismiss, so the shared showing flag is still set while it runs.
        if (okListener != null) {
            okListener.onClick(view);
        }
        dismiss();
    }

    private void bindTitle() {
        TextView titleTextView = findViewById(R.id.titleTextView);
        titleTextView.setText(title);
    }

    private void hideCancelButton() {
        TextView cancelTextView = findViewById(R.id.cancelTextView);
        // GONE removes the cancel view from the layout, so it takes no space.
        cancelTextView.setVisibility(View.GONE);
    }

    public void initView() {
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_generic, null));
        bindTitle();
        bindMessage();
        bindOkButton();
        hideCancelButton();
    }
}
