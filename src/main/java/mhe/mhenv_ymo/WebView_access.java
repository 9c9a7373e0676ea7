/*
 * Puts a web view behind one interface: each method switches on select_webview and forwards to
 * awebview when it is 0 or to xwalk when it is 1. The constructor creates only awebview and
 * selects 0. For any other selector value, getters return a fixed default such as true, an empty
 * string, null or false, and actions do nothing. loadUrl passes each address through change_url
 * first, which moves the listed hosts from http to https.
 */
package mhe.mhenv_ymo;

import android.content.Context;
import android.view.View;

public class WebView_access {
	/**
	 * 0 selects awebview, 1 selects xwalk.
	 */
	int select_webview = 0;

	AndroidWebView_access xwalk = null;
	AndroidWebView_access awebview = null;

	WebView_access(Context context) {
			awebview = new AndroidWebView_access(context);
			select_webview = 0;
	}

	boolean canGoBack() {
		switch (select_webview) {
		case 0:
			return awebview.canGoBack();
		case 1:
			return xwalk.canGoBack();
		default:
			return true;
		}
	}

	boolean canGoForward() {
		switch (select_webview) {
		case 0:
			return awebview.canGoForward();
		case 1:
			return xwalk.canGoForward();
		default:
			return true;
		}
	}

	void goForward() {
		switch (select_webview) {
		case 0:
			awebview.goForward();
			break;
		case 1:
			xwalk.goForward();
			break;
		}
	}

	void goBack() {
		switch (select_webview) {
		case 0:
			awebview.goBack();
			break;
		case 1:
			xwalk.goBack();
			break;
		}
	}

	String getUrl() {
		switch (select_webview) {
		case 0:
			return awebview.getUrl();
		case 1:
			return xwalk.getUrl();
		}
		return "";
	}
	static String change_url(String url) {
		if (url.startsWith("http://ncode.syosetu.com/")
		 || url.startsWith("http://yomou.syosetu.com/")
		 || url.startsWith("http://mypage.syosetu.com/")
		 || url.startsWith("http://novel18.syosetu.com/")
		 || url.startsWith("http://noc.syosetu.com/")
		 || url.startsWith("http://novelcom18.syosetu.com/")
		 || url.startsWith("http://xmypage.syosetu.com/")
		 || url.startsWith("http://mnlt.syosetu.com/")
		 || url.startsWith("http://mid.syosetu.com/")) {
			return (url.replace("http://", "https://"));
		}
		return url;
	}

	void loadUrl(String url) {
		url = change_url(url);
		switch (select_webview) {
		case 0:
			awebview.loadUrl(url);
			break;
		case 1:
			xwalk.loadUrl(url);
			break;
		}
	}

	String get_user_ag() {
		switch (select_webview) {
		case 0:
			return awebview.get_user_ag();
		case 1:
			return xwalk.get_user_ag();
		}
		return "";

	}

	String getTitle() {
		switch (select_webview) {
		case 0:
			return awebview.getTitle();
		case 1:
			return xwalk.getTitle();
		}
		return "";

	}

	void set_user_ag(String str) {
		switch (select_webview) {
		case 0:
			awebview.set_user_ag(str);
			break;
		case 1:
			xwalk.set_user_ag(str);
			break;
		}
	}

	void reload() {
		switch (select_webview) {
		case 0:
			awebview.reload();
			break;
		case 1:
			xwalk.reload();
			break;
		}
	}

	View getview() {
		switch (select_webview) {
		case 0:
			return awebview.getview();
		case 1:
			return xwalk.getview();
		}
		return null;
	}

	boolean requestFocus(int num) {
		switch (select_webview) {
		case 0:
			return awebview.requestFocus(num);
		case 1:
			return xwalk.requestFocus(num);
		}
		return false;
	}

}
