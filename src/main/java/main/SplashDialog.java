package main;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pn.sdk.utils.PnUtils;

import eldetia.game.R;

/**
 * 启动页: a full-screen dialog over the game while it loads, with a background colour, the loading
 * percent, a tips line and an info text (the app's version). The game drives it through JSBridge.
 */
public class SplashDialog extends Dialog {

    private final View rootView;
    private final TextView percentView;
    private final TextView tipsView;
    private final TextView infoView;
    private String[] tips = new String[0];
    private int percent;

    public SplashDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setContentView(R.layout.splash_dialog);
        // Only the game closes the splash; back does not.
        setCancelable(false);
        rootView = findViewById(R.id.splash_root);
        percentView = findViewById(R.id.splash_percent);
        tipsView = findViewById(R.id.splash_tips);
        infoView = findViewById(R.id.splash_info);
        infoView.setText(context.getString(R.string.splash_info, PnUtils.getVersion()));
        setPercent(0);
    }

    /**
     * 关闭启动页
     */
    public void dismissSplash() {
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * 文字颜色 (percent, tips and info)
     */
    public void setFontColor(int color) {
        percentView.setTextColor(color);
        tipsView.setTextColor(color);
        infoView.setTextColor(color);
    }

    /**
     * 设置tips: the rows share the loading progress evenly, so the tips line moves on as the percent
     * grows (with 3 rows: 0-33 the first, 34-66 the second, 67-100 the third).
     */
    public void setTips(String[] rows) {
        tips = rows;
        showTip();
    }

    public void setBackgroundColor(int color) {
        rootView.setBackgroundColor(color);
    }

    /**
     * 加载百分比, kept within 0-100
     */
    public void setPercent(int value) {
        percent = Math.max(0, Math.min(100, value));
        percentView.setText(getContext().getString(R.string.splash_loading, percent));
        showTip();
    }

    /**
     * 是否显示文本信息
     */
    public void showTextInfo(boolean show) {
        infoView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showTip() {
        if (tips.length == 0) {
            tipsView.setText("");
            return;
        }
        tipsView.setText(tips[Math.min(percent * tips.length / 100, tips.length - 1)]);
    }
}
