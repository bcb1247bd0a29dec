package com.transsion.tudcui.activity;

import android.app.Activity;

/**
 * The base of the account screens.
 */
public abstract class BaseActivity extends Activity {
}
