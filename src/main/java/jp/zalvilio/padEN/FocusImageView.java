/*
 * Image view whose public hasFocus flag turns true the first time its window gains focus; nothing
 * here ever clears it.
 */
package jp.zalvilio.padEN;

import android.content.Context;
import android.widget.ImageView;

class FocusImageView extends ImageView {
  public boolean hasFocus = false;

  FocusImageView(Context context) {
    super(context);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    if (hasFocus)
      this.hasFocus = hasFocus;

    super.onWindowFocusChanged(hasFocus);
  }
}
