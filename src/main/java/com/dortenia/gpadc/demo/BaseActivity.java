/*
 * Base of the app's screens: an AppCompatActivity that applies the stored language to every
 * screen it creates.
 */
package com.dortenia.gpadc.demo;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }
}
