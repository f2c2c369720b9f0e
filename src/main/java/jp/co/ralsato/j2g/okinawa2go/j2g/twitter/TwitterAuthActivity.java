/*
 * Shows the OAuth authorization page in a WebView and watches every navigation for the app's
 * callback address. The page to load comes from the starting intent's data URI. When the callback
 * is reached, the oauth_verifier query parameter is saved to default shared preferences. Result
 * code 401 is set if a verifier was present, and the activity finishes so the caller can exchange
 * the verifier for an access token. An overlay view is shown while a page loads and hidden when it
 * finishes or fails.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.twitter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;

import twitter4j.Twitter;

public class TwitterAuthActivity extends BaseActivity {
	WebView webViewContent;
	View viewOverlay;

	Twitter twitter;

	@Override
	protected void setupView() {
		super.setupView();
		setContentView(R.layout.activity_twitter_auth);

		webViewContent = (WebView)findViewById(R.id.webViewContent);
		viewOverlay = findViewById(R.id.viewOverlay);

		((Button)findViewById(R.id.twitterAuthTitleBarButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webViewContent.getSettings().setJavaScriptEnabled(true);
		webViewContent.getSettings().setSavePassword(false);
		webViewContent.setWebViewClient(getWebViewClient());

		// With no data URI nothing is loaded, and the title bar button is the only way out.
		Intent intent = getIntent();
		if(intent.getData() != null) {
			webViewContent.loadUrl(intent.getDataString());
		}
	}

	protected WebViewClient getWebViewClient() {
		return new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				viewOverlay.setVisibility(View.VISIBLE);
				// The prefix is checked when navigation starts, so the redirect to the callback is
				// caught as soon as it begins, before that page is shown.
				if(url.startsWith("http://twitter-client.local")) {
					// Resets the logger's previous-screen info to -1 ids and a null map before
					// returning.
					AppLogger.getInstance(TwitterAuthActivity.this).setPrevInfo(-1, -1, -1, null);
					// oauth_verifier を取り出して保存
					String oauthVerifier = Uri.parse(url).getQueryParameter("oauth_verifier");
					// If there is no verifier, nothing is saved and no result code is set, but the
					// activity still finishes below.
					if(oauthVerifier != null) {
						SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
						edit.putString("oauth_verifier", oauthVerifier);
						// commit() writes synchronously, so the verifier is stored before finish()
						// hands control back.
						edit.commit();
						
						setResult(401);
					}
					// 前の画面に戻る
					finish();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				viewOverlay.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				viewOverlay.setVisibility(View.INVISIBLE);
			}
		};
	}
	
}
