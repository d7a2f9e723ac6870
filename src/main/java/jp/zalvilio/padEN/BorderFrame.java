/*
 * Gives four TiledBackground views the parts of the parent outside the view's rectangle. The left
 * and right strips tile vertically, and the top and bottom bands tile horizontally.
 */
package jp.zalvilio.padEN;

class BorderFrame {
  BorderFrame(TiledBackground leftEdge, TiledBackground rightEdge, TiledBackground topEdge, TiledBackground bottomEdge) {
    this.left = leftEdge;
    this.right = rightEdge;
    this.top = topEdge;
    this.bottom = bottomEdge;
  }

  /**
   * A tile size of -1 marks the direction that is not tiled. Example: a 1080x1920 parent with a
   * 1080x1440 view at (0,240) gives empty side strips, which draw nothing, a top band at y 0..240
   * and a bottom band at y 1680..1920.
   */
  public void layoutEdges(int parentWidth, int parentHeight, int viewLeft, int viewTop, int viewWidth, int viewHeight) {
    this.left.setTileBounds(-1,       parentHeight, 0,           0,       viewLeft,          parentHeight);
    this.right.setTileBounds(-1,    parentHeight, viewLeft + viewWidth,     0,       parentWidth, parentHeight);
    this.top.setTileBounds(parentWidth,        -1,     viewLeft,          0,       parentWidth, viewTop);
    this.bottom.setTileBounds(parentWidth,       -1,     viewLeft,          viewTop + viewHeight, parentWidth, parentHeight);
  }

  public void invalidateEdges() {
    this.left.invalidate();
    this.right.invalidate();
    this.top.invalidate();
    this.bottom.invalidate();
  }

  TiledBackground left;
  TiledBackground right;
  TiledBackground top;
  TiledBackground bottom;
}
