package com.pn.sdk.permissions.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.pn.sdk.utils.PnLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog over the activity: a full-screen window in the mask colour with a layout in its
 * centre.
 * <pre>
 * PnLayer.with(activity).contentView(R.layout.x).backgroundColorRes(R.color.mask)
 *         .cancelableOnTouchOutside(false).cancelableOnClickKeyBack(false)
 *         .bindData(binder).onClickToDismiss(listener, R.id.button).show();
 * </pre>
 */
public class PnLayer {
    private static final String TAG = "PnSDK PnLayer";

    /**
     * Fills the content; called by show() once the layout is inflated.
     */
    public interface IDataBinder {
        void bind(PnLayer layer);
    }

    /**
     * Told about a click on a view set with onClickToDismiss, after the layer is dismissed.
     */
    public interface OnLayerClickListener {
        void onClick(PnLayer layer, View v);
    }

    private final Activity mActivity;
    private int mContentViewId = 0;
    private int mBackgroundColorRes = 0;
    private boolean mCancelableOnTouchOutside = true;
    private boolean mCancelableOnClickKeyBack = true;
    private IDataBinder mDataBinder;
    private final List<OnLayerClickListener> mClickListeners = new ArrayList<>();
    private final List<int[]> mClickViewIds = new ArrayList<>();

    private Dialog mDialog;
    private View mContentView;

    private PnLayer(Activity activity) {
        this.mActivity = activity;
    }

    public static PnLayer with(Activity activity) {
        return new PnLayer(activity);
    }

    public PnLayer contentView(int layoutRes) {
        mContentViewId = layoutRes;
        return this;
    }

    /**
     * Colour of the mask around the content.
     */
    public PnLayer backgroundColorRes(int colorRes) {
        mBackgroundColorRes = colorRes;
        return this;
    }

    /**
     * Whether a tap on the mask around the content dismisses the layer.
     */
    public PnLayer cancelableOnTouchOutside(boolean cancelable) {
        mCancelableOnTouchOutside = cancelable;
        return this;
    }

    /**
     * Whether the Back key dismisses the layer.
     */
    public PnLayer cancelableOnClickKeyBack(boolean cancelable) {
        mCancelableOnClickKeyBack = cancelable;
        return this;
    }

    public PnLayer bindData(IDataBinder dataBinder) {
        mDataBinder = dataBinder;
        return this;
    }

    /**
     * A click on one of the views dismisses the layer, then tells the listener.
     */
    public PnLayer onClickToDismiss(OnLayerClickListener listener, int... viewIds) {
        mClickListeners.add(listener);
        mClickViewIds.add(viewIds != null ? viewIds : new int[0]);
        return this;
    }

    /**
     * @return the view of the content with that id, or null (also before show())
     */
    public View getView(int id) {
        return mContentView != null ? mContentView.findViewById(id) : null;
    }

    public void show() {
        FrameLayout root = new FrameLayout(mActivity);
        mContentView = LayoutInflater.from(mActivity).inflate(mContentViewId, root, false);
        ViewGroup.LayoutParams params = mContentView.getLayoutParams();
        FrameLayout.LayoutParams contentParams = params instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) params
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.CENTER;
        root.addView(mContentView, contentParams);
        // taps on the content do not reach the mask
        mContentView.setClickable(true);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelableOnTouchOutside) {
                    dismiss();
                }
            }
        });

        mDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
        mDialog.setContentView(root);
        mDialog.setCancelable(mCancelableOnClickKeyBack);
        Window window = mDialog.getWindow();
        if (window != null) {
            int maskColor = mBackgroundColorRes != 0 ? ContextCompat.getColor(mActivity, mBackgroundColorRes) : Color.TRANSPARENT;
            window.setBackgroundDrawable(new ColorDrawable(maskColor));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        if (mDataBinder != null) {
            mDataBinder.bind(this);
        }
        for (int i = 0; i < mClickListeners.size(); i++) {
            final OnLayerClickListener listener = mClickListeners.get(i);
            for (int id : mClickViewIds.get(i)) {
                View view = getView(id);
                if (view == null) {
                    PnLog.e(TAG, "onClickToDismiss, no view with id " + id);
                    continue;
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (listener != null) {
                            listener.onClick(PnLayer.this, v);
                        }
                    }
                });
            }
        }

        PnLog.d(TAG, "show");
        mDialog.show();
    }

    private void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
