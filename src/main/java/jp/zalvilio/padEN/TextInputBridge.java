/*
 * Keeps text until an EditText exists, then lets AppDelegate approve and rewrite each edit.
 * createTextField must run before setTextWatcherEnabled(true), which needs the field and an
 * AppDelegate context. For each edit, the old text is saved first, then the delegate decides, and
 * finally the field gets the rewritten text or the saved text back.
 */
package jp.zalvilio.padEN;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 *  Holds the text field used for text input and passes its edits to AppDelegate.
 */
public class TextInputBridge {

  public TextInputBridge(Context context) {
    this.context = context;
  }

  public void setTextWatcherEnabled(boolean enabled) {
    if (enabled) {
      this.watcher = new TextChangeWatcher((AppDelegate) this.context);
      this.textField.addTextChangedListener(this.watcher);
    }
  }

  public String getText() {
    return (textField == null) ? pendingText : textField.getText().toString();
  }

  public void createTextField() {
    textField = new EditText(context);

    // pendingText starts as an empty string, so the first call always takes this branch. Clearing
    // it afterwards makes getText read the field from then on.
    if (pendingText != null) {
      textField.setText(pendingText);
      textField.setSelection(0, textField.length());
      textField.setSelection(pendingText.length());
      pendingText = null;
    }
  }

  /**
   * Ignored once the field exists.
   */
  public void setPendingText(String _pendingText) {
    if (textField == null) {
      pendingText = new String(_pendingText);
    }
  }

  @Override public void finalize() {
    textField = null;
  }

  class TextChangeWatcher implements TextWatcher {
    String lastText;
    AppDelegate delegate;
    boolean pendingChange;

    public TextChangeWatcher(AppDelegate context) {
      delegate = context;
      lastText = null;
      pendingChange = false;
    }
    public void afterTextChanged(Editable s) {
      if (pendingChange) {
        StringBuffer resultStringBuffer = new StringBuffer();
        String text = s.toString();
        // The delegate fills the buffer with the final text and returns a cursor shift. Example:
        // "abc" with the cursor at 3, result "abcd" and offset 1 puts the cursor at 4; an offset
        // of -5 is clamped to 0.
        int offset = delegate.textFieldDidChange(text, resultStringBuffer);
        String result = resultStringBuffer.toString();
        if (!text.equals(result)) {
          if (textField.getVisibility() != View.VISIBLE)
            textField.setVisibility(View.VISIBLE);
          int cursorPos = textField.getSelectionStart() + offset;
          textField.setText(result);
          // Ensure cursor position is not beyond bounds and keep cursor within string
          if (cursorPos > result.length())
            cursorPos = result.length();
          else if (cursorPos < 0)
            cursorPos = 0;
          textField.setSelection(0, result.length());
          textField.setSelection(cursorPos);
        }
      } else {
        // The edit was refused, so the text saved in beforeTextChanged goes back into the field.
        int cursorPos = textField.getSelectionStart();
        textField.setText(lastText);
        if (!TextUtils.isEmpty(lastText)) {
          textField.setSelection(0, lastText.length());
          textField.setSelection(cursorPos);
        }
      }
      lastText = null;
      pendingChange = false;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      lastText = s.toString();
      pendingChange = false;
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
      String replacement = s.toString().substring(start, start + count);
      pendingChange = delegate.textFieldShouldChangeCharactersInRange(start, count, replacement, lastText);
    }
  }

  private String pendingText = "";
  private Context context;
  private TextChangeWatcher watcher;
  public EditText textField = null;
}
