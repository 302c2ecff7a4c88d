/*
 * Wraps an EditText so callers get two simpler callbacks instead of raw TextWatchers. A
 * TextChangeListener is told whether each change came from the user. A FinishListener is told when
 * editing is confirmed or cancelled through IME actions or the Enter and Back keys. Programmatic
 * text goes through setTextWithSource, which tags the view for the duration of the set so
 * onTextChanged can report fromUser as false. Both listeners are dropped when the view leaves the
 * window and must be set again after reattaching.
 */
package com.cyritro.ui.view;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import app.ui.util.ViewUtils;

import com.cyritro.ui.focusable.FocusableEditText;

public class CallbackEditText extends FocusableEditText {

  private TextChangeListener textChangeListener;
  private FinishListener finishListener;

  private void init() {

  }

  public CallbackEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  @Override
  public void addTextChangedListener(TextWatcher watcher) {
    super.addTextChangedListener(watcher);
  }

  /**
   * The "" literal picks the String overload below, so clearing also runs through
   * setTextWithSource and is reported with fromUser false.
   */
  public void clearText() {
    setText("");
  }

  public void clearFinishListener() {
    this.finishListener = null;
  }

  public void clearTextChangeListener() {
    this.textChangeListener = null;
  }

  /**
   * Passing fromTextWatcher true detaches the listener for this one set, so a listener that sets
   * text from its own callback is not re-entered; the saved copy is restored at the end in both
   * cases.
   */
  public void setTextWithSource(String text, boolean fromTextWatcher) {
    final String originalText = getText().toString();

    final TextChangeListener textChangeListener = this.textChangeListener;

    // We are setting our text from a text changed callback and allow called to ignore.
    if (fromTextWatcher) {
      this.textChangeListener = null;
    }

    // For our internal purposes.. track the source of the programmatic change.
    super.setTag("fromUser");

    // Unchanged text keeps the caret where it was, and new text moves it to the end. For example,
    // "abc" with the caret at 1 keeps it at 1 when set to "abc" again, but setting "abcd" puts it
    // at 4.
    if (originalText.equals(text)) {
      final int originalIdx = getSelectionStart();

      super.setText(text);

      super.setSelection(originalIdx);
    } else {
      super.setText(text);

      super.setSelection(getText().length());
    }

    // Clearing the tag after the set makes later edits read as fromUser true in onTextChanged.
    super.setTag(null);
    this.textChangeListener = textChangeListener;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    clearTextChangeListener();
    clearFinishListener();
    setCursorVisible(false);
  }

  @Override
  public void onEditorAction(int actionCode) {
    // Only the listed actions reach the listener and super; any other action code is dropped here.
    switch (actionCode) {
      case EditorInfo.IME_ACTION_GO:
      case EditorInfo.IME_ACTION_DONE:
      case EditorInfo.IME_ACTION_NEXT:
      case EditorInfo.IME_ACTION_SEND:
      case EditorInfo.IME_ACTION_PREVIOUS:
      case EditorInfo.IME_ACTION_SEARCH:
        if (finishListener != null) {
          finishListener.onConfirm(getText().toString());
          finishListener.onFinished(getText().toString());
        }

        super.onEditorAction(actionCode);

        break;
    }
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Enter is consumed after confirming, so it goes no further; Back reports cancel but still
    // falls through to super.
    if (ViewUtils.isEnterKeyUp(event, false)) {
      if (finishListener != null) {
        finishListener.onConfirm(getText().toString());
        finishListener.onFinished(getText().toString());
      }

      return true;
    } else if (ViewUtils.isBackKeyUp(event)) {
      if (finishListener != null) {
        finishListener.onCancel(getText().toString());
        finishListener.onFinished(getText().toString());
      }
    }

    return super.onKeyPreIme(keyCode, event);
  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    super.onTextChanged(text, start, lengthBefore, lengthAfter);

    final TextChangeListener textChangeListener = this.textChangeListener;

    if (textChangeListener != null) {
      textChangeListener.onTextChanged2(text.toString(), super.getTag() == null);
    }
  }

  @Override
  public void removeTextChangedListener(TextWatcher watcher) {
    throw new RuntimeException("This method has been disabled. Use removeOnTextChangedListener() instead.");
  }

  public void setOnFinishedListener(FinishListener finishListener) {
    this.finishListener = finishListener;
  }

  public void setOnTextChangedListener(TextChangeListener textChangeListener) {
    this.textChangeListener = textChangeListener;
  }

  public void setText(String text) {
    setTextWithSource(text, false);
  }

  /**
   * Subclasses must override onCancel and onConfirm for every event they can receive, since the
   * base versions throw; onFinished follows either one and does nothing by default.
   */
  public static class FinishListener {
    public void onCancel(String text) {
      throw new NullPointerException();
    }

    public void onConfirm(String text) {
      throw new NullPointerException();
    }

    public void onFinished(String text) {

    }

  }

  public interface TextChangeListener {

    void onTextChanged2(String text, boolean fromUser);
  }

}
