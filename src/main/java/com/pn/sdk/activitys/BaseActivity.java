package com.pn.sdk.activitys;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the SDK's activities (PnMainActivity and the WeChat entry activities). It only gives
 * them AppCompat, for getSupportFragmentManager() and the AppCompat dialogs.
 */
public class BaseActivity extends AppCompatActivity {
}
