/*
 * Opens the payment page named by the "url" intent extra in a WebView that has JavaScript enabled.
 * After each page finishes loading, injected script passes the page's HTML to the "HtmlViewer"
 * bridge. The bridge waits for a page containing "endpayment". It then shows a success or failure
 * alert, depending on whether "success" appears, and closes the activity when that alert is
 * dismissed.
 */
package com.melrevio.Taxi1820Ferdous;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class PayActivity extends AppCompatActivity {

    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        this.webview = findViewById(R.id.webView1);
        this.webview.getSettings().setJavaScriptEnabled(true);
        // The name "HtmlViewer" must match the window object used by the script injected in
        // onPageFinished.
        this.webview.addJavascriptInterface(new MyJavaScriptInterface(
                this), "HtmlViewer");
        this.webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hand the loaded page's HTML to showHTML to detect the payment result
                webview.loadUrl("javascript:window.HtmlViewer.showHTML" +
                        "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        });

        // The starting intent must carry a "url" extra; there is no fallback page.
        Bundle b = getIntent().getExtras();
        this.webview.loadUrl(b.getString("url"));
    }

    class MyJavaScriptInterface {

        MyJavaScriptInterface(Context ctx) {
        }

        @JavascriptInterface
        public void showHTML(String html) {
            // Pages without "endpayment" are ignored, so intermediate bank pages do nothing.
            // Because the injected HTML begins with "<html>", any real occurrence is at an index
            // above 0.
            if (html.indexOf("endpayment") > 0) {
                // "success" is only checked on the end page; any other end page counts as a failed
                // transaction.
                if (html.indexOf("success") > 0) {
                    DataService.showAlert(PayActivity.this, "پرداخت", "پرداخت با موفقيت انجام و به حساب شما شارژ شد", "تاييد", "", new DataService.DialogInterface() {
                        @Override
                        public void onDialogFinished(int dlg) {
                            PayActivity.this.finish();
                        }
                    });
                } else {
                    DataService.showAlert(PayActivity.this, "پرداخت", "تراکنش بانکی ناموفق بود.", "تاييد", "", dlg -> PayActivity.this.finish());
                }
            }
        }
    }

}
