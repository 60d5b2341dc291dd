/*
 * Hosts the SDK's web-page screens in one activity: onCreate reads the "type" extra and shows a
 * single fragment in frameLayout, passing a bundled asset page url plus copied intent extras. A
 * "pnsdk" deep link relaunches the app's launcher activity instead, and anything else opens the
 * login page. The back button and hardware back go through onBackPressed, PnBackHandlerHelper and
 * then onBackEvent, which may ask to quit, step back in the fragment's PnWebView or finish. The
 * close button removes the current BaseFragment and finishes when none remain. A receiver
 * registered in onResume reacts to "PnSDKPassportNotification", and activity results are forwarded
 * to the Google and Facebook helpers.
 */
package com.pn.sdk.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pn.sdk.PnSDK;
import com.pn.sdk.R;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnAppReviewFragment;
import com.pn.sdk.fragment.PnLoginFragment;
import com.pn.sdk.fragment.PnNavigateFragment;
import com.pn.sdk.fragment.PnPaymentFragment;
import com.pn.sdk.fragment.PnRequestLoginFragment;
import com.pn.sdk.fragment.PnServiceFragment;
import com.pn.sdk.fragment.PnStorereviewFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.PnWebviewFragment;
import com.pn.sdk.fragment.SingleFragmentManager;
import com.pn.sdk.fragment.backHandler.PnBackHandlerHelper;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.List;
import java.util.Map;

public class PnMainActivity extends BaseActivity {
    private final String TAG  = "PnSDK PnMainActivity";

    /**
     * Values matched against the "type" extra in onCreate; TYPE_USERCENTER and TYPE_BUGREPORT both
     * open the navigate fragment.
     */
    public final static String TYPE_PAYMENT = "payment";
    public final static String TYPE_APP_REVIEW = "appreview";
    public final static String TYPE_USERCENTER = "userCenter";
    public final static String TYPE_BUGREPORT = "bugReport";
    public final static String TYPE_OPEN_SERVICE = "openService";
    public final static String TYPE_STOREREVIEW = "storereview";
    public final static String TYPE_REQUEST_LOGIN = "requestLogin";
    public final static String TYPE_OPEN_URL = "openUrl";

    /**
     * Bound by id in onCreate from pn_activity_main.
     */
    Button backBtn;
    Button closeBtn;
    FrameLayout frameLayout;
    RelativeLayout btnLayout;
    /**
     * The receiver currently registered, kept so registBroadcast can unregister it before
     * registering a replacement and onDestroy can unregister it.
     */
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(@Nullable final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pn_activity_main);
        frameLayout = findViewById(R.id.frameLayout);
        btnLayout = findViewById(R.id.btnLayout);
        backBtn = findViewById(R.id.backBtn);
        closeBtn = findViewById(R.id.closeBtn);
        // Each listener is attached only when findViewById found that button in the layout.
        if(backBtn!=null){
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PnLog.d(TAG, "点击返回按钮");
                    // Routes the on-screen button through the same chain as the hardware back key.
                    onBackPressed();
                }
            });
        }
        if(closeBtn!=null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsUtils.executeMain(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment attached to the frameLayout container is the one being
                            // closed.
                            Fragment curFragment = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
                            if (curFragment == null) {
                                PnLog.e(TAG, "curFragment is null , return!");
                                return;
                            }
                            if (curFragment instanceof BaseFragment) {
                                BaseFragment baseFragment = (BaseFragment) curFragment;
                                PnLog.v(TAG, "closeBtn , close start...");
                                SingleFragmentManager singleFragmentManager = baseFragment.getSingleFragmentManager();
                                if (singleFragmentManager != null) {
                                    PnLog.d(TAG, "closeBtn , 关闭 Fragment: " + baseFragment + "before, fragments num:" + singleFragmentManager.getFragmentNum());
                                    // Removing first and then reading the count decides the
                                    // outcome: with two fragments the count drops to 1 and the
                                    // activity stays; with one it drops to 0 and finishActivity is
                                    // called.
                                    singleFragmentManager.removeFragment(baseFragment);
                                    PnLog.d(TAG, "closeBtn , after, fragments num:"+ singleFragmentManager.getFragmentNum());
                                    if (singleFragmentManager.getFragmentNum() == 0) {
                                        PnLog.v(TAG, "closeBtn , close 关闭页面");
                                        singleFragmentManager.finishActivity();
                                    }
                                }
                                PnLog.d(TAG, "closeBtn , close end.");
                            } else {
                                PnLog.e(TAG, "curFragment is not BaseFragment , return!");
                            }
                        }
                    });
                }
            });
        }

        // The first matching type shows its fragment and returns, skipping the deep-link and login
        // handling; a missing type is null, which TextUtils.equals matches to none of the
        // constants.
        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getStringExtra("type");
            if(TextUtils.equals(type, TYPE_PAYMENT)) {
                initPaymentFragment();
                return;
            } else if (TextUtils.equals(type, TYPE_USERCENTER) || TextUtils.equals(type, TYPE_BUGREPORT)) {
                initNavigateFragment();
                return;
            } else if (TextUtils.equals(type, TYPE_OPEN_SERVICE)) {
                initServiceFragment();
                return;
            } else if (TextUtils.equals(type, TYPE_STOREREVIEW)) {
                initStorereviewFragment();
                return;
            } else if (TextUtils.equals(type, TYPE_APP_REVIEW)){
                initAppReviewFragment();
                return;
            } else if (TextUtils.equals(type, TYPE_REQUEST_LOGIN)){
                requestLoginFragment();
                return;
            } else if (TextUtils.equals(type, TYPE_OPEN_URL)){
                openUrlFragment();
                return;
            }

            // The data string is only logged; the decision below uses the parsed Uri.
            String dataString = intent.getDataString();
            PnLog.d(TAG, "--dataString--: " + dataString);

            Uri uri = intent.getData();
            if ( uri != null) {
                String scheme = uri.getScheme();
                String host = uri.getHost();

                PnLog.d(TAG,"--scheme--: "+scheme);
                PnLog.d(TAG,"--host--: "+host);

                // Only the exact, case-sensitive scheme "pnsdk" is checked; the host is logged but
                // does not affect the result.
                if (TextUtils.equals(scheme, "pnsdk")) {
                    PnLog.d(TAG, "start launchIntent by deeplink!");

                    PackageManager pm = getPackageManager();
                    // The launch intent is the one the PackageManager resolves for this app's own
                    // package, so the deep link brings the host app to its entry screen.
                    Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
                    startActivity(launchIntent);
                    finishAffinity(); // finish all link activitys.
                    return;
                }
            }
        }


        // Reached when the intent is null, the type is unknown, there is no data Uri, or the
        // scheme is not "pnsdk".
        initLoginFragment();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A new receiver is built on every resume; registBroadcast unregisters the previous one
        // first, so at most one is registered at a time.
        registBroadcast(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                 if (TextUtils.equals(intent.getAction(), "PnSDKPassportNotification")) {
                        // DataHelper.didSignIn runs only when PnSDK reports a non-null account
                        // info map.
                        Map<String, Object> accountInfoMap = PnSDK.getAccountInfo();
                        if(accountInfoMap != null){
                            DataHelper.didSignIn(PnMainActivity.this);
                        }
                    }
            }
        });
    }

    private void registBroadcast(BroadcastReceiver broadcastReceiver) {
        PnLog.d(TAG,"registBroadcast.");
        // 先注销上一次注册的广播接收器，避免重复注册
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        mBroadcastReceiver = broadcastReceiver;
        // The filter holds a single action, the same one the receiver checks in onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PnSDKPassportNotification");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both helpers whatever the request code; each helper receives the
        // raw codes and data.
        GoogleHelper.onActivityResult(this, requestCode, resultCode, data);
        // 回调 facebook callback 把回调传递给FacebookHelper
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver from the most recent onResume.
        if (mBroadcastReceiver != null) {
            PnLog.d(TAG,"unregisterReceiver mBroadcastReceiver");
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Each extra missing from the intent is stored as a null string under its key.
     */
    private void initPaymentFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/delivery.html");
        bundle.putString("product", getIntent().getStringExtra("product"));
        bundle.putString("srvid", getIntent().getStringExtra("srvid"));
        bundle.putString("nonce", getIntent().getStringExtra("nonce"));
        bundle.putString("extra", getIntent().getStringExtra("extra"));
        // Every init method builds its own SingleFragmentManager bound to frameLayout and this
        // activity's support FragmentManager, and calls show with the same false flag.
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnPaymentFragment.class, bundle, false);
    }

    private void initStorereviewFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/storereview.html");
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnStorereviewFragment.class, bundle, false);
    }

    /**
     * Loads the same storereview.html page as initStorereviewFragment, but adds server, nickname,
     * version and extra values and uses PnAppReviewFragment.
     */
    private void initAppReviewFragment() {
        PnLog.v(TAG, "initAppReviewFragment()");
        Bundle bundle = new Bundle();
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/storereview.html");
        bundle.putString("srvid", getIntent().getStringExtra("srvid"));
        bundle.putString("nickname", getIntent().getStringExtra("nickname"));
        bundle.putString("version", getIntent().getStringExtra("version"));
        bundle.putString("extra", getIntent().getStringExtra("extra"));
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnAppReviewFragment.class, bundle, false);
    }

    /**
     * Shared by userCenter and bugReport, so the incoming type value is copied into the bundle
     * next to the page url.
     */
    private void initNavigateFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/navigate.html");
        bundle.putString("type", getIntent().getStringExtra("type"));
        bundle.putString("srvid", getIntent().getStringExtra("srvid"));
        bundle.putString("nickname", getIntent().getStringExtra("nickname"));
        bundle.putString("version", getIntent().getStringExtra("version"));
        bundle.putString("extra", getIntent().getStringExtra("extra"));
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnNavigateFragment.class, bundle, false);
    }

    /**
     * Reuses navigate.html but with PnServiceFragment and a "name" extra instead of server and
     * nickname.
     */
    private void initServiceFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/navigate.html");
        bundle.putString("type",getIntent().getStringExtra("type"));
        bundle.putString("name", getIntent().getStringExtra("name"));
        bundle.putString("extra", getIntent().getStringExtra("extra"));
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnServiceFragment.class, bundle, false);
    }

    private void initLoginFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/main.html");
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnLoginFragment.class, bundle, false);
    }

    private void requestLoginFragment() {
        PnLog.v(TAG,"requestLoginFragment");
        Bundle bundle = new Bundle();
        // Uses android_provider.html and passes the provider and openid extras through.
        bundle.putString("url", "file:///android_asset/pnsdk/ui/pages/android_provider.html");
        bundle.putString("provider",getIntent().getStringExtra("provider"));
        bundle.putString("openid", getIntent().getStringExtra("openid"));
        bundle.putString("extra", getIntent().getStringExtra("extra"));

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnRequestLoginFragment.class, bundle, false);
    }

    private void openUrlFragment() {
        PnLog.v(TAG,"openUrlFragment");

        // The "openUrl" extra becomes the page url as given; when the extra is absent the bundle
        // holds null.
        String openUrl = getIntent().getStringExtra("openUrl");
        PnLog.v(TAG,"openUrlFragment , openUrl: " + openUrl);
        Bundle bundle = new Bundle();
        bundle.putString("url", openUrl);
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnWebviewFragment.class, bundle, false);
    }

    @Override
    public void onBackPressed() {
        // Order matters: registered back handlers get the event first, then onBackEvent, and only
        // if both return false does the default behaviour run.
        if (PnBackHandlerHelper.handleBackPress(this)) {
            return;
        }
        // onBackEvent如果处理完了, 也return
        if(onBackEvent()){
            return;
        }
        super.onBackPressed();
    }
/**
     * 处理返回键：确认退出、WebView 后退或关闭页面
     */
    private boolean onBackEvent() {

        // Only the last fragment in the manager's list is examined.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

        if (fragmentList != null && fragmentList.size() > 0) {
            Fragment fragment = fragmentList.get(fragmentList.size() - 1);
            if (fragment != null && fragment.isVisible() && fragment instanceof BaseFragment) {
                // While the wait fragment is showing, back asks whether to quit instead of
                // navigating.
                if (TextUtils.equals(fragment.getClass().getName(), PnWaitFragment.class.getName())) {
                    isExitGame();
                    return true;
                }

                PnLog.d(TAG, "onKeyDown: currentFragmet: " + fragment.getClass().getName());

                if(TextUtils.equals(fragment.getClass().getName(), PnLoginFragment.class.getName()) && ((BaseFragment) fragment).isHiddenClose()){
                    isExitGame();
                    return true;
                }

                // A fragment reporting isHiddenClose also gets the quit dialog rather than going
                // back.
                if(((BaseFragment) fragment).isHiddenClose()){
                    isExitGame();
                    return true;
                }

                // When the web view has history it goes back one page; if it still reports a
                // previous page afterwards the event is consumed, otherwise the activity finishes
                // and false is returned.
                PnWebView pnWebView = ((BaseFragment) fragment).getPnWebview();
                if (pnWebView.canGoBack()) {
                    PnLog.d(TAG, "pnWebView canGoBackOrForward(-1): " + pnWebView.canGoBackOrForward(-1));
                    pnWebView.goBack();
                    PnLog.d(TAG, "pnWebView canGoBackOrForward(-1): " + pnWebView.canGoBackOrForward(-1));
                    if(pnWebView.canGoBackOrForward(-1)){
                        return true;
                    }else{
                        PnLog.d(TAG, "pnWebView can not GoBack -1 , finish! ");
                        finish();
                    }
                } else {
                    PnLog.d(TAG, "pnWebView can not GoBack!");
                    // With one back-stack entry or one fragment, nothing remains to pop, so the
                    // activity finishes; otherwise false lets the default handling pop the back
                    // stack.
                    if (this.getSupportFragmentManager().getBackStackEntryCount() == 1 || fragmentList.size() == 1) {
                        PnLog.d(TAG, "pnWebView can not GoBack , last one fragment,finish!");
                        finish();
                    }
                }
            }
            // A fragment that is neither a BaseFragment nor visible makes the host activity
            // finish.
            if ((!(fragment instanceof BaseFragment)) && (!fragment.isVisible())) {
                fragment.getActivity().finish();
            }

        }
        // Returned after the finish paths too, so onBackPressed still calls super.onBackPressed.
        return false;
    }

    /**
     * 确认是否退出游戏
     */
    private void isExitGame() {
        // Message and button labels come from PnUtils.getTextTranslate keys; Cancel only logs and
        // leaves the page open.
        new AlertDialog.Builder(this)
                .setMessage(PnUtils.getTextTranslate("QUIT_CONFIRM_CONTENT"))
                .setNegativeButton(PnUtils.getTextTranslate("CANCEL"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PnLog.d(TAG, "不退出游戏");
                    }
                })
                .setPositiveButton(PnUtils.getTextTranslate("OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes this activity first, then hands the activity to PnUtils.exit.
                        PnMainActivity.this.finish();
                        PnUtils.exit(PnMainActivity.this);
                    }
                })
                .create()
                .show();
    }
}
