/*
 * Contract for routing a login request to an activity, or for supplying a fragment.
 */
package app.fragment;

import android.app.Activity;
import android.app.Fragment;

import login.bean.LoginRequest;

public interface ActivityFragmentBridge {
    boolean dispatchToActivity(Activity activity, LoginRequest request);

    Fragment createFragment();
}
