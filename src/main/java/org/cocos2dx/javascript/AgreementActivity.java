/*
 * Shows the user agreement web page with a custom action-bar title, and closes when the up arrow
 * is pressed.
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

public class AgreementActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_item);

        WebView wb = findViewById(R.id.wb);
        WebSettings webSettings = wb.getSettings();
        webSettings.setJavaScriptEnabled(true);
        wb.setHorizontalScrollBarEnabled(false);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        wb.setWebViewClient(new WebViewClient());
        wb.loadUrl("http://agreement.example/user_agreement.html");
        ActionBar actionBar = getActionBar();
        // Themes without an action bar return null here. The page then shows with no title or up
        // arrow.
        if (actionBar != null) {
            // This replaces every display flag with custom-view only. The calls below then turn on
            // the home button and up arrow.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.actionbar_common);
            TextView title = actionBar.getCustomView().findViewById(R.id.title);
            title.setText("用户协议");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow just finishes this activity and returns to whatever launched it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
