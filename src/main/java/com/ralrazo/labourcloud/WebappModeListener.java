/*
 * Hosts an embedded web app inside a caller-supplied ViewGroup by answering the SDK core's
 * lifecycle callbacks. onCoreReady initialises the SDK, requests its features and sets up image
 * loading. onCoreInitEnd then starts the web app and reacts to its load events. The splash layout
 * is added to rootView by onCreateSplash and removed by onCloseSplash. The app's main view is
 * inserted hidden and made visible once loading completes.
 */
package com.ralrazo.labourcloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.dcloud.RInformation;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.feature.internal.sdk.SDK;

/**
 * 加载 web app模块。
 */
class WebappModeListener implements ICore.ICoreStatusListener, IOnCreateSplashView {
	/**
	 * Progress dialog that lives between the load-start and load-finished events; it is null when
	 * none is showing, which is what the progress and finish cases check.
	 */
	ProgressDialog pd = null;
	Activity activity;
	IApp app = null;
	View splashView = null;
	ViewGroup rootView;
	public WebappModeListener(Activity act,ViewGroup rootView) {
		activity = act;
		this.rootView = rootView;
	}

	@Override
	public void onCoreInitEnd(ICore coreHandler) {
		// 启动WebApp
		app = SDK.startWebApp(activity, "/apps/YOUR_APP_ID", "{url:'http://www.baidu.com'}", new IWebviewStateListener() {

			@Override
			public Object onCallBack(int pType, Object pArgs) {
				switch (pType) {
					case -1: {
						// 通过webview得到webApp的根节点View，先隐藏并加入rootView
						IWebview webView = (IWebview) pArgs;
						View webAppRootView = webView.obtainApp().obtainWebAppRootView().obtainMainView();
						webAppRootView.setVisibility(View.INVISIBLE);
						// A view can have only one parent, so it is detached from any current one
						// first; otherwise addView throws IllegalStateException.
						if (webAppRootView.getParent()!=null) {
							((ViewGroup)webAppRootView.getParent()).removeView(webAppRootView);
						}
						// Index 0 draws it beneath existing children such as the splash layout, so
						// the splash stays on top until it is removed.
						rootView.addView(webAppRootView,0);
					}

					break;
					case 0:
						pd = ProgressDialog.show(activity, "加载中", "0/100");
						break;
					case 3:
						if (pd != null) {
							// pArgs is the progress value, so 42 shows as "42/100".
							pd.setMessage(pArgs + "/100");
						}
						break;
					case 1:
						// 页面加载完成，关闭进度框并显示webApp的根节点View
						if (pd != null) {
							pd.dismiss();
							pd = null;
						}
						View webAppRootView =  app.obtainWebAppRootView().obtainMainView();
						webAppRootView.setVisibility(View.VISIBLE);
						break;
					default:
						break;
				}
				return null;
			}
		}, WebappModeListener.this);
		app.setIAppStatusListener(new IApp.IAppStatusListener() {

			@Override
			public boolean onStop() {
				// 应用停止时移除webApp的根节点View
				rootView.removeView(app.obtainWebAppRootView().obtainMainView());
				return false;
			}

			@Override
			public void onStart() {

			}

			@Override
			public String onStoped(boolean isStop, String msg) {
				return null;
			}

			@Override
			public void onPause(IApp pre,IApp cur) {

			}
		});
	}

	public void initHKSDK(){

	}

	@Override
	public void onCoreReady(ICore coreHandler) {
     	SDK.initSDK(coreHandler);	//初始化sdk
	    SDK.requestAllFeature();
		ImageLoaderUtil.initImageLoaderL(activity); //初始化图片加载
	}

	@Override
	public boolean onCoreStop() {
		return false;
	}

	@Override
	public Object onCreateSplash(Context context) {
		//创建一个layout作为闪屏，放置一个背景图片
		splashView = new FrameLayout(activity);
		  splashView.setBackgroundResource(RInformation.DRAWABLE_SPLASH);
		rootView.addView(splashView);
		return null; 
	}

	@Override
	public void onCloseSplash() {
		rootView.removeView(splashView);
	}
}
