/*
 * Builds the browser WebView and feeds its page events into the shared mhenv_ymo.mhe_2 screen
 * state: progress bar, forward button, title, download check and favicon view. When a page starts,
 * its URL is first rewritten through WebView_access.change_url. When a page finishes, its URL is
 * stored as the "latest_url" setting. Favicons arrive two ways: the small icon from the chrome
 * client, and a touch icon downloaded on a background thread, then decoded and shown on
 * mhenv_ymo.mhandler. mhenv_ymo.mhe_2 must exist before construction, because the constructor
 * writes its org_user_ag.
 */
package mhe.mhenv_ymo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class AndroidWebView_access {
	WebView webview;
	/**
	 * File names already written by save_favicon in this process; it is static, so a repeat is
	 * skipped across all instances.
	 */
	static HashMap<String,String> faviconlist= new HashMap<String,String>();
	
	class MyWebViewClient extends WebViewClient {
		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String now_url) {
			super.onPageFinished(view, now_url);
			setting.save_setting_string(mhenv_ymo.context, "latest_url", now_url);
			mhenv_ymo.mhe_2.now_url = now_url;
			mhenv_ymo.mhe_2.url_pb.setVisibility(View.INVISIBLE);
			mhenv_ymo.mhe_2.settitle();
			mhenv_ymo.mhe_2.check_can_download(now_url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// If the rewrite changes the URL, the new URL is loaded instead and this start returns
			// early. So the favicon and progress reset below runs only for the URL that is kept.
			String url2=WebView_access.change_url(url);
			if(!url.equals(url2)){
				webview.loadUrl(url2);
				return;
			}
			// reset favicon
			if(mhenv_ymo.mhe_2.now_mode==2)
				mhenv_ymo.mhe_2.favicon_img.setVisibility(View.INVISIBLE);
			else
				mhenv_ymo.mhe_2.favicon_img.setVisibility(View.GONE);
			mhenv_ymo.mhe_2.favicon_img.setImageBitmap(null);
			mhenv_ymo.mhe_2.favicon_url="";
			mhenv_ymo.mhe_2.favicon_big_img=null;
			mhenv_ymo.mhe_2.favicon_small_img=null;
			mhenv_ymo.mhe_2.url_pb.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
			if (webview.canGoForward()) {
				mhenv_ymo.mhe_2.but_next.setEnabled(true);
			} else {
				mhenv_ymo.mhe_2.but_next.setEnabled(false);
			}
			mhenv_ymo.mhe_2.check_can_download(url);
		}
	}

	AndroidWebView_access(final Context con) {
		webview = new exeWebView(con);
		webview.setWebViewClient(new MyWebViewClient());
		// allow http images on https pages
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			webview.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		// Read before set_user_ag can change the agent, so it holds the WebView's default string.
		mhenv_ymo.mhe_2.org_user_ag = webview.getSettings().getUserAgentString();
		webview.getSettings().setJavaScriptEnabled(true);
		webview.requestFocus(View.FOCUS_DOWN);
		webview.setVerticalScrollbarOverlay(true);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
		webview.setLayoutParams(lp);
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
			}
			@Override
		    public void onReceivedIcon(WebView view, final Bitmap favicon_img) {
				System.out.println("get favicon");
				mhenv_ymo.mhe_2.favicon_small_img=favicon_img;
				// The small icon is shown and saved only while no touch icon has been decoded, so
				// it never replaces a larger icon already in place.
				if(mhenv_ymo.mhe_2.favicon_big_img==null){
					mhenv_ymo.mhe_2.favicon_img.setImageBitmap(favicon_img);
					try {
						save_favicon(favicon_img,view.getUrl(),"S");
					} catch (Exception e) {
					}
				}
				if(mhenv_ymo.mhe_2.now_mode==2)
				mhenv_ymo.mhe_2.favicon_img.setVisibility(View.VISIBLE);

		    }
			
			@Override
			public void onReceivedTouchIconUrl(WebView view, String url,
					boolean precomposed) {
				mhenv_ymo.mhe_2.favicon_url=url;

				// The download runs off the UI thread, and decoding plus every view update is
				// posted to mhenv_ymo.mhandler. If the download returns null, nothing is posted.
				new Thread(new Runnable(){public void run(){
					try{
					byte[] bt=http_access.get_url_page(url);
					if(bt!=null){
						mhenv_ymo.mhandler.post(new Runnable(){public void run(){
							try {
							mhenv_ymo.mhe_2.favicon_big_img = BitmapFactory.decodeByteArray(bt, 0, bt.length);
							if(mhenv_ymo.mhe_2.favicon_big_img!=null){
								mhenv_ymo.mhe_2.favicon_img.setImageBitmap(mhenv_ymo.mhe_2.favicon_big_img);
							    try {
									save_favicon(mhenv_ymo.mhe_2.favicon_big_img,url,"B");
								} catch (Exception e) {
								}
								if(mhenv_ymo.mhe_2.now_mode==2)
								mhenv_ymo.mhe_2.favicon_img.setVisibility(View.VISIBLE);
		
							}
							}catch(Exception e){
								System.out.println("favicon get error:"+e);
								e.printStackTrace();
							}
						}});
					}
					}catch(Exception e){
						System.out.println("favicon decode error:"+url);
					}
				}}).start();
			}
		});
	}

	boolean canGoBack() {
		return webview.canGoBack();
	}

	boolean canGoForward() {
		return webview.canGoForward();
	}

	String getUrl() {
		return webview.getUrl();
	}

	void loadUrl(String url) {
		 webview.loadUrl(url);
	}

	void goForward() {
		webview.goForward();
	}

	void goBack() {
		webview.goBack();
	}

	String get_user_ag() {
		return webview.getSettings().getUserAgentString();
	}

	void set_user_ag(String ag) {
		webview.getSettings().setUserAgentString(ag);
	}

	void reload() {
		webview.reload();
	}

	String getTitle() {
		return webview.getTitle();
	}

	View getview() {
		return webview;
	}

	boolean requestFocus(int a) {
		return webview.requestFocus(a);
	}

	
	/**
	 * Writes bmp as favicon<large><site_no>.png, where callers here pass large as "S" or "B", and
	 * caches bmp in book_adapter.favicon_bmp. A URL with a negative site number is ignored. A file
	 * name already in faviconlist is not written again, and a name is added only after a
	 * successful write, so a failed write can be tried again.
	 */
	static void save_favicon(Bitmap bmp,String url,String large) {
		System.out.println("＠＠＠＠＠＠＠＠＠＠＠＠＠＠＠save favicon url:"+url);
		String fname;
		final int site_no;
		site_no=novel_access.get_favicon_site_no(url);
		if(site_no<0){
			return;
		}
		// Example: site_no 3 with large "B" gives sd_path + "mhenv/.yomou/favicon/faviconB3.png".
		fname = mhenv_ymo.sd_path + "mhenv/.yomou/favicon/favicon"+large + site_no +".png";
		try{
			if(faviconlist.containsKey(fname)){
				return;
			}
			File f = new File(fname);
			File pf = f.getParentFile();
			if (pf != null) {
				if (!pf.exists())
					pf.mkdirs();
			}			
			book_adapter.favicon_bmp[site_no]=bmp;
			FileOutputStream fo = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
			fo.close();
			faviconlist.put(fname, "");
		}catch (Exception e2) {
			System.out.println("favicon save error");
		}
	}
	
}
