package jp.zalvilio.padEN;

class BorderFrame {
  BorderFrame(TiledBackground topEdge, TiledBackground bottomEdge, TiledBackground leftEdge, TiledBackground rightEdge) {
    this.top = topEdge;
    this.bottom = bottomEdge;
    this.left = leftEdge;
    this.right = rightEdge;
  }

  public void layoutEdges(int parentWidth, int parentHeight, int bw, int vw, int vh, int vy) {
    this.top.setTileBounds(-1,       parentHeight, 0,           0,       bw,          parentHeight);
    this.bottom.setTileBounds(-1,    parentHeight, bw + vh,     0,       parentWidth, parentHeight);
    this.left.setTileBounds(parentWidth,        -1,     bw,          0,       parentWidth, vw);
    this.right.setTileBounds(parentWidth,       -1,     bw,          vw + vy, parentWidth, parentHeight);
  }

  public void invalidateEdges() {
    this.top.invalidate();
    this.bottom.invalidate();
    this.left.invalidate();
    this.right.invalidate();
  }

  TiledBackground top;
  TiledBackground bottom;
  TiledBackground left;
  TiledBackground right;
}
