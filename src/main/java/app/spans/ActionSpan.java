package app.spans;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * A {@link android.text.style.ClickableSpan} that invokes an accessibility action on a
 * {@link android.view.View}.
 */
public final class ActionSpan extends ClickableSpan {
  private final int id;
  private final AccessibilityNodeInfoCompat nodeInfo;
  private final int action;

  public ActionSpan(int id, AccessibilityNodeInfoCompat nodeInfo, int action) {
    this.id = id;
    this.nodeInfo = nodeInfo;
    this.action = action;
  }

  @Override
  public void onClick(View view) {
    // Each click builds a fresh Bundle carrying this span's id under the clickable-span key, so
    // the node can tell spans apart.
    Bundle arguments = new Bundle();
    arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", id);
    nodeInfo.performAction(action, arguments);
  }
}
