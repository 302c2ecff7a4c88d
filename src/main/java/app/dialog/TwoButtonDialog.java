/*
 * Dialog with a title, a message and two buttons on the generic layout. All four constructors end
 * in the last one, with showDelayMs defaulting to 100, which builds the view and calls
 * showDelayed. On API 21 and later the window therefore appears only after that delay. OK
 * dismisses at once and then runs okListener; Cancel starts the 200 ms delayed dismiss and then
 * runs cancelListener, and either listener may be null.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.miraro.connected.R;

public class TwoButtonDialog extends BaseDialog {

    private final String title;
    private final String message;
    private final View.OnClickListener okListener;
    private final View.OnClickListener cancelListener;

    public TwoButtonDialog(Context context, int titleId, int messageId, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        this(context, context.getString(titleId), context.getString(messageId), okListener, cancelListener, 100);
    }

    public TwoButtonDialog(Context context, int titleId, String message, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        this(context, context.getString(titleId), message, okListener, cancelListener, 100);
    }

    public TwoButtonDialog(Context context, String title, String message, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        this(context, title, message, okListener, cancelListener, 100);
    }

    /**
     * showDelayMs delays the show on API 21 and later; below that the dialog shows immediately.
     */
    public TwoButtonDialog(Context context, String title, String message, View.OnClickListener okListener, View.OnClickListener cancelListener, int showDelayMs) {
        super(context);
        this.title = title;
        this.message = message;
        this.okListener = okListener;
        this.cancelListener = cancelListener;
        initView();
        // The shared flag is claimed here, so if another dialog already holds it this one never
        // shows.
        showDelayed(showDelayMs);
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
        // The dismissed flag is set immediately, but the window stays visible and the shared flag
        // stays set while cancelListener runs.
        dismissDelayed();
        if (cancelListener != null) {
            cancelListener.onClick(view);
        }
    }

    private void onOkClicked(View view) {
        // Dismissing first clears the shared flag, so okListener can open another dialog.
        dismiss();
        if (okListener != null) {
            okListener.onClick(view);
        }
    }

    private void bindCancelButton() {
        TextView cancelTextView = findViewById(R.id.cancelTextView);
        cancelTextView.setOnClickListener(this::onCancelClicked);
    }

    /**
     * Returns this for chaining. The view exists from construction, so the text can be changed
     * before the delayed show.
     */
    public TwoButtonDialog withOkText(String text) {
        TextView textView = findViewById(R.id.okTextView);
        textView.setText(text);
        return this;
    }

    /**
     * Same as withOkText, but with no return value for chaining.
     */
    public void setOkText(String text) {
        TextView textView = findViewById(R.id.okTextView);
        textView.setText(text);
    }

    public void initView() {
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_generic, null));
        bindTitle();
        bindMessage();
        bindOkButton();
        bindCancelButton();
    }

    /**
     * Returns this for chaining, like withOkText, and changes the cancel label instead.
     */
    public TwoButtonDialog withCancelText(String text) {
        TextView textView = findViewById(R.id.cancelTextView);
        textView.setText(text);
        return this;
    }
}
