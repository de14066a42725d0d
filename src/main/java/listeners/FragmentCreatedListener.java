/*
 * A single callback that receives a Fragment once it is created.
 */
package listeners;

import androidx.fragment.app.Fragment;

public interface FragmentCreatedListener {
    void onFragmentCreated(Fragment fragment);
}
