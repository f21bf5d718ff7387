/*
 * Shows the service's web pages in a WebView signed in with the stored session cookie. The
 * activity closes at once if the session is missing or malformed. Navigation stays on the service
 * host, user-tapped t.me links open outside the app, and every other request gets an empty
 * response. The "page" extra chooses which path to load.
 */
package app.fenvalio.vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;

public final class Console
	extends Activity {
	WebView web;
	String home =
		Account.SITE;
	boolean closed;

	// True for https URLs on the service host only.
	boolean ours(Uri uri) {
		return "https".equals(
			uri.getScheme()
		) && Account.SITE.substring(
			8
		).equals(
			uri.getEncodedAuthority()
		);
	}

	@Override
	protected void onCreate(
		Bundle state
	) {
		super.onCreate(state);
		// FLAG_SECURE keeps the account pages out of screenshots and the recent-apps preview.
		getWindow().addFlags(
			WindowManager.LayoutParams
				.FLAG_SECURE
		);
		String session =
			new Account(this)
				.prefs.getString(
					"session",
					""
				);
		// The session must have this form, which also means no ';' can add extra attributes when
		// it is joined into the cookie string below.
		if (
			!session.matches(
				"kosa_s=[A-Za-z0-9._-]+"
			)
		) {
			finish();
			return;
		}
		LinearLayout root =
			new LinearLayout(this);
		root.setOrientation(
			LinearLayout.VERTICAL
		);
		root.setFitsSystemWindows(true);
		setContentView(root);
		Button back =
			new Button(this);
		back.setAllCaps(false);
		back.setText(
			"‹  В KOSA VPN"
		);
		back.setOnClickListener(
			view -> finish()
		);
		root.addView(
			back,
			ViewGroup.LayoutParams
				.MATCH_PARENT,
			ViewGroup.LayoutParams
				.WRAP_CONTENT
		);
		web = new WebView(this);
		root.addView(
			web,
			ViewGroup.LayoutParams
				.MATCH_PARENT,
			ViewGroup.LayoutParams
				.MATCH_PARENT
		);
		WebSettings settings =
			web.getSettings();
		settings.setAllowFileAccess(false);
		settings
			.setAllowContentAccess(false);
		settings.setMixedContentMode(
			WebSettings.MIXED_CONTENT_NEVER_ALLOW
		);
		settings.setJavaScriptEnabled(
			true
		);
		settings.setDomStorageEnabled(
			true
		);
		settings.setCacheMode(
			WebSettings.LOAD_NO_CACHE
		);
		web.setWebChromeClient(
			new WebChromeClient()
		);
		CookieManager cookies =
			CookieManager.getInstance();
		cookies
			.setAcceptThirdPartyCookies(
				web,
				false
			);
		web.setWebViewClient(
			new WebViewClient() {
				@Override
				public boolean
				shouldOverrideUrlLoading(
					WebView view,
					WebResourceRequest request
				) {
					// Returning false lets the WebView load the page, and returning true blocks
					// it.
					Uri uri =
						request
							.getUrl();
					if (
						ours(uri)
					)
						return false;
					// Only user-initiated Telegram links leave the app.
					if (
						request
							.isForMainFrame()
						&& request
							.hasGesture()
						&& "https".equals(
							uri
								.getScheme()
						)
						&& "t.me".equals(
							uri
								.getEncodedAuthority()
						)
					)
						try {
							// If no app can handle the link, the exception is swallowed and the
							// link is still blocked.
							startActivity(
								new Intent(
									Intent.ACTION_VIEW,
									uri
								)
							);
						} catch (
							Exception ignored
						) {
						}
					return true;
				}

				@Override
				public WebResourceResponse
				shouldInterceptRequest(
					WebView view,
					WebResourceRequest
						request
				) {
					// Foreign requests get an empty response.
					return ours(
						request
							.getUrl()
					)
						? null
						: new WebResourceResponse(
							"text/plain",
							"UTF-8",
							new ByteArrayInputStream(
								new byte[0]
							)
						);
				}
			}
		);
		int page =
			getIntent()
				.getIntExtra(
					"page",
					0
				);
		String[] paths = {
			"/manage.html",
			"/manage.html#users",
			"/manage.html#bills",
			"/manage.html",
			"/admin.html",
			"/telegram.html"
		};
		// An index outside 0 to 5 falls back to 0. For example, page 9 loads /manage.html, and
		// indexes 0 and 3 load the same page.
		String url =
			home + paths[
				page >= 0
					&& page < paths.length
				? page
				: 0
			];
		// The cookie is set asynchronously. The page loads only after the cookie is stored and
		// only while the activity is alive.
		cookies.setCookie(
			home,
			session +
				"; Path=/; Secure; "
				+ "HttpOnly; SameSite=Strict",
			ok -> {
				if (
					!closed
					&& ok
				)
					web.loadUrl(
						url
					);
			}
		);
	}

	@Override
	public void onBackPressed() {
		// Steps back through the page history before leaving the activity.
		if (
			web != null
			&& web.canGoBack()
		)
			web.goBack();
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Set before destroy so a cookie callback that is still pending skips loadUrl. web stays
		// null when onCreate finished early.
		closed = true;
		if (web != null) {
			web.stopLoading();
			web.destroy();
		}
		super.onDestroy();
	}
}
