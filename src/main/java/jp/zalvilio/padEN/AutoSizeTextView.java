/*
 * Text view that, after every layout, lowers its pixel text size until the text fits the view's
 * width, with MIN_TEXT_SIZE as the floor.
 */
package jp.zalvilio.padEN;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

class AutoSizeTextView extends TextView {
  public AutoSizeTextView(Context context) {
    super(context);
  }

  // Attempt to reduce the text size to make it fit
  private void shrinkTextToFit() {
    Paint    paint = new Paint();
    int      width = this.getWidth();
    float    textSize;
    float    textWidth;

    textSize = this.getTextSize();
    paint.setTextSize(textSize);
    textWidth = paint.measureText(this.getText().toString());
    // Steps down one pixel at a time and measures again. Example: a too-wide string at 40 px is
    // tried at 39, 38 and so on, stopping at the first size that fits or at 24.
    while (width < textWidth) {
      if ((MIN_TEXT_SIZE) >= textSize) {
        textSize = MIN_TEXT_SIZE;
        break;
      }

      textSize--;
      paint.setTextSize(textSize);
      textWidth = paint.measureText(this.getText().toString());
    }

    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // Shrink the text to fit the laid-out width
    this.shrinkTextToFit();
  }

  private static final float MIN_TEXT_SIZE = 24.0f;
}
