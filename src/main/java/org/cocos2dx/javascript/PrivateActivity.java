/*
 * Shows the page at Constants.privacyUrl in a WebView under a custom action-bar title, and closes
 * when the Up button is pressed.
 */
package org.cocos2dx.javascript;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;

import org.cocos2dx.javascript.common.Constants;

public class PrivateActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_item);

        WebView wb = findViewById(R.id.wb);
        WebSettings webSettings = wb.getSettings();
        webSettings.setJavaScriptEnabled(true);
        wb.setHorizontalScrollBarEnabled(false);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to another app.
        wb.setWebViewClient(new WebViewClient());
        wb.loadUrl(Constants.privacyUrl);
        ActionBar actionBar = getActionBar();
        // Null when the theme has no action bar; the page then shows untitled.
        if (actionBar != null) {
            // setDisplayOptions(int) replaces all display flags, so the calls below add the Up
            // arrow back.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.actionbar_common);
            TextView title = actionBar.getCustomView().findViewById(R.id.title);
            title.setText("隐私政策");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow arrives as android.R.id.home and just finishes this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
