package com.pn.sdk.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pn.sdk.utils.PnLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A runtime permission request, built by PnPermission.with(activity).runtime(requestCode).
 * <p>
 * request(listener) takes the permissions not yet granted one after the other:
 * <ul>
 * <li>onBeforeRequest gets the permission; execute() asks the system, cancel() ends the request;</li>
 * <li>denied, and the system would still show its dialog (rationale): onBeenDenied gets it;
 * execute() asks again, cancel() ends the request;</li>
 * <li>denied for good: onGoSetting gets it; execute() opens the app's settings page with
 * startActivityForResult(intent, requestCode), and onActivityResult(requestCode) checks the
 * permission again and goes on; cancel() ends the request.</li>
 * </ul>
 * The listener is told once, at the end, the granted and the denied permissions; a request that
 * is cancelled reports the permissions not granted so far as denied.
 * <p>
 * The system's answer is received by a small fragment without a view (android.app.Fragment)
 * added to the activity, so it works with any activity, also one that forwards nothing.
 */
public class RuntimePermissionsRequester {
    private static final String TAG = "PnSDK RuntimePermissionsRequester";
    private static final String FRAGMENT_TAG = "PnSDK RuntimePermissions";

    private final Activity mActivity;
    private final int mRequestCode;
    private String[] mPermissions = new String[0];
    private RequestInterceptor<String> mBeforeRequest;
    private RequestInterceptor<String> mBeenDenied;
    private RequestInterceptor<String> mGoSetting;
    private IRequestPermissionsListener mListener;

    private final List<String> mPending = new ArrayList<>();
    private final List<String> mGranted = new ArrayList<>();
    private final List<String> mDenied = new ArrayList<>();
    /** The permission being handled (asked, or waiting for the settings page). */
    private String mCurrent;
    private boolean mWaitingSetting = false;
    private boolean mStarted = false;
    private boolean mFinished = false;
    private ResultFragment mFragment;

    RuntimePermissionsRequester(Activity activity, int requestCode) {
        this.mActivity = activity;
        this.mRequestCode = requestCode;
    }

    public RuntimePermissionsRequester permissions(String... permissions) {
        mPermissions = permissions != null ? permissions : new String[0];
        return this;
    }

    public RuntimePermissionsRequester onBeforeRequest(RequestInterceptor<String> interceptor) {
        mBeforeRequest = interceptor;
        return this;
    }

    public RuntimePermissionsRequester onBeenDenied(RequestInterceptor<String> interceptor) {
        mBeenDenied = interceptor;
        return this;
    }

    public RuntimePermissionsRequester onGoSetting(RequestInterceptor<String> interceptor) {
        mGoSetting = interceptor;
        return this;
    }

    /**
     * Starts the request (once; later calls do nothing).
     */
    public RuntimePermissionsRequester request(IRequestPermissionsListener listener) {
        if (mStarted) {
            PnLog.e(TAG, "request(), already started!");
            return this;
        }
        mStarted = true;
        mListener = listener;
        for (String permission : mPermissions) {
            if (permission == null || mPending.contains(permission) || mGranted.contains(permission)) {
                continue;
            }
            if (isGranted(permission)) {
                mGranted.add(permission);
            } else {
                mPending.add(permission);
            }
        }
        PnLog.d(TAG, "request(), permissions: " + Arrays.toString(mPermissions) + " granted: " + mGranted + " to ask: " + mPending);
        next();
        return this;
    }

    /**
     * Back from the app's settings page (PnSDK.onActivityResult): the permission sent there is
     * checked again, and the request goes on. Other request codes are ignored.
     */
    public void onActivityResult(int requestCode) {
        if (requestCode != mRequestCode || !mWaitingSetting || mFinished) {
            return;
        }
        mWaitingSetting = false;
        String permission = mCurrent;
        mCurrent = null;
        boolean granted = isGranted(permission);
        PnLog.d(TAG, "onActivityResult(), back from settings, " + permission + " granted: " + granted);
        if (granted) {
            mGranted.add(permission);
        } else {
            mDenied.add(permission);
        }
        next();
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Takes the next permission still to ask, or ends the request when none is left.
     */
    private void next() {
        if (mFinished) {
            return;
        }
        while (!mPending.isEmpty()) {
            final String permission = mPending.remove(0);
            // may have been granted with an earlier one of its group
            if (isGranted(permission)) {
                mGranted.add(permission);
                continue;
            }
            mCurrent = permission;
            if (mBeforeRequest != null) {
                mBeforeRequest.intercept(permission, new Step() {
                    @Override
                    void go() {
                        ask(permission);
                    }
                });
            } else {
                ask(permission);
            }
            return;
        }
        finish();
    }

    /**
     * Asks the system for the permission.
     */
    private void ask(String permission) {
        if (mFinished) {
            return;
        }
        mCurrent = permission;
        PnLog.d(TAG, "ask the system: " + permission);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // no runtime permissions: one not granted at install is not in the manifest
            mCurrent = null;
            mDenied.add(permission);
            next();
            return;
        }
        ResultFragment fragment = getFragment();
        if (fragment != null) {
            fragment.requestPermissions(new String[]{permission}, mRequestCode);
        } else {
            PnLog.e(TAG, "ask(), " + mActivity + " is destroyed: the system's answer cannot be received!");
        }
    }

    /**
     * The system's answer for the permission being asked.
     */
    void onPermissionsResult(Map<String, Boolean> result) {
        if (mFinished || mCurrent == null || mWaitingSetting) {
            return;
        }
        final String permission = mCurrent;
        if (Boolean.TRUE.equals(result.get(permission)) || isGranted(permission)) {
            PnLog.d(TAG, "granted: " + permission);
            mCurrent = null;
            mGranted.add(permission);
            next();
            return;
        }
        boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
        PnLog.d(TAG, "denied: " + permission + " , shouldShowRequestPermissionRationale: " + rationale);
        if (rationale) {
            if (mBeenDenied != null) {
                mBeenDenied.intercept(permission, new Step() {
                    @Override
                    void go() {
                        ask(permission);
                    }
                });
                return;
            }
        } else {
            if (mGoSetting != null) {
                mGoSetting.intercept(permission, new Step() {
                    @Override
                    void go() {
                        openSetting();
                    }
                });
                return;
            }
        }
        mCurrent = null;
        mDenied.add(permission);
        next();
    }

    /**
     * Opens the app's settings page; PnSDK.onActivityResult brings the request back.
     */
    private void openSetting() {
        PnLog.d(TAG, "openSetting(), requestCode: " + mRequestCode);
        mWaitingSetting = true;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + mActivity.getPackageName()));
        mActivity.startActivityForResult(intent, mRequestCode);
    }

    /**
     * Ends the request: what is not granted so far is denied.
     */
    private void cancel() {
        PnLog.d(TAG, "cancel()");
        if (mCurrent != null) {
            mDenied.add(mCurrent);
            mCurrent = null;
        }
        mDenied.addAll(mPending);
        mPending.clear();
        mWaitingSetting = false;
        finish();
    }

    private void finish() {
        if (mFinished) {
            return;
        }
        mFinished = true;
        removeFragment();
        PnLog.d(TAG, "finish(), granted: " + mGranted + " denied: " + mDenied);
        if (mListener != null) {
            mListener.onResult(new ArrayList<>(mGranted), new ArrayList<>(mDenied));
        }
    }

    private ResultFragment getFragment() {
        if (mFragment == null) {
            FragmentManager manager = mActivity.getFragmentManager();
            if (manager.isDestroyed()) {
                return null;
            }
            mFragment = new ResultFragment();
            mFragment.mRequester = this;
            manager.beginTransaction().add(mFragment, FRAGMENT_TAG).commitAllowingStateLoss();
            // attached now, so it can ask at once
            manager.executePendingTransactions();
        }
        return mFragment;
    }

    private void removeFragment() {
        if (mFragment == null) {
            return;
        }
        mFragment.mRequester = null;
        FragmentManager manager = mActivity.getFragmentManager();
        if (!manager.isDestroyed()) {
            manager.beginTransaction().remove(mFragment).commitAllowingStateLoss();
        }
        mFragment = null;
    }

    /**
     * The executor handed to an interceptor: the first execute() or cancel() counts, later ones
     * do nothing.
     */
    private abstract class Step implements RequestInterceptor.Executor {
        private boolean mUsed = false;

        abstract void go();

        @Override
        public void execute() {
            if (mUsed || mFinished) {
                return;
            }
            mUsed = true;
            go();
        }

        @Override
        public void cancel() {
            if (mUsed || mFinished) {
                return;
            }
            mUsed = true;
            RuntimePermissionsRequester.this.cancel();
        }
    }

    /**
     * Fragment without a view that asks the system and receives its answer for the requester.
     */
    public static class ResultFragment extends Fragment {
        RuntimePermissionsRequester mRequester;

        public ResultFragment() {
            super();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mRequester == null) {
                // re-created by the system without its request: nothing to do here
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // empty arrays when the request was interrupted: nothing granted
            Map<String, Boolean> result = new HashMap<>();
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            PnLog.d(TAG, "onRequestPermissionsResult(), permissions result: " + result);
            if (mRequester != null) {
                mRequester.onPermissionsResult(result);
            }
        }
    }
}
