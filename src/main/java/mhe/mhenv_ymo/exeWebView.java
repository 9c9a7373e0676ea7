/*
 * Subclasses WebView so that each loadUrl first runs a reflection pass over internal WebView video
 * objects, and only when the device release string is exactly "4.1.2". The pass goes from the
 * view's provider to its video manager and then through each proxy's player to its video view,
 * calling getSurfaceTexture on every non-null view. All classes, fields and methods are looked up
 * once, in a static holder created when that holder class is first used. If any lookup fails, the
 * holder is null and the pass does nothing. Errors are printed, and the URL still loads.
 */
package mhe.mhenv_ymo;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class exeWebView extends WebView{
	public exeWebView(Context c){
		super(c);
	}

	@Override
	public void loadUrl(String args) {
		// Any exception from the reflection pass is caught here, so super.loadUrl runs whether or
		// not the pass succeeds.
		try{
			fixHTML5VideoViewCrash();
		}catch(Exception e){
			System.out.println("WebView Exception:" + e);
		}
		super.loadUrl(args);
	};

	/**
	 * Android 4.1.2のWebViewでHTML5動画に起因するクラッシュを回避するための対策
	 */
	private void fixHTML5VideoViewCrash() throws Exception {
		// The comparison is exact, so releases such as "4.1.1" or "4.1" return at once.
		if(!Build.VERSION.RELEASE.equals("4.1.2")) {
			return;
		}
		System.out.println("fix for Android4.1.2");

		HTML5VideoViewReflectionObjects objects = HTML5VideoViewReflectionObjects.INSTANCE;
		// Null means create() caught an exception while resolving one of the classes or members,
		// so the pass is skipped for the life of the process.
		if (objects == null) {
			return;
		}

		final Object provider = objects.getWebViewProviderMethod.invoke(this);
		// The provider is read through a field declared on WebViewClassic; if the provider is not
		// of that class, Field.get throws and the exception reaches the catch in loadUrl.
		final Object videoViewManager = objects.mHTML5VideoViewManagerField.get(provider);

		// No manager object means there are no proxies to walk.
		if (videoViewManager == null) {
			return;
		}

		List<?> mProxyList = (List<?>) objects.mProxyListField.get(videoViewManager);

		// 各動画ビューのgetSurfaceTextureを事前に呼び出しておく
		for (Object proxy : mProxyList) {
			Object videoPlayer = objects.mVideoPlayerField.get(proxy);
			Object videoView = objects.mHTML5VideoViewField.get(videoPlayer);
			if (videoView != null) {
				objects.getSurfaceTextureMethod.invoke(videoView);
			}
		}
	}
	
	/**
	 * Caches the reflection handles so the lookups run once per process rather than on every
	 * loadUrl.
	 */
	private static class HTML5VideoViewReflectionObjects {

		/**
		 * Built during static initialization of the holder; it stays null if any lookup failed.
		 */
		public static final HTML5VideoViewReflectionObjects INSTANCE = create();

		public final Class<?> WebViewClassicClass;
		public final Class<?> HTML5VideoViewManagerClass;
		public final Class<?> HTML5VideoViewProxyClass;
		public final Class<?> HTML5VideoViewProxy$VideoPlayerClass;
		public final Class<?> HTML5VideoViewClass;
		public final Method getWebViewProviderMethod;
		public final Field mHTML5VideoViewManagerField;
		public final Field mProxyListField;
		public final Field mVideoPlayerField;
		public final Field mHTML5VideoViewField;
		public final Method getSurfaceTextureMethod;

		public HTML5VideoViewReflectionObjects() throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException {
			WebViewClassicClass = Class.forName("android.webkit.WebViewClassic");
			HTML5VideoViewManagerClass = Class.forName("android.webkit.HTML5VideoViewManager");
			HTML5VideoViewProxyClass = Class.forName("android.webkit.HTML5VideoViewProxy");
			HTML5VideoViewProxy$VideoPlayerClass = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");
			HTML5VideoViewClass = Class.forName("android.webkit.HTML5VideoView");

			// This method is looked up on WebView itself, while each field is looked up on the
			// internal class that declares it.
			getWebViewProviderMethod = WebView.class.getDeclaredMethod("getWebViewProvider");
			mHTML5VideoViewManagerField = WebViewClassicClass.getDeclaredField("mHTML5VideoViewManager");
			mProxyListField = HTML5VideoViewManagerClass.getDeclaredField("mProxyList");
			mVideoPlayerField = HTML5VideoViewProxyClass.getDeclaredField("mVideoPlayer");
			mHTML5VideoViewField = HTML5VideoViewProxy$VideoPlayerClass.getDeclaredField("mHTML5VideoView");
			getSurfaceTextureMethod = HTML5VideoViewClass.getDeclaredMethod("getSurfaceTexture");

			// The four fields are made accessible in one call, so the later Field.get calls can
			// read them whatever their access modifiers.
			AccessibleObject.setAccessible(new AccessibleObject[] {
					mHTML5VideoViewManagerField,
					mProxyListField,
					mVideoPlayerField,
					mHTML5VideoViewField },
					true);
		}

		/**
		 * Every exception is swallowed and turned into null, so a missing class or member switches
		 * the pass off instead of failing class initialization.
		 */
		public static HTML5VideoViewReflectionObjects create() {
			try {
				return new HTML5VideoViewReflectionObjects();
			} catch(Exception e) {
			}
			return null;
		}

	}

}
