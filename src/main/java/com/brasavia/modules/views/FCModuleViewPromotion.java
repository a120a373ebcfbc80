/*
 * Shows a promotion web page in the module area below the shared header. prepare binds the WebView
 * and enables zoom controls, wide viewport and overview mode. It keeps every link the user follows
 * inside the same WebView, then loads the URL found under "Promo" and "PromotionLink" in the
 * module data. If either key is missing, the JSONException is swallowed and nothing loads. Measure
 * and layout give the WebView the full width and the height below the header.
 */
package com.brasavia.modules.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;

import org.json.JSONException;

public class FCModuleViewPromotion extends FCModuleView
{
	private WebView		promoWebView = null;
	
	//
	//	Constructors
	//
	
	public FCModuleViewPromotion(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public FCModuleViewPromotion(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public FCModuleViewPromotion(Context context)
	{
		super(context);
	}
	
	public	void	prepare()
	{
		init();
		
		try
		{
			promoWebView.getSettings().setBuiltInZoomControls(true);
			promoWebView.getSettings().setUseWideViewPort(true);
			promoWebView.getSettings().setLoadWithOverviewMode(true);
			promoWebView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
			    {
					// Loading the link here and returning true keeps navigation inside this
					// WebView rather than handing it to another app.
					promoWebView.loadUrl(url);
	                return true;    
			    }
			});
			promoWebView.loadUrl(datalink.moduleData.datas().getJSONObject("Promo").getString("PromotionLink"));
		}
		catch (JSONException e)
		{}
	}
	
	public	void	unprepare()
	{}
	
	// init is called during first measure, not during construction time
	
	private void init()
	{
		// Measure or layout can run before prepare, so the lookup is done lazily and only once.
		if (promoWebView == null)
			promoWebView = (WebView)findViewById(R.id.promo_webview);
	}
	
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		init();
		
		int headerSize	= 0;
		
		if (isInEditMode() == true)
			headerSize = 44;
		else
			headerSize = FCFoloBoxController.instance.mainViewLayout.headerBackgroundView.getMeasuredHeight();

		int	w = r - l;
		int	h = b - t;
		
		// The bottom edge is the full view height, so the WebView fills everything under the
		// header.
		promoWebView.layout(0, headerSize, w, h);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int h = MeasureSpec.getSize(heightMeasureSpec);
		
		init();
		
		int headerSize	= 0;
		
		if (isInEditMode() == true)
			headerSize = 44;
		else
			headerSize = FCFoloBoxController.instance.mainViewLayout.headerBackgroundView.getMeasuredHeight();
		
		// Width is passed through unchanged; the height becomes exactly the space below the
		// header, e.g. 800 tall with an 80 header gives 720.
		promoWebView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h - headerSize, MeasureSpec.EXACTLY));
	}

	@Override
	public FCModuleDataLink getDataLink()
	{
		// This module provides no datalink.
		return null;
	}

	public void removeTutorialView() {	}
	public boolean onBackHandled() { return false; }
	public void 	toolboxClosing()		{}
}
