/*
 * TextView that always reports itself as focused and ignores focus-loss events, so focus-dependent
 * behaviour such as marquee scrolling keeps running.
 */
package com.mivorio.dev483435.app1047550;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
  public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ScrollingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollingTextView(Context context) {
    super(context);
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    // Only gaining focus reaches TextView; losing it is dropped.
    if (focused)
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    if (focused)
      super.onWindowFocusChanged(focused);
  }

  @Override
  public boolean isFocused() {
    // Always true, whatever the real focus state.
    return true;
  }
}
