package com.pn.sdk.fragment.backHandler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pn.sdk.utils.PnLog;

import java.util.List;

/**
 * Hands a Back press to the visible fragments that implement IFragmentBackHandler, the top-most
 * (last added) first.
 */
public class PnBackHandlerHelper {
    private static final String TAG = "PnSDK PnBackHandlerHelper";

    /**
     * @return true when one of the activity's fragments handled the press
     */
    public static boolean handleBackPress(FragmentActivity activity) {
        return handleBackPress(activity.getSupportFragmentManager());
    }

    /**
     * @return true when one of the fragment's child fragments handled the press
     */
    public static boolean handleBackPress(Fragment fragment) {
        return handleBackPress(fragment.getChildFragmentManager());
    }

    private static boolean handleBackPress(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isVisible() && fragment instanceof IFragmentBackHandler) {
                if (((IFragmentBackHandler) fragment).onBackPressed()) {
                    PnLog.d(TAG, "back press handled by " + fragment.getClass().getName());
                    return true;
                }
            }
        }
        return false;
    }
}
