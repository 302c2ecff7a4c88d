/*
 * Confirmation dialog with a title and message. Both constructors end in the string one, which
 * builds the generic layout and shows immediately. OK dismisses and then calls the callback with
 * true. Cancel only starts the delayed dismiss, so the callback never receives false.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.miraro.connected.R;

public class ConfirmDialog extends BaseDialog {

    private final String title;
    private final String message;
    private final BooleanCallback confirmListener;

    /**
     * Resolves the resource ids with context.getString before delegating.
     */
    public ConfirmDialog(Context context, int titleRes, int messageRes, BooleanCallback confirmListener) {
        this(context,
             context.getString(titleRes),
             context.getString(messageRes),
             confirmListener);
    }

    public ConfirmDialog(Context context, String title, String message, BooleanCallback confirmListener) {
        super(context);
        this.confirmListener = confirmListener;
        this.title = title;
        this.message = message;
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

    private void bindTitle() {
        TextView titleTextView = findViewById(R.id.titleTextView);
        titleTextView.setText(title);
    }

    private void onCancelClicked(View view) {
        // Cancel calls no callback.
        dismissDelayed();
    }

    private void onOkClicked(View view) {
        // Dismissing first clears the shared showing flag, so a dialog opened from the callback
        // can show.
        dismiss();
        if (confirmListener != null) {
            confirmListener.onResult(true);
        }
    }

    private void bindCancelButton() {
        TextView cancelTextView = findViewById(R.id.cancelTextView);
        cancelTextView.setOnClickListener(this::onCancelClicked);
    }

    public void initView() {
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_generic, null));
        bindTitle();
        bindMessage();
        bindOkButton();
        bindCancelButton();
    }
}
