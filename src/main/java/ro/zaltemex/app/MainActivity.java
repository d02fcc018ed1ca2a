package ro.zaltemex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import ro.zaltemex.app.tastatura.PuntePlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, because that call builds the bridge and loads its
        // registered plugins.
        registerPlugin(PuntePlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent != null ? intent.getData() : null;
        if (uri != null
                && "smartbiz".equals(uri.getScheme())
                && "platit".equals(uri.getHost())
                && getBridge() != null) {
            if (uri.getQueryParameter("anulat") != null) return; // anulare — nu naviga
            final String js = "location.hash='#/mesaje/mesaje?platit=1';location.reload();";
            // Posting to the web view makes the script run on the web view's thread.
            getBridge().getWebView().post(() -> getBridge().getWebView().evaluateJavascript(js, null));
        }
    }
}
