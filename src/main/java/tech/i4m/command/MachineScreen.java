/*
 * Shows the machine's web page in an in-app WebView; MainActivity opens it only when no external
 * app can view the address. The address comes from the "ecuAddress" entry in "prefs", with a fixed
 * default. Back destroys the view before closing the screen.
 */
package tech.i4m.command;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MachineScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_screen);
        
        WebView machineWebView = findViewById(R.id.machineWebView);
        machineWebView.setWebViewClient(new WebClient());
        WebSettings webSettings = machineWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true); 

        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBlockNetworkImage(false);
        // Every load goes to the network and skips the cache, so reopening the screen fetches the
        // page afresh.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Lets a secure page load plain-HTTP resources instead of blocking them.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        machineWebView.loadUrl(getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ecuAddress", "http://192.168.50.50")); //the bots ip
    }

    @Override
    public void onBackPressed(){
        WebView machineWebView = findViewById(R.id.machineWebView);
        machineWebView.destroy(); //closes the page to stop any ongoing connection
        finish();  //go to previous activity
    }

    /**
     * Always returns false, so the WebView loads every link itself instead of handing it to
     * another app.
     */
    private class WebClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            return false;
        }
  }
}
