/*
 * Image view that fills a clipped rectangle with copies of one drawable. The copies are stacked
 * downward when a tile height is set and placed side by side when only a tile width is set. onDraw
 * decodes the bitmap on every draw and scales it up to cover the strip's thickness.
 */
package jp.zalvilio.padEN;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

class TiledBackground extends ImageView {

  private int   width;
  private int   height;
  private int   left;
  private int   top;
  private int   right;
  private int   bottom;

  public void setTileBounds(int tileWidth, int tileHeight, int l, int t, int r, int b) {
    width = tileWidth;
    height = tileHeight;
    left = l;
    top = t;
    right = r;
    bottom = b;
  }

  TiledBackground(Context context) {
    super(context);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // An empty or inverted rectangle draws nothing.
    if (((right - left) <= 0) || ((bottom - top) <= 0))
      return;

    canvas.clipRect(left, top, right, bottom);

    Paint paint = new Paint();
    Bitmap base = BitmapFactory.decodeResource(this.getResources(), R.drawable.screenspacebg);

    int drawWidth = base.getWidth();
    int drawHeight = base.getHeight();

    if (height > 0) {
      if ((right - left) > base.getWidth()) {
        // Keeps the aspect ratio. Example: a 300-wide strip with a 200x100 bitmap gives ratio 1.5
        // and a 300x150 tile.
        float ratio = (float) (right - left) / base.getWidth();
        drawWidth = (int) (drawWidth * ratio);
        drawHeight = (int) (drawHeight * ratio);
        base = Bitmap.createScaledBitmap(base, drawWidth, drawHeight, false);
      }

      // Tiling top-bottom
      int count = (height / drawHeight) + 1;

      // The extra tile covers the remainder. Example: a height of 1920 with 500-high tiles gives 4
      // rows starting at y 0, and the clip cuts off anything outside the rectangle.
      for (int i = 0 ; i < count; i++) {
        canvas.drawBitmap(base, left, i * drawHeight, paint);
      }
    } else if (width > 0 ) {
      if ((bottom - top) > base.getHeight()) {
        float ratio = (float) (bottom - top) / base.getHeight();
        drawWidth = (int) (drawWidth * ratio);
        drawHeight = (int) (drawHeight * ratio);
        base = Bitmap.createScaledBitmap(base, drawWidth, drawHeight, false);
      }

      // Tiling left-right
      int count = (width / drawWidth) + 1;

      for (int i = 0; i < count; i++) {
        canvas.drawBitmap(base, (i * drawWidth), top, paint);
      }
    }
  }
}
