/*
 * Runs a web login inside a WebView opened at the URL from EXTRA_AUTH_URL and returns the
 * credentials it yields. When navigation reaches that URL plus "/callback", the page is not shown;
 * instead loadJson fetches the callback URL as JSON through AsyncHttpRequest and returns the
 * token, secret and screen name as extras with RESULT_OK. The flag mLoadingJson, shared by
 * shouldOverrideUrlLoading and onPageStarted, lets only the first callback start a fetch. Without
 * an auth URL the activity finishes immediately.
 */
package com.obvelin.facesin.social;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AsyncHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "SetJavaScriptEnabled", "ValidFragment" })
public class SocialLoginActivity extends ActionBarActivity {

	// Request codes for callers' startActivityForResult; this class does not read them.
	public static final int LOGIN_REQUEST_FB = 1;
	public static final int LOGIN_REQUEST_FS = 2;
	public static final int LOGIN_REQUEST_TW = 3;
	public static final int LOGIN_REQUEST_LI = 4;
	public static final int LOGIN_REQUEST_IG = 5;
	public static final int LOGIN_REQUEST_MU = 6;

	public static final String EXTRA_AUTH_URL = "EXTRA_AUTH_URL";

	// Read from App.CONTEXT when the class initializes, so that context must be set before the
	// class is first used.
	public static final String TWITTER_URL = App.CONTEXT.getResources()
			.getString(R.string.twitter_url);
	public static final String LINKEDIN_URL = App.CONTEXT.getResources()
			.getString(R.string.linkedin_url);
	public static final String FOURSQUARE_URL = App.CONTEXT.getResources()
			.getString(R.string.foursquare_url);
	public static final String MEETUP_URL = App.CONTEXT.getResources()
			.getString(R.string.meetup_url);
	public static final String INSTAGRAM_URL = App.CONTEXT.getResources()
			.getString(R.string.instagram_url);

	// Set once a callback URL is seen and never reset, so later callbacks start no second fetch.
	protected boolean mLoadingJson;

	private WebView webView;
	private Handler mHandler;
	private String mCallbackUrl;
	private String url;

	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		@Deprecated
		public void onTooManyRedirects(WebView view, Message cancelMsg,
				Message continueMsg) {
			super.onTooManyRedirects(view, cancelMsg, continueMsg);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			System.out.println("URL: " + url);
			// Callback URLs are never loaded in the WebView; the fetch is posted to the main
			// thread. Other URLs are loaded in the same view, and returning true stops the WebView
			// from loading them itself.
			if (url.startsWith(mCallbackUrl)) {

				if (!mLoadingJson) {
					mLoadingJson = true;
					mHandler.post(new Runnable() {
						public void run() {
							loadJson(url);
						}
					});
				}
			} else {
				view.loadUrl(url);
			}

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each page stays hidden until onPageFinished, so partly loaded pages are not shown.
			webView.setVisibility(View.INVISIBLE);

			// Catches callback navigations that shouldOverrideUrlLoading did not see, such as
			// loadUrl calls; stopLoading keeps the callback page from rendering.
			if (url.startsWith(mCallbackUrl) && !mLoadingJson) {
				mLoadingJson = true;
				view.stopLoading();
				mHandler.post(new Runnable() {
					public void run() {
						loadJson(url);
					}
				});
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			System.out.println("Finished: " + url);
			super.onPageFinished(view, url);
			if (webView != null) {
				webView.setVisibility(View.VISIBLE);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final View layout = LayoutInflater.from(this).inflate(
				R.layout.webview_layout, null);
		setContentView(layout);

		url = getIntent().getStringExtra(EXTRA_AUTH_URL);
		if (url == null) {
			finish();
			return;
		}
		// An auth URL X gives the callback prefix X/callback, matched with startsWith so query
		// parameters may follow.
		mCallbackUrl = url + "/callback";
		mHandler = new Handler();

		webView = (WebView) layout.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.setWebViewClient(webViewClient);

		webView.loadUrl(url);
		webView.setVisibility(View.INVISIBLE);

		// Stays canceled unless loadJson finds a token.
		setResult(RESULT_CANCELED);

		// Get toolbar from the layout
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public interface OnLoginFinishedListener {
		public void onLoginFinished(String token);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// Up finishes with whatever result is set, RESULT_CANCELED until a token arrives.
		if (item.getItemId() == android.R.id.home) {
			finish();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	};

	// The token is taken from oauth_token, else access_token; the secret and name may be null
	// extras. A failed request counts as an answer without a token, and every path finishes
	// through the finally block, including the missing-token toast.
	protected void loadJson(String url) {
		new AsyncHttpRequest(url)
				.addJsonCallback(new AsyncHttpRequest.JsonResultCallback() {
					@Override
					public void onResult(Exception e, JSONObject result) {
						// A failed or empty response becomes an empty object, which falls through
						// to the no-token path.
						if (result == null) {
							result = new JSONObject();
						}

						try {
							String token = null;
							String secret = null;
							String screen_name = null;
							if (result.has("oauth_token"))
								token = result.getString("oauth_token");
							else if (result.has("access_token"))
								token = result.getString("access_token");

							if (result.has("oauth_token_secret"))
								secret = result.getString("oauth_token_secret");

							if (result.has("screen_name"))
								screen_name = result.getString("screen_name");

							Intent data = new Intent();
							if (token != null) {
								data.putExtra("token", token);
								data.putExtra("secret", secret);
								data.putExtra("name", screen_name);

								System.out.println("Got token");
								setResult(RESULT_OK, data);
								finish();
							} else {
								Toast.makeText(SocialLoginActivity.this,
										"Something went wrong with the login.",
										Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e1) {
							e1.printStackTrace();
						} finally {
							finish();
						}
					}
				});
	}
}
