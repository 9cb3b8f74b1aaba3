/*
 * Hosts an HTML page in a WebView and sets it up for JavaScript, DOM storage and local file
 * access. It turns nativeaccess links from the page into native actions: opening a full-screen
 * browser, sending messages through the interaction controller, or saving and reading an answer
 * string keyed by the page's folder. init sets the fixed settings and waits for the first global
 * layout to apply scale and zoom, because only then can the enclosing PluginView and PDFZoomView
 * be found. overrideUrlLoading routes navigations, and onTouchEvent passes multi-touch or zoomed
 * touches to the PDFZoomView after mapping them into its coordinates. A static Uri carries a sync
 * request from overrideUrlLoading to sendTmpMsg.
 */
package com.galmevia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.google.gson.Gson;
import com.model.DataLoader;
import com.model.Defines;
import com.galmevia.view.HtmlDataHandler.SaveItem;
import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.xmpp.InteractionControler;

import java.net.URLDecoder;
import java.util.HashMap;

@SuppressLint("NewApi") 
public class CustomPluginWebView extends WebView 
{
	String TAG = "CustomPluginWebView";
	/**
	 * Ancestors one and three levels up, found on the first forwarded touch; their left and top
	 * offsets shift touch points into PDFZoomView coordinates.
	 */
	private View mV, mV2;
	private Context mContext;
	private WebLoadListener mWebLoadListener;
	/**
	 * Nearest PDFZoomView ancestor, found on first layout; when it is null, touch forwarding is
	 * skipped and answers use mMuPDFCore instead.
	 */
	private PDFZoomView mPDFZoomView;
	/**
	 * URL the view was created with; reload() loads it again, its directory resolves relative web
	 * app links, and one of its last two path segments keys saved answers.
	 */
	private String mAbsUrl;
	/**
	 * Lowercased host and scheme of the last URL passed to overrideUrlLoading.
	 */
	private String mHost;
	private String mScheme;
	/**
	 * Starts at 1.0 and on first layout becomes twice the PluginView scale, e.g. 0.75 becomes 1.5,
	 * an initial scale of 150 percent.
	 */
	private float mSourceScale = 1.0f;
	/**
	 * Lets the first non-file navigation load normally; after that, other non-file URLs that
	 * differ from mAbsUrl are handled natively.
	 */
	private boolean mIsFirstLoad = true;
	/**
	 * Last decoded link from a syncwebapp request, shared by all instances.
	 */
	public static String webAppLink;
	/**
	 * Document core used for answers when no PDFZoomView ancestor was found.
	 */
	private MuPDFCore mMuPDFCore;
	
    public void setMuPDFCore(MuPDFCore core) 
    {
		this.mMuPDFCore = core;
	}

	/**
	 * isScaleWebView picks a fixed scale with zoom off, or a wide-viewport layout; the choice
	 * takes effect on first layout.
	 */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public CustomPluginWebView(Context context, String absUrl, final boolean isScaleWebView) 
    {
        super(context);
        init(context, absUrl, isScaleWebView);
    }
	
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void init(Context context, String absUrl, final boolean isScaleWebView) 
    {
    	mContext = context;
    	mAbsUrl = absUrl;
    	// Kept so the anonymous listeners below can refer to this WebView.
    	final View thisView = CustomPluginWebView.this;
        WebSettings webSetting = this.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setDomStorageEnabled(true);  
        this.setVerticalScrollBarEnabled(false);  
        this.setHorizontalScrollBarEnabled(false);  
    	webSetting.setAllowFileAccess(true);
    	webSetting.setDatabaseEnabled(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setAllowFileAccessFromFileURLs(true);
    	webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setPluginState(WebSettings.PluginState.ON);
        webSetting.setMediaPlaybackRequiresUserGesture(false);
        webSetting.setSupportMultipleWindows(false);
        if (Utils.getAndroidSDKVersion() >= 16) 
        {
        	// File URLs may read other file URLs, but universal access from file URLs is turned
        	// off on API 16 and up, where that setter exists.
        	webSetting.setAllowUniversalAccessFromFileURLs(false);
		}
        
        // Ancestors are not attached yet during construction, so scale setup waits for the first
        // layout; the listener removes itself at the end so it runs once.
        thisView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        {
			@Override
			public void onGlobalLayout() 
			{
				// Either ancestor may be absent, leaving the field null or the scale at its
				// default.
				mPDFZoomView = (PDFZoomView) Utils.getParentView(PDFZoomView.class, CustomPluginWebView.this);

				PluginView pluginView = (PluginView) Utils.getParentView(PluginView.class, CustomPluginWebView.this);
				if (pluginView != null) 
				{
					mSourceScale = pluginView.mSourceScale * 2;
				}
				
				if (isScaleWebView) 
				{
					// setInitialScale takes a percentage, so a scale of 1.5 is passed as 150.
					setInitialScale((int)(mSourceScale * 100));
					// Exceptions from the zoom setters are swallowed so the focus listener is
					// still installed.
					try {
						webSetting.setDisplayZoomControls(false);
						webSetting.setSupportZoom(false);
						webSetting.setBuiltInZoomControls(false);
					} catch (Exception e) {}
					// restore the default scale through reflection when the view gains focus
					thisView.setOnFocusChangeListener(new View.OnFocusChangeListener() 
					{
						
						@Override
						public void onFocusChange(View v, boolean hasFocus) 
						{
							if (hasFocus) 
							{
								// Three field layouts are tried in turn: mDefaultScale on WebView,
								// then on its mZoomManager, then on the zoom manager held by
								// mProvider; each is tried only when the one before was not found.
								try {
				                    java.lang.reflect.Field defaultScale = WebView.class.getDeclaredField("mDefaultScale");
				                    defaultScale.setAccessible(true);
				                    defaultScale.setFloat(thisView, mSourceScale);
				                } catch (SecurityException e1) {
				                    e1.printStackTrace();
				                } catch (IllegalArgumentException e1) {
				                    e1.printStackTrace();
				                } catch (IllegalAccessException e1) {
				                    e1.printStackTrace();
				                } catch (NoSuchFieldException e) {
				                    e.printStackTrace();
				                    try {
				                        java.lang.reflect.Field defaultScale = WebView.class.getDeclaredField("mZoomManager");
				                        defaultScale.setAccessible(true);
				                        
				                        Object zoomManager = defaultScale.get(thisView);
				                        defaultScale = defaultScale.getType().getDeclaredField("mDefaultScale");
				                        defaultScale.setAccessible(true);
				                        defaultScale.setFloat(zoomManager, mSourceScale);
				                    } catch (SecurityException e1) {
				                        e1.printStackTrace();
				                        
				                    } catch (IllegalArgumentException e1) {
				                        e.printStackTrace();
				                        
				                    } catch (IllegalAccessException e1) {
				                        e.printStackTrace();
				                        
				                    } catch (NoSuchFieldException e1) {
				                        e1.printStackTrace();
				                        try {
				                            java.lang.reflect.Field defaultScale = WebView.class.getDeclaredField("mProvider");
				                            defaultScale.setAccessible(true);
				                            
				                            Object contentViewCore = defaultScale.get(thisView);
				                            defaultScale = contentViewCore.getClass().getDeclaredField("mZoomManager");
				                            defaultScale.setAccessible(true);
				                            
				                            Object zoomManager = defaultScale.get(contentViewCore);
				                            defaultScale = defaultScale.getType().getDeclaredField("mDefaultScale");
				                            defaultScale.setAccessible(true);
				                            defaultScale.setFloat(zoomManager, mSourceScale);
				                            
				                        } catch (Exception e2) {
				                            e2.printStackTrace();
				                        }
				                    }
				                }
							}							
						}
					});
				}else {
					// Without fixed scaling the page lays out against a wide viewport, in a single
					// column below API 20.
					webSetting.setUseWideViewPort(true);
					if (Utils.getAndroidSDKVersion() < 20) {
						webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
					}
				}
				thisView.getViewTreeObserver().removeGlobalOnLayoutListener(this);				
			}
		});

        // Also applied during construction on older API levels, so it holds before the first
        // layout.
        if (Utils.getAndroidSDKVersion() < 20) 
        {
        	webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		}
        
        webSetting.setJavaScriptEnabled(true);
    }
    
    /**
     * Clears zoom support and both zoom control settings; setZoomable(true) turns support and
     * built-in controls back on but not the on-screen display controls.
     */
    public void closeZoom()
    {
    	WebSettings webSetting = this.getSettings();
        webSetting.setDisplayZoomControls(false);
        webSetting.setSupportZoom(false);
        webSetting.setBuiltInZoomControls(false);
    }
    
    public void setZoomable(boolean isZoom)
    {
    	WebSettings webSetting = this.getSettings();
    	webSetting.setSupportZoom(isZoom);
    	webSetting.setBuiltInZoomControls(isZoom);
    }
    
    /**
     * Last syncwebapp request URI, shared across instances; sendTmpMsg reads it and then clears
     * it.
     */
    private static Uri uri;
    /**
     * Returns true when the URL was handled natively or redirected, false to let the WebView load
     * it. nativeaccess URLs are routed by host, with the target in a url query parameter. Other
     * non-file URLs are intercepted after the first load, and office documents open in an external
     * viewer.
     */
    public boolean overrideUrlLoading(WebView view, String url) 
    {
    	Log.e(TAG, "url---" + url);
    	if (Utils.isTextEmpty(url)) 
    	{
			return false;
		}
    	
    	// This local uri hides the static field; only the syncwebapp branch copies it there.
    	Uri uri = Uri.parse(url);
    	mScheme = uri.getScheme().toLowerCase();
    	mHost = uri.getHost().toLowerCase();
    	String paramUrl = uri.getQueryParameter("url");
    	if (mScheme.equalsIgnoreCase("nativeaccess"))
    	{
    		// With a load listener set, every nativeaccess URL counts as a load-finished signal
    		// whatever its host: the height is reported and the page then navigates to the url
    		// parameter.
    		if (mWebLoadListener != null) 
    		{
				HashMap<String, Object> paramsMap = new HashMap<String, Object>();
				try {
					// A missing or non-numeric height leaves the map empty and the callback still
					// runs.
					paramsMap.put("height", Integer.parseInt(uri.getQueryParameter("height")));
				} catch (Exception e) {
					e.printStackTrace();
				}
				mWebLoadListener.finishLoad(paramsMap);
    			view.loadUrl(paramUrl);
    			return true;
			}else if (mHost.equalsIgnoreCase("syncwebapp") && uri.getQueryParameterNames() != null)
    		{
    			if (!Utils.isInternetAvaiable(mContext)) 
    			{
					Defines.showMsgDialog(mContext, R.string.internet_avaiable_false);
					return true;
				}
				
    			// Stored so sendTmpMsg can resend the same link later.
    			CustomPluginWebView.uri  = uri;
    			if (DataLoader.getInstance().isMemberTeacher()) {
    				InteractionControler.getInstance().sendMessage(20, url);
				}
				if (paramUrl != null) 
				{
					// The url parameter holds a URL-encoded link and text separated by '|', e.g.
					// a%2Fb|Hi gives webAppLink a/b and text Hi.
					String[] arr = paramUrl.split("\\|");
					webAppLink = URLDecoder.decode(arr[0]);
					String text = URLDecoder.decode(arr[1]);
					if (DataLoader.getInstance().isMemberTeacher()) {
						InteractionControler.getInstance().sendMessage(9, webAppLink, text);
					}					
				}
    			return true;
    		}
    		else if (mHost.equalsIgnoreCase("openreport") && uri.getQueryParameterNames() != null) 
    		{
    			if (!Utils.isInternetAvaiable(mContext)) 
    			{
					Defines.showMsgDialog(mContext, R.string.internet_avaiable_false);
					return true;
				}
				HashMap<String, Object> paramsMap = new HashMap<String, Object>();
				// The access token is added to the report URL before it opens in
				// FullScreenBrowser.
				paramsMap.put("access_token", HKEPEbookApp.token);

				String finalUrl = DataLoader.getInstance().addParamsToURL(paramUrl,
						paramsMap);

				Intent intent = new Intent(mContext, FullScreenBrowser.class);
				intent.putExtra("url", finalUrl);
				((Activity) mContext).startActivity(intent);			
	    		return true;
			}
    		else if (mHost.equalsIgnoreCase("openwebapp") && uri.getQueryParameterNames() != null)
    		{
    			HashMap<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("access_token", HKEPEbookApp.token);

				String finalUrl = paramUrl;
				
				if (finalUrl != null && finalUrl.length() > 0) 
				{
					// relative links are resolved against the current page's directory
					if (!finalUrl.toLowerCase().contains("http")) 
					{
						int index = mAbsUrl.lastIndexOf("/");
						String currentPath = mAbsUrl.substring(0, index + 1);
						
						finalUrl = currentPath + DataLoader.getInstance().addParamsToURL(finalUrl, paramsMap);
					}else {
						if (!Utils.isInternetAvaiable(mContext)) 
		    			{
							Defines.showMsgDialog(mContext, R.string.internet_avaiable_false);
							return true;
						}
					}
					
					Intent intent = new Intent(mContext, FullScreenBrowser.class);
					intent.putExtra("url", finalUrl);
					intent.putExtra("isWeb", true);
					((Activity) mContext).startActivity(intent);
				}

	    		return true;
    		}
    		else if (mHost.equalsIgnoreCase("savetextbookex") && uri.getQueryParameterNames() != null)
    		{
    			//get answer param
    			String answer = uri.toString();
    			// The answer is the raw text after the last answer= in the full URI string, not
    			// URL-decoded.
    			answer = answer.substring(answer.lastIndexOf("answer=") + 7);
    			Log.e(TAG, "savetextbookex--answer----" + answer);
    			
    			if (answer == null) 
    			{
					answer = "";
				}

    			HashMap<String, SaveItem> dataMap = null;
    			
    			// All pages of one document share a single answer map. Its core comes from
    			// mMuPDFCore only when no PDFZoomView ancestor exists; any load error is logged
    			// and the map starts empty.
    			try {
    				if (mPDFZoomView == null && mMuPDFCore != null) 
    				{
						dataMap = HtmlDataHandler.getInstance().getData(mContext, mMuPDFCore);
					}
    				else {
						dataMap = HtmlDataHandler.getInstance().getData(mContext, mPDFZoomView.getMuPDFCore());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
    			
    			if (dataMap == null) 
    			{
    				dataMap = new HashMap<String, HtmlDataHandler.SaveItem>();
				}
    			
    			SaveItem item = new SaveItem();
				item.data = answer;
				// e.g. .../unit1/index.html and .../unit1 both give the key unit1.
				String[] urlStrings = mAbsUrl.split("/");
				new Gson().toJson(dataMap);
				item.type = 0;
				// key is the page's directory name when the url ends with a file name
				if (urlStrings[urlStrings.length - 1].contains(".")) {
					dataMap.put(urlStrings[urlStrings.length - 2], item);
				} else {
					dataMap.put(urlStrings[urlStrings.length - 1], item);
				}
				
				// The whole map is serialized and saved again, so an earlier answer under the same
				// key is overwritten.
				String finalData = new Gson().toJson(dataMap);
				
    			try {
    				if (mPDFZoomView == null && mMuPDFCore != null) 
    				{
    					HtmlDataHandler.getInstance().saveData(mContext, mMuPDFCore, finalData, true);
					}
    				else {    					
    					HtmlDataHandler.getInstance().saveData(mContext, mPDFZoomView.getMuPDFCore(), finalData, true);
					}
    				
    				// The page's saveTextbookEx gets '1' after a save and '0' if saving threw.
    				view.loadUrl(String.format("javascript:saveTextbookEx('%s')", 1));
				} catch (Exception e) {
					e.printStackTrace();
					view.loadUrl(String.format("javascript:saveTextbookEx('%s')", 0));
				}

    			return true;
    		}
    		else if (mHost.equalsIgnoreCase("getMemberInfoAndEbookCode"))
    		{
    			try {
					// Both values are inserted into the script without escaping; errors are
					// ignored and the URL still counts as handled.
					view.loadUrl(String.format("javascript:getMemberInfoAndEbookCodeCallBack('%s', '%s')", DataLoader.getInstance().getMemberInfoEncode(mContext), DataLoader.getInstance().getCurrentEbookcode()));
				} catch (Exception e) {}
    			return true;			
    		}
    		else if (mHost.equalsIgnoreCase("readtextbookex"))
    		{
    			// Uses the same core choice and key rule as the save branch, so a page reads back
    			// what it saved; a missing map or entry yields an empty string.
    			HashMap<String, SaveItem> dataMap = null;
    			
    			try {
    				if (mPDFZoomView == null && mMuPDFCore != null) 
    				{
						dataMap = HtmlDataHandler.getInstance().getData(mContext, mMuPDFCore);
					}
    				else {
						dataMap = HtmlDataHandler.getInstance().getData(mContext, mPDFZoomView.getMuPDFCore());
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} 
    			String data = "";
    			if (dataMap != null) 
    			{
					String[] urlStrings = mAbsUrl.split("/");

					SaveItem item = null;
					if (urlStrings[urlStrings.length - 1].contains(".")) {
						item = dataMap.get(urlStrings[urlStrings.length - 2]);
					} else {
						item = dataMap.get(urlStrings[urlStrings.length - 1]);
					}
					
					if (item != null) {
						data = item.data;
					}					
				}
    			Log.e(TAG, "answer  --" + data);
    			Log.e(TAG, "DataLoader.getInstance().getMemberTypeName()  --" + DataLoader.getInstance().getMemberTypeName());
    			// The answer is escaped to fit inside single quotes; the member type name is
    			// inserted as it is.
    			view.loadUrl(String.format("javascript:getTextbookExCallback('%s', '%s')", escapeJs(data), DataLoader.getInstance().getMemberTypeName()));
    			
    			return true;
    		}
		}     	
    	else if (!mScheme.equalsIgnoreCase("file"))
		{
			// A different non-file URL after the first load never takes the default path. Links
			// asking for user info open in FullScreenBrowser with the token, PDFs go to an
			// external viewer, and the rest load in this view.
			if (!mIsFirstLoad && mAbsUrl != null && (!mAbsUrl.equalsIgnoreCase(url) )) 
			{
				if(url.contains("request_userinfo=1")){
					HashMap<String, Object> paramsMap = new HashMap<String, Object>();
					paramsMap.put("access_token", HKEPEbookApp.token);

					String finalUrl = DataLoader.getInstance().addParamsToURL(url,
							paramsMap);

					Intent intent = new Intent(mContext, FullScreenBrowser.class);
					intent.putExtra("url", finalUrl);
					intent.putExtra("isWeb", true);
					mContext.startActivity(intent);
				}else if(url.contains("cps") && url.contains("user_info")){
					view.loadUrl(url);
				} else if (url.endsWith(".pdf")) {
					Intent intent = new Intent("android.intent.action.VIEW",
							Uri.parse(url));
					mContext.startActivity(intent);
				} else {
					view.loadUrl(url);
				}
				return true;
			}
			// Reached on the first non-file navigation, when the URL equals mAbsUrl, or when
			// mAbsUrl is null.
			mIsFirstLoad = false;
		}
		
		// Checked for every URL not handled above, including file URLs and nativeaccess hosts that
		// matched no branch.
		if (Defines.isOffice(url)) {
			Intent viewIntent = new Intent("android.intent.action.VIEW",
					Uri.parse(url));
			mContext.startActivity(viewIntent);
			return true;
		}

        return false;
    }
    
    /**
     * Backslashes are doubled first so the ones added later are not doubled again; quotes and line
     * breaks are then escaped, e.g. it's becomes it\'s. null returns null.
     */
    private static String escapeJs(String s)
    {
    	if (s == null) 
    	{
			return null;
		}
    	return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
    
    /**
     * Resends the link and text of the last stored syncwebapp request with the same parsing, then
     * clears the stored URI; a request must have been stored first.
     */
    public static void sendTmpMsg()
    {
    	String paramUrl = uri.getQueryParameter("url");
    	
    	if (paramUrl != null) 
		{
			String[] arr = paramUrl.split("\\|");
			webAppLink = URLDecoder.decode(arr[0]);
			String text = URLDecoder.decode(arr[1]);
			if (DataLoader.getInstance().isMemberTeacher()) {
				InteractionControler.getInstance().sendMessage(9, webAppLink, text);
			}					
		}
    	
    	uri = null;    	
    }

	public void setWebLoadListener(WebLoadListener webLoadListener) 
    {
		this.mWebLoadListener = webLoadListener;
		
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) 
	{
	 	return super.onInterceptTouchEvent(ev);
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		// Without a PDFZoomView ancestor, touches go straight to the WebView.
		if (mPDFZoomView == null)
		{
			return super.onTouchEvent(ev);
		}
		
		if (mV == null) 
		{				
			// Looked up on the first forwarded touch, when the hierarchy is attached.
			mV = getParentView(1);
			mV2 = getParentView(3);
		}
		
		int pointerCount = ev.getPointerCount();
		// forward multi-touch or zoomed events to the PDF zoom view in its coordinates
		if (pointerCount > 1 || mPDFZoomView.getScale() != 1.0f) 
		{
			// Cancel events are not forwarded.
			if (ev.getAction() != MotionEvent.ACTION_CANCEL) 
			{
				MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[pointerCount];
				MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[pointerCount];

				for (int i = 0; i < pointerCount; i++) {
					MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
					ev.getPointerProperties(i, pp);
					pointerProperties[i] = pp;

					MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
					ev.getPointerCoords(i, pc);
					// e.g. x 10, mV left 20, scale 2 and mV2 left 5 give (10+20)*2+5 = 65.
					float x = (ev.getX(i) + mV.getLeft()) * mPDFZoomView.getScale()
							+ mV2.getLeft();
					float y = (ev.getY(i) + mV.getTop()) * mPDFZoomView.getScale()
							+ mV2.getTop();
					pc.x = x;
					pc.y = y;
					pointerCoords[i] = pc;
				}
				
				// long downTime, long eventTime, int action,
				// int pointerCount, MotionEvent.PointerProperties[] pointerProperties,
				// MotionEvent.PointerCoords[] pointerCoords, int metaState,
				// int buttonState, float xPrecision, float yPrecision, int deviceId,
				// int edgeFlags, int source, int flags
				MotionEvent me = MotionEvent.obtain(ev.getDownTime(),
						ev.getEventTime(), ev.getAction(), ev.getPointerCount(),
						pointerProperties, pointerCoords, ev.getMetaState(),
						ev.getButtonState(), ev.getXPrecision(), ev.getYPrecision(),
						ev.getDeviceId(), ev.getEdgeFlags(), ev.getSource(),
						ev.getFlags());

				// The mapped copy goes to the zoom view, and the original event is still handled
				// by the WebView below.
				mPDFZoomView.onTouchEvent(me);
			}			
		}
	 	return super.onTouchEvent(ev);
	}
	
	@Override
	public void reload() 
	{
		// Loads the creation URL, not the current page, so in-page navigation is lost.
		this.loadUrl(mAbsUrl);		
	}
	
    /**
     * Level 1 is the direct parent and each further level climbs one ancestor; the view needs at
     * least that many View ancestors.
     */
    public View getParentView(int level)
    {
    	View v = (View)getParent();
    	for (int i = 0; i < level - 1; i++) 
    	{
    		v = (View)v.getParent();
		}
    	return v;
    }
    	    	
	@Override
	public void destroy() 
	{		
		super.destroy();
	}
	
	/**
	 * Gets the parameters of a nativeaccess URL, currently only an optional height, when a
	 * listener is set.
	 */
	interface WebLoadListener
	{
		void finishLoad(HashMap<String, Object> paramsMap);
	}
}
