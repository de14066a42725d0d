package app.spans;

import android.os.Bundle;
import android.view.View;

/**
 * An interface for an object which performs an action on a view, with arguments held in a
 * {@link BundleHolder}.
 */

public interface ClickHandler {
    boolean perform(View view, BundleHolder context);

    final class ActionReply extends BundleHolder { }
    final class ActionSnooze extends BundleHolder { }
    final class ActionDelete extends BundleHolder { }
    final class ActionShare extends BundleHolder { }
    final class ActionMute   extends BundleHolder { }
    final class ActionCopy  extends BundleHolder { }
    final class ActionArchive   extends BundleHolder { }

    /**
     * The extras field stays null until setExtras is called; the subclasses above add nothing and
     * differ only by type.
     */
    abstract class BundleHolder {
        Bundle extras;
        public void setExtras(Bundle extras) {
            this.extras = extras;
        }
    }
}
