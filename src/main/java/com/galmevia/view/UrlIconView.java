/*
 * Turns one tagged rectangle on a book page into a clickable icon whose behaviour comes from an
 * attribute map (tagging_type, icon, targetRectId, images, url and others). The constructor caches
 * the type, target ids and image paths and sets the icon. updata() must then run once the view is
 * attached and its sibling views are registered in pluginView.mViewMap. It finds the enclosing
 * PDFZoomView and installs the click listener for the type. Those listeners toggle hint views,
 * drive UrlLayout panels, play audio or start activities. onTouchEvent swaps icon variants and
 * passes drags to the zoom view, and clickPN pairs showNext and showPrevious icons through one
 * shared position.
 */
package com.galmevia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorrarix.EphspAppHandler;
import com.lorrarix.QuickOfficeHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.lorrarix.VoiceManager;
import com.model.DataLoader;
import com.model.Defines;
import com.galmevia.MuteRole;
import com.galmevia.WebViewGoogleLoginActivity;
import com.util.AppUtil;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.PDFView;
import com.lorrazo.hkep.PanoramaActivity;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.WebViewActivity;
import com.lorrazo.hkep.xmpp.InteractionControler;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class UrlIconView extends View{
	/**
	 * Configuration read by every method; the constructor replaces this initial empty map with its
	 * argument, and values are cast to String or String[] where read.
	 */
	public HashMap<String,Object> mMsgMap = new HashMap<String, Object>();
	private Context mContext;
	/**
	 * Index into mImageUrls for showNext/showPrevious; a showPrevious view reads and writes this
	 * field on its paired showNext view.
	 */
	private int mPosition = 0;
	/**
	 * Touch coordinates from the previous event, compared on ACTION_MOVE to detect a drag.
	 */
	private int mX = 0,mY=0;
	private UrlIconView mUrlIconView = null;//保存上一个view
	/**
	 * Flipped by clicks, copied in from a showAllHints view, and cleared by the timeout in
	 * delayGoneHints.
	 */
	public boolean mIsShow = false;//hints提示是否显示
	private PluginView pluginView;
	PDFView mPDFView;

	/**
	 * Makes the "_click" icon swap happen once per press; reset on ACTION_UP and ACTION_CANCEL.
	 */
	public boolean mIsPressed = false;
	/**
	 * Ids of sibling views looked up in pluginView.mViewMap; for showHints they pair index by
	 * index with mImageUrls.
	 */
	private String[] mTargetRectIds;
	private String[] mImageUrls;
	public String mType;
	private String TAG = "UrlIconView";
	
	/**
	 * Set in updata by walking up the ancestors; ACTION_MOVE in onTouchEvent calls it, so updata
	 * must run before touches arrive.
	 */
	PDFZoomView mPDFZoomView;

	private boolean ISLOG = false;

	/**
	 * tagging_type must be present, because mType is dereferenced right away. The String[] casts
	 * mean targetRectId and images must be arrays or absent.
	 */
	public UrlIconView(PluginView pluginView,Context context,HashMap<String,Object> msgMap) {
		super(context);
		this.mContext = context;
		this.mMsgMap = msgMap;
		this.pluginView = pluginView;
		this.mPDFView = pluginView.mPDFView;
		
		mType = (String) mMsgMap.get("tagging_type");
		mTargetRectIds = (String[]) mMsgMap.get("targetRectId");
		mImageUrls = (String[]) mMsgMap.get("images");
		
		// playSpan and muteRole icons get no background here; for every other type the "icon" path
		// is loaded as the background.
		if(!mType.equals("playSpan") && !mType.equals("muteRole")) {
	    	setBackgroundDrawable(Drawable.createFromPath((String)mMsgMap.get("icon")));
		}
	}
	
	public HashMap<String,Object> getMap(){
		return mMsgMap;
	}
	
    public void setPosition(int position)
    {
    	mPosition = position;
    }
    
    public int getPosition()
    {
    	return mPosition;
    }
    
    public String getType(){
    	return mType;
    }
    
  //视图交换
    public void onSwitch(boolean b){

    	// Derives the "on" variant next to the base icon, e.g. "/p/star.png" becomes
    	// "/p/star_on.png". It is used only when that file exists, otherwise the current
    	// background stays. A path with no dot makes lastIndexOf return -1 and substring throw.
    	String item = (String) mMsgMap.get("icon");
    	if(item != null){
    		if(b){
    			String urlicon1 = item.substring(0,item.lastIndexOf(".")) + "_on" + item.substring(item.lastIndexOf("."));
    			if(new File(urlicon1).exists()){
    				setBackgroundDrawable(Drawable.createFromPath(urlicon1));
    			}
    		}else{
    			// false always restores the base icon, whether or not an "_on" file exists.
    			setBackgroundDrawable(Drawable.createFromPath(item));
    		}
    	}
    }

    public void showHint(boolean b){
    	// Each target is made VISIBLE or GONE; an id missing from the map is logged and skipped.
    	if(mTargetRectIds != null){
    		for(String targetRectId:mTargetRectIds){
	    		View view = pluginView.mViewMap.get(targetRectId);
	    		if(view != null){
            		view.setVisibility(b?View.VISIBLE:View.GONE);
	    		}else{
	    			Log.e(TAG, "showHint-----------"+targetRectId+" -- is null");
	    		}
    		}
    	}
    	// Runs on every call, so each show or hide restarts or cancels the auto-hide countdown.
    	delayGoneHints();
    }
    
    /**
     * The no-argument forms reapply the current mIsShow.
     */
    public void onSwitch(){
    	onSwitch(mIsShow);
    }

    public void showHint(){
    	showHint(mIsShow);
    }
    
    /**
     * Reuses the frame's first child as the image holder, or adds a full-size ImageView on first
     * use. FIT_XY stretches the hint image to fill the target rectangle exactly.
     */
    private ImageView getImageView(FrameLayout fl){
    	ImageView iv;
    	if(fl.getChildCount() == 0){
    		iv = new ImageView(mContext);
    		fl.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    	}else{
    		iv = (ImageView)fl.getChildAt(0);
    	}
    	iv.setScaleType(ImageView.ScaleType.FIT_XY);
    	return iv;
    }
    
    public void updata(){
		// Every branch below picks its type with equalsIgnoreCase, so "ShowHints" and "showhints"
		// act the same. The first matching branch wins.
		mPDFZoomView = (PDFZoomView) Utils.getParentView(PDFZoomView.class, UrlIconView.this);
    	if(mType.equalsIgnoreCase("showAllHints")){
    		setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					LogUtil.e(TAG, "showAllHints====",ISLOG);
					// "ids" lists other icon views. The master flips its own state and copies the
					// new value to each, so all of them end in the same state whatever they showed
					// before.
					String [] ids = (String[]) mMsgMap.get("ids");
					if(ids == null || ids.length == 0){
						return;
					}
					
					mIsShow = !mIsShow;
					onSwitch(mIsShow);
					for (String id : ids) {
						View view = pluginView.mViewMap.get(id);
						if(view != null && view instanceof UrlIconView){
							UrlIconView urlIconView = (UrlIconView)view;
							urlIconView.mIsShow = mIsShow;
							urlIconView.showHint(mIsShow);
							urlIconView.onSwitch(mIsShow);
						}
					}
				}
			});
    	}else if(mType.equalsIgnoreCase("showHints")){//显示hints
    		LogUtil.e(TAG, "showHints====",ISLOG);
    		// Index i is also used on mTargetRectIds, so there must be at least as many target ids
    		// as images. A FrameLayout target gets the image as a child, and any other view gets
    		// it as a background.
    		for (int i = 0; i < mImageUrls.length; i++) {
        		View view = pluginView.mViewMap.get(mTargetRectIds[i]);
        		try {
        			if(view instanceof FrameLayout){
        				getImageView((FrameLayout)view).setImageDrawable(Drawable.createFromPath(mImageUrls[i]));
        			}else{
        	    		view.setBackgroundDrawable(Drawable.createFromPath(mImageUrls[i]));
        			}
				} catch (Exception e) {
					
				} catch (OutOfMemoryError E) {
					
				}
        		
        		// pinyin and zh-hans hints take their starting state from the reader-wide setting
        		// on mPDFView; other hint types keep mIsShow, which starts false.
        		if("pinyin".equals(mMsgMap.get("type"))){
        			mIsShow = mPDFView.getHintIsPinyin();
        		}
        		if("zh-hans".equals(mMsgMap.get("type"))){
        			mIsShow = mPDFView.getHintIsHanzi();
        		}
        		// This call sits inside the loop, so it runs once per image, and each run applies
        		// to all targets.
        		showHint(mIsShow);
				onSwitch(mIsShow);
    		}
    		setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
            		// Each click inverts the state, then updates the targets and the icon variant.
            		mIsShow = !mIsShow;
            		showHint(mIsShow);
    				onSwitch(mIsShow);
				}
			});
    	}else if(mType.equalsIgnoreCase("showResource")){//显示相关素材文件
    		LogUtil.e(TAG, "showResource====",ISLOG);
    		String url;
    		// Chooses the url by member role. A teacher never sees an icon that has "surl" and
    		// uses "turl", else "url". Anyone else never sees one that has "turl" and uses "surl",
    		// else "url". For example, a map with turl and url is hidden for a student.
    		if(DataLoader.getInstance().isMemberTeacher()){
    			if(mMsgMap.containsKey("surl")){
    				setVisibility(View.GONE);
    				return ;
    			}
    			if(mMsgMap.containsKey("turl")){
    				url = (String)mMsgMap.get("turl");
    			}else{
    				url = (String)mMsgMap.get("url");
    			}
    		}else{
    			if(mMsgMap.containsKey("turl")){
    				setVisibility(View.GONE);
    				return;
    			}else if(mMsgMap.containsKey("surl")){
    				url = (String)mMsgMap.get("surl");
    			}else{
    				url = (String)mMsgMap.get("url");
    			}
    		}
    	
			// Popup mode builds its dialog on each click and returns, so none of the branches
			// below apply to it.
			if (mMsgMap.containsKey("showmode") && mMsgMap.get("showmode").equals("popup")) {
				final String finalUrl = url;
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						LogUtil.e(TAG, "showmode====",ISLOG);
						// Sizes are parsed as floats and truncated, e.g. "320.7" gives 320; a
						// missing key gives 0. The checks run in order: textId, latitude, an http
						// prefix, .html, .mp4, .jpg.
						int width = (int) ( mMsgMap.containsKey("WindowWidth")?Float.parseFloat((String)mMsgMap.get("WindowWidth")):0);
						int height = (int) ( mMsgMap.containsKey("WindowHeight")?Float.parseFloat((String)mMsgMap.get("WindowHeight")):0);
						if (mMsgMap.containsKey("textId")) {
							pluginView.showTextDialog((String) mMsgMap.get("textId"), width, height);
						} else if (mMsgMap.containsKey("latitude")) {
							double latitude = Double.parseDouble((String) mMsgMap.get("latitude"));
							double longitude = Double.parseDouble((String) mMsgMap.get("longitude"));
							pluginView.showMapDialog(width, height, latitude, longitude);
						} else if (finalUrl.toLowerCase().startsWith("http")) {
							pluginView.showWebDialog(finalUrl, width, height);
							// The web-dialog paths return before dialogBringToFront, which runs
							// only for the other dialog kinds and also when no check matched.
							return;
						} else if (finalUrl.toLowerCase().endsWith(".html")) {
							pluginView.showWebDialog("file://" + finalUrl, width, height);
							return;
						} else if (finalUrl.toLowerCase().endsWith(".mp4")) {
							pluginView.showUrlLayout(finalUrl, width, height);
						} else if (finalUrl.toLowerCase().endsWith(".jpg")) {
							pluginView.showZoomDialog(finalUrl, width, height);
						}

						pluginView.dialogBringToFront();
					}
				});
				return;
			} else if(mMsgMap.containsKey("latitude")){
    			LogUtil.e(TAG, "latitude====",ISLOG);
    			if(mTargetRectIds != null){
    				final UrlLayout urlLayout = (UrlLayout) pluginView.mViewMap.get(mTargetRectIds[0]);
    				urlLayout.setPDFZoomView(mPDFZoomView);
					setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (urlLayout.getVisibility() == View.VISIBLE) {
								urlLayout.setVisibility(View.GONE);
							} else {
								urlLayout.setVisibility(View.VISIBLE);
								double latitude = Double.parseDouble((String) mMsgMap.get("latitude"));
								double longitude = Double.parseDouble((String) mMsgMap.get("longitude"));
								urlLayout.setMapLL(latitude, longitude);
							}
						}
					});
				}
				return;
            }else if(url != null && mMsgMap.containsKey("resType")){//相关资源需要用超文本打开
				LogUtil.e(TAG, "resType====",ISLOG);
	    		String resType = (String) mMsgMap.get("resType");
	    		if(resType.equalsIgnoreCase("1")){//超文本
	    			url = url.substring(0,url.lastIndexOf(".")) + ".html";
	    		}
	    		if(resType.equalsIgnoreCase("2")){
	    			final String url2 =  url.substring(0,url.lastIndexOf(".")) + ".pdf";
	    			setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							QuickOfficeHandler.getInstnce().openQuickOffice(mContext, v, url2, "pdf", "pdf");
						}
					});
	    			return;
	    		}
	    	}
			LogUtil.e(TAG, "showResource===setOnClickListener=--url=="+url,ISLOG);
			// Matching uses contains, so an extension anywhere in the url counts, e.g.
			// "pic.jpg?v=2". The image opens in WebViewActivity with the file name as its title.
			if (url != null && (url.toLowerCase().contains(".gif")
					|| url.toLowerCase().contains(".jpg") || url.toLowerCase().contains(".jpeg")
					|| url.toLowerCase().contains(".png"))) {
				final String url2 = url;
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								WebViewActivity.class);
						String language = pluginView.mPDFView.getCurrentLanguage();
			            File file = new File(url2);
			            intent.putExtra("title", file.getName());
			            intent.putExtra("language", language);
			            intent.putExtra("url", "" + url2);
			            mContext.startActivity(intent);
					}
				});
			}else if(url != null && url.toLowerCase().contains(".mp3")){
				final String url2 = url;

				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogUtil.e(TAG, "showResource===setOnClickListener=--mp3",ISLOG);
						// The demo-account check runs first; when it returns true the click does
						// nothing.
						if(DataLoader.getInstance().checkDemoAccount(url2,mContext)){
							return;
						}

						String fileUrl = url2;
						// Uses the path for the current language only when config.json's
						// config.language string contains that language code. Any failure in the
						// lookup keeps the original path.
						Object jsonObject = Defines.getParserObject(mContext, DataLoader.getInstance().getEBookObj(), "config.json");
						if (jsonObject instanceof JSONObject) {
							try {
								JSONObject configJson = ((JSONObject) jsonObject).optJSONObject("config");
								if (configJson.optString("language").contains(mPDFView.getCurrentLanguage())) {
									fileUrl = Utils.getPlayPathLanguage(url2, mPDFView.getCurrentLanguage());
								}
							} catch (Exception e) {
							}
						}

						try {
							// Stops whatever is playing before starting this file, then stops
							// video in the enclosing PluginView; any exception is ignored.
							VoiceManager.getInstant().playStop();
                            VoiceManager.getInstant().playVoice(fileUrl, mPDFView.getCurrentEBookPath(), mContext,false);
                            PluginView pluginView = (PluginView) Utils.getParentView(PluginView.class, UrlIconView.this);
                            pluginView.stopVideo(pluginView);
						} catch (Exception e) {
						}
					}
				});

			} else if (url != null && url.contains("|isDictionary=1")) {
				final String url2 = url;
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogUtil.e(TAG, "showResource===setOnClickListener=--|isDictionary=1",ISLOG);
						if( DataLoader.getInstance().checkDemoAccount(url2,mContext) ) {
							return;
						}
						GlossaryPopupWindow window = new GlossaryPopupWindow(mContext, (PDFZoomView) Utils.getParentView(PDFZoomView.class, UrlIconView.this));
						// The word is the text before the marker, e.g. "apple|isDictionary=1"
						// gives "apple". glossaryHeight is 0 when absent.
						String word = url2.substring(0, url2.indexOf("|isDictionary=1"));
						window.showPopup(UrlIconView.this, word, mMsgMap.containsKey("glossaryHeight") ? Integer.parseInt((String) mMsgMap.get("glossaryHeight")) : 0);
					}
				});
			} else if(url!= null && !url.contains(".html") && !url.endsWith(".html")
					&& !url.startsWith("http") && !url.startsWith("https")){
				final String url2 = url;
				// 换成别的app打开
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogUtil.e(TAG, "showResource===setOnClickListener=--useOtherApp",ISLOG);
						if(DataLoader.getInstance().checkDemoAccount(url2,mContext)){
							return;
						}

						String fileUrl = url2;

								if(url2 != null && url2.toLowerCase().contains(".mp4")){
									// For .mp4 it tries the language-specific path and keeps the
									// original when that file does not exist.
									fileUrl = Utils.getPlayPathLanguage(url2,mPDFView.getCurrentLanguage());
									if(!new File(fileUrl).exists()){//防止找不到文件的时候
										fileUrl = url2;
									}
								}

								LogUtil.e(TAG, "ppt===fileUrl="+fileUrl,ISLOG);
								// Only the presence of the useOtherApp key matters, not its value.
								if(mMsgMap.containsKey("useOtherApp")){
									AppUtil.startResoursByType((Activity)mContext,fileUrl,true);
								}else{
									AppUtil.startResoursByType((Activity)mContext,fileUrl,false);
								}

					}
				});
			} else if(mTargetRectIds == null){
				final String url2 = url;
				setOnClickListener(new View.OnClickListener() {
					@SuppressLint("DefaultLocale")
					@Override
					public void onClick(View v) {
						LogUtil.e(TAG, "showResource===setOnClickListener=--mTargetRectIds == null",ISLOG);
						// The rights check and the repeat-login check run before both the zoom
						// path and the browser path.
						if(DataLoader.getInstance().checkDemoAccountOutRights(mContext,url2)){
							return;
						}
						if(DataLoader.getInstance().urlRestrictByRepeatLogin(mContext,url2,true)){
							return;
						}

						if(mMsgMap.containsKey("zoom")){
							int width = (int) (mMsgMap.containsKey("WindowWidth")?Float.parseFloat((String)mMsgMap.get("WindowWidth")):0);
							int height = (int) (mMsgMap.containsKey("WindowHeight")?Float.parseFloat((String)mMsgMap.get("WindowHeight")):0);
					        pluginView.showZoomDialog(url2,width,height);
						}else{
							if(Utils.isTextEmpty(url2)){
								return;
							}

							if(url2 != null && DataLoader.getInstance().checkDemoAccount(url2,mContext)){
								return;
							}

							// An http url while offline shows a message instead of opening a
							// browser.
							if(url2.toLowerCase().startsWith("http") && !Utils.isInternetAvaiable(mContext)){
								Defines.showMsgDialog(mContext,R.string.internet_avaiable_false);
								return;
							}

							Intent intent;
							Log.e(TAG, "mMsgMap--"+ AppUtil.encodeToJson(mMsgMap));
							// The presence of the webwindow key picks WebViewGoogleLoginActivity;
							// otherwise FullScreenBrowser opens.
							if (mMsgMap.containsKey("webwindow")) {
								Log.e(TAG, "WebViewGoogleLoginActivity  open");
								intent = new Intent(mContext,WebViewGoogleLoginActivity.class);
							} else {
								Log.e(TAG, "FullScreenBrowser  open");
								intent = new Intent(mContext,FullScreenBrowser.class);
							}
				            intent.putExtra("language", pluginView.mPDFView.getCurrentLanguage());
				            intent.putExtra("url", url2);
				            mContext.startActivity(intent);
						}
					}
				});
			}else{
				// The first target must be a UrlLayout. textId shows text, .mp4 plays, and an http
				// url toggles the panel; any other url does nothing on click.
				final UrlLayout urlLayout = (UrlLayout) pluginView.mViewMap.get(mTargetRectIds[0]);
				final String url2 = url;
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogUtil.e(TAG, "UrlLayout====",ISLOG);
						if(DataLoader.getInstance().checkDemoAccount(url2,mContext)){
							return;
						}

						if(mMsgMap.containsKey("textId")){
							urlLayout.setTextView((String)mMsgMap.get("textId"));
							urlLayout.setVisibility(View.VISIBLE);
						}else if(!Utils.isTextEmpty(url2) && url2.toLowerCase().endsWith(".mp4")){

							// The .mp4 url is loaded into every target panel. The icon is disabled
							// for 2000 ms so quick repeat taps do not restart playback.
							setEnabled(false);

							for (String tmp: mTargetRectIds) {
								UrlLayout ul = (UrlLayout) pluginView.mViewMap.get(tmp);
								ul.setUrl(url2);
								ul.setVisibility(View.VISIBLE);
							}

							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
                                    setEnabled(true);
								}
							}, 2000);

						}else if(!Utils.isTextEmpty(url2) && url2.toLowerCase().startsWith("http")){
							urlLayout.setUrl(url2);
							if(urlLayout.getVisibility() == View.VISIBLE ){
								urlLayout.setVisibility(View.GONE);
							}else{
								urlLayout.setVisibility(View.VISIBLE);
							}
						}
					}
				});
			}
    	}else if(mType.equalsIgnoreCase("showNext") || mType.equalsIgnoreCase("showPrevious")){
    		// clicks on these are handled through clickPN
    		if(mImageUrls != null){
    			String[] targetRectIds = mTargetRectIds;
    		}
    	}else if(mType.equalsIgnoreCase("openApp")){  //调用其它的app
	    	setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					LogUtil.e(TAG, "openApp====",ISLOG);
					String packageName = (String) mMsgMap.get("androidpackage");
					if(Utils.isTextEmpty(packageName)){
						return;
					}
					PackageInfo packageInfo = null;
					try {
						packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(packageInfo == null){
						Defines.showMsgDialogListener(mContext, R.string.not_support_app, true, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Defines.dissmissCustomAlertDialog(mContext);

								String url = (String) mMsgMap.get("androidappurl");
								if( TextUtils.isEmpty(url) ){
									return;
								}
									try {
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
										mContext.startActivity(intent);
									} catch(Exception E) {
									}

							}
						});
						return;
					}
					// 启动相应的App
					String urlnear = (String) mMsgMap.get("androidurl");
					LogUtil.e(TAG, "openUrl====" + urlnear,ISLOG);
					if (TextUtils.isEmpty(urlnear)) {
						return;
					}

					String strUrl = "";
					String expand = mMsgMap.get("expand") == null ? "" : (String) mMsgMap.get("expand");
					if (urlnear.contains("?")){
						strUrl = urlnear + "&" + expand+"access_token="+HKEPEbookApp.token;
					}else {
						strUrl = urlnear + "?" + expand+"access_token="+HKEPEbookApp.token;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl.trim()));
					mContext.startActivity(intent);
				}
			});
		}else if(mType.equalsIgnoreCase("showApp")){
			if (mMsgMap.containsKey("androidurl")) {
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						LogUtil.e(TAG, "showApp====",ISLOG);
						String urlnear = (String) mMsgMap.get("androidurl");
						if (urlnear != null) {
							String[] urls = urlnear.split(":", 2);// "package:store address"
							if (isInstalled(mContext, urls[0])) {
								openApp(mContext, urls[0]);
							} else {
								Intent intent = new Intent(mContext,
										FullScreenBrowser.class);
								intent.putExtra("language",	pluginView.mPDFView.getCurrentLanguage());
								intent.putExtra("url", "" + urls[1]);
								mContext.startActivity(intent);
							}
						}
					}
				});

		}else{
			// showApp without androidurl has nothing to open, so the icon is hidden.
			setVisibility(View.GONE);
		}
		}else if(mType.equalsIgnoreCase("addRecord")){
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { // 添加一个录音盘
					// The tape is placed at this icon's right and top edges in the page's append
					// view group.
					pluginView.mPageView.mAppendViewGoup.nv.addTape(getRight(), getTop());
				}
			});
		}else if(mType.equalsIgnoreCase("openExPanel")){
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						mPDFView.showExercise();
					}catch (Exception e){

					}

				}
			});
		}else if (mType.equalsIgnoreCase("playpagekaraoke")
				|| mType.equalsIgnoreCase("playmultipagekaraoke")
				|| mType.equalsIgnoreCase("playkaraoke")) {
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The enclosing PluginView and the page's karaoke icon map go to the
					// activity's handler, which requires mContext to be MainActivity.
					PluginView pluginView = (PluginView) Utils.getParentView(PluginView.class, UrlIconView.this);
					HashMap<String, UrlIconView> map = pluginView.getKaraokePageUrlIconViewMap();
					MainActivity activity = (MainActivity) mContext;
					activity.mKaraokePageWordHandler.initTask(pluginView, map, mMsgMap, mType);
				}
			});
		} else if (mType.equalsIgnoreCase("playBlock")
				|| mType.equalsIgnoreCase("playmultipageBlock")) {
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PluginView pluginView = (PluginView) Utils.getParentView(PluginView.class, UrlIconView.this);
					MainActivity activity = (MainActivity) mContext;
					activity.mKaraokePageWordHandler.initTask(pluginView, mMsgMap, mType);
				}
			});
		} else if (mType.equalsIgnoreCase("playSpan")) {
			// Icons that share an audio path share one PlaySpan. The first one creates and
			// registers it, and later ones add themselves as highlight views, so a click on any of
			// them drives the same span.
			String audio = (String) mMsgMap.get("audio");
			final PlaySpan playSpan;
			if (pluginView.playspans.containsKey(audio)) {
				playSpan = pluginView.playspans.get(audio);
				playSpan.addHightLightView(this);
			} else {
				playSpan = new PlaySpan(mMsgMap, this, pluginView);
				pluginView.playspans.put(audio, playSpan);
			}

			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playSpan.onClick();
				}
			});
		} else if (mType.equalsIgnoreCase("muteRole")) {
			String roleId = (String) mMsgMap.get("roleId");
			final MuteRole muteRole = new MuteRole(this, mMsgMap, mContext);
			// Registered by roleId, so a later icon with the same roleId replaces the earlier
			// entry. A click toggles the role, then tells the karaoke handler.
			pluginView.muteRoles.put(roleId, muteRole);

			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					muteRole.onClick();
					MainActivity activity = (MainActivity) mContext;
					activity.mKaraokePageWordHandler.changeMuteRole(muteRole);
				}
			});
		} else if (mType.equalsIgnoreCase("showSS")) {
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					EphspAppHandler.openEphspApp(mContext, EphspAppHandler.getEphspStrTag(mContext, (String)mMsgMap.get("activity_code")));
				}
			});
		} else if (mType.equalsIgnoreCase("gotoPage")) {
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PageView pageView = (PageView) Utils.getParentView(PageView.class, v);
					if (pageView != null) {
						pageView.getPage();
					} else {
						String ebookcode = DataLoader.getInstance().getCurrentEbookcode();
						SharedPreferencesHandler.getLastReadPage(mContext, ebookcode);
					}

					try {
						// Members who are not teachers are stopped while
						// InteractionControler.checkOrderStatus(2) returns true.
						if (!DataLoader.getInstance().isMemberTeacher() && InteractionControler.getInstance().checkOrderStatus(2)) {
							return ;
						}

						LogUtil.e(TAG, "gotoPage::" + mMsgMap.get("page") + "===========" + AppUtil.encodeToJson(mMsgMap),ISLOG);

						// With isPageMark "1", "page" is a label. It goes through pageView.setPage
						// when there is no page info or no resource name, and otherwise through
						// the label's book index. Without the flag, "page" is 1-based, e.g. "5"
						// shows index 4. Any exception is swallowed.
						if (mMsgMap.containsKey("isPageMark") && ((String) mMsgMap.get("isPageMark")).equalsIgnoreCase("1")) {
							String tpage = "" + mMsgMap.get("page");
							LogUtil.e(TAG, "gotoPage:: tpage---" + tpage,ISLOG);
							if (mPDFView.mMuPDFCore.getPageInfoHandler(tpage) == null ||
									TextUtils.isEmpty(mPDFView.mMuPDFCore.getPageInfoHandler(tpage).getReasoursName)) {
								LogUtil.e(TAG, "gotoPage:: setPage---" + tpage,ISLOG);
								pageView.setPage(tpage);
							} else {
								LogUtil.e(TAG, "gotoPage:: tpage---" + tpage,ISLOG);
								LogUtil.e(TAG, "gotoPage::  getPageInfoHandler---" + AppUtil.encodeToJson(mPDFView.mMuPDFCore.getPageInfoHandler(tpage)),ISLOG);
								LogUtil.e(TAG, "gotoPage:: mPDFView.mMuPDFCore.getBookIndex(tpage)::" + mPDFView.mMuPDFCore.getBookIndex(tpage),ISLOG);
								mPDFView.getMUPDFReaderView().setDisplayedViewIndex(mPDFView.mMuPDFCore.getBookIndex(tpage));
							}

						} else {
							LogUtil.e(TAG, "gotoPage:: 非isPageMark---" + (Integer.parseInt("" + mMsgMap.get("page")) - 1),ISLOG);
							mPDFView.getMUPDFReaderView().setDisplayedViewIndex(Integer.parseInt("" + mMsgMap.get("page")) - 1);
						}


					} catch (Exception e) {
					}
				}
			});
		} else if(mType.equalsIgnoreCase("showPanorama")){
                // With a target, the click toggles the first UrlLayout and loads the rotate image
                // from the parser path plus imagePath. Otherwise PanoramaActivity gets six face
                // images from that folder, e.g. "<parser>/pano/front.jpg".
                if(mTargetRectIds != null){
                    final UrlLayout urlLayout = (UrlLayout) pluginView.mViewMap.get(mTargetRectIds[0]);
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LogUtil.e(TAG, "showPanorama====",ISLOG);
                            if(urlLayout.getVisibility() == View.VISIBLE ){
                                urlLayout.setVisibility(View.GONE);
                            }else{
                                urlLayout.setVisibility(View.VISIBLE);
                            }
                            urlLayout.setRotateImageView( pluginView.getParserPath() + "/"+ mMsgMap.get("imagePath"));
                        }
                    });
                }else{
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String panaromaPath = pluginView.getParserPath() + "/"
                                    + (String) mMsgMap.get("imagePath");
                            Intent intent = new Intent(mContext,PanoramaActivity.class);
                            intent.putExtra("back", panaromaPath + "/back.jpg");
                            intent.putExtra("down", panaromaPath + "/down.jpg");
                            intent.putExtra("front", panaromaPath + "/front.jpg");
                            intent.putExtra("left", panaromaPath + "/left.jpg");
                            intent.putExtra("right", panaromaPath + "/right.jpg");
                            intent.putExtra("up", panaromaPath + "/up.jpg");
                            mContext.startActivity(intent);
                        }
                    });
                }
		} else if(mType.equalsIgnoreCase("openApp")){  //调用其它的app
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String packageName = (String) mMsgMap.get("androidpackage");
					LogUtil.e(TAG, "openApp====",ISLOG);
					if(Utils.isTextEmpty(packageName)){
						return;
					}
					PackageInfo packageInfo = null;
					try {
						packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(packageInfo == null){
						Defines.showMsgDialogListener(mContext, R.string.not_support_app, true, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Defines.dissmissCustomAlertDialog(mContext);

								String url = (String) mMsgMap.get("androidappurl");
								if( TextUtils.isEmpty(url) ){
									return;
								}
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								mContext.startActivity(intent);

							}
						});
						return;
					}
					// 启动相应的App
					String urlnear = (String) mMsgMap.get("androidurl");
					if (TextUtils.isEmpty(urlnear)) {
						return;
					}
					String strUrl = "";
					String expand = mMsgMap.get("expand") == null ? "" : (String) mMsgMap.get("expand");
					if (urlnear.contains("?")){
						strUrl = urlnear + "&" + expand+"access_token="+HKEPEbookApp.token;
					}else {
						strUrl = urlnear + "?" + expand+"access_token="+HKEPEbookApp.token;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
					mContext.startActivity(intent);
				}
			});
		}
    }
    
    /**
     * showNext wraps with a modulo and then steps forward. With 3 images, position 0 shows
     * images[1]. At the last index it hides itself if it holds a paired view, else it sets -1;
     * Java's -1 % 3 is -1, so the next click lands on images[0].
     */
    public int clickPN(View view){
    	if(mType.equalsIgnoreCase("showNext")){
    		mPosition = mPosition %  mImageUrls.length;
			mPosition++;
			view.setBackgroundDrawable(Drawable.createFromPath(mImageUrls[mPosition]));
			if(mPosition == mImageUrls.length - 1) {
				if(mUrlIconView != null){
					this.setVisibility(View.GONE);
				}else{
					mPosition = -1;
				}
			}else{
				this.setVisibility(View.VISIBLE);
			}
    	}else{
    		// showPrevious finds its partner under "showNext" plus its id in lower case, e.g. id
    		// "Gal1" gives "shownextgal1". It steps back from the partner's position and writes
    		// the new position back so the pair stays in step. The returned value is the position
    		// after the click.
    		mUrlIconView = (UrlIconView)pluginView.mViewMap.get(("showNext"+mMsgMap.get("id")).toLowerCase());
    		mPosition = mUrlIconView.getPosition();
    		if(mPosition > 0){
    			mUrlIconView.setVisibility(View.VISIBLE);
    			view.setBackgroundDrawable(Drawable.createFromPath(mImageUrls[--mPosition]));
        		saveCurrentPosition();
    		}
    		// At position 0 there is nothing earlier, so showPrevious hides itself.
    		if(mPosition == 0) {
    			this.setVisibility(View.GONE);
    		}else{
    			this.setVisibility(View.VISIBLE);
    		}
    	}
    	return mPosition;
    }
    
	/**
	 * NameNotFoundException leaves packageInfo null, which reads as not installed.
	 */
	public boolean isInstalled(Context context, String pakageName) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					pakageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Finds the launcher activity of the package. If none resolves, the class comes from
	 * getLaunchIntentForPackage, and then an explicit component intent is started.
	 */
	public void openApp(Context context, String appPackageName) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		intent.setPackage(appPackageName);

		PackageManager pm = context.getPackageManager();

		ComponentName info = intent.resolveActivity(pm);
		String className = "";
		if (info == null) {
			Intent iQuery = pm.getLaunchIntentForPackage(appPackageName);
			className = iQuery.getComponent().getClassName();
		} else {
			className = info.getClassName();
		}
		ComponentName componentName = new ComponentName(appPackageName,
				className);
		intent.setComponent(componentName);

		context.startActivity(intent);
	}
    
    /**
     * Writes this view's position into the paired view so both icons agree on the current image.
     */
    private void saveCurrentPosition(){
    	if(mUrlIconView != null){
    		mUrlIconView.setPosition(mPosition);
    	}
    }

    private int getCurrentPosition(){
    	if(mUrlIconView != null){
    		return mUrlIconView.getPosition();
    	}
    	return mPosition;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A fully transparent icon ignores touches, so it does not block the views beneath it.
		if(getAlpha() == 0.0f) return false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if(!mIsPressed)
			{
				// On the first DOWN of a press the icon switches to its "_click" variant when that
				// file exists. With no icon it only records the point and returns early.
				String item = (String) mMsgMap.get("icon");
				if (item == null) {
					mIsPressed = true;
					mX = (int) event.getX();
					mY = (int) event.getY();
					return super.onTouchEvent(event);
				}
				String urlicon1 = item.substring(0,item.lastIndexOf(".")) + "_click" + item.substring(item.lastIndexOf("."));
				if(new File(urlicon1).exists()){
					setBackgroundDrawable(Drawable.createFromPath(urlicon1));
				}
				mIsPressed = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A drift of more than 7 dp since the previous event makes the zoom view intercept, so
			// pans are not taken as clicks. mX and mY update on every event, so the threshold
			// applies to each step.
			if (Math.abs(mX - (int) event.getX()) > Utils.dipToPixels(mContext, 7) //dip是为了屏蔽抖动
					|| Math.abs(mY - (int) event.getY()) > Utils.dipToPixels(mContext, 7)) {
				mPDFZoomView.setIsInterceptChild(true);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mIsPressed = false;
			// Cancel restores the base icon; UP does not, so the click listener or onSwitch sets
			// the next background.
			setBackgroundDrawable(Drawable.createFromPath((String) mMsgMap.get("icon")));
			break;
		case MotionEvent.ACTION_UP:
			mIsPressed = false;
			// While karaoke plays, a pinyin or zh-hans hint icon consumes UP without calling
			// super. Its click then never fires, so the hint cannot be toggled mid-playback.
			if (mType.equalsIgnoreCase("showHints") && isPH() && ((MainActivity)mContext).mKaraokePageWordHandler.isPlaying) {
				return true;
			}
			break;
		default:
			break;
		}
		mX = (int) event.getX();
		mY = (int) event.getY();
		return super.onTouchEvent(event);
	}

	// hints增加自动消失功能
	private Handler mTimeHandler;
	/**
	 * The handler is created on first use with the current thread's looper, so this must first run
	 * on a looper thread. Later calls drop any pending message, so at most one countdown exists.
	 */
	private void delayGoneHints() {
		if (mTimeHandler  == null) {
			mTimeHandler  = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what  == 1000) {
						mIsShow = false;
						showHint(mIsShow);
					}
				}
			};
		} else {
			mTimeHandler.removeMessages(1000);
		}

		if (mMsgMap.containsKey("timeout")) {
			if (mIsShow) {	// 是显示状态才进行设置
				// "timeout" is in seconds, e.g. "5" posts after 5000 ms, and only while hints are
				// shown. When it fires, hints are hidden and, because mIsShow is then false,
				// nothing is rescheduled.
				mTimeHandler.sendMessageDelayed(mTimeHandler.obtainMessage(1000), 1000 * Integer.parseInt((String) mMsgMap.get("timeout")));
			}
		}
	}

	private boolean isPH() {
		// True only for the pinyin and zh-hans hint types, the ones that onTouchEvent blocks
		// during karaoke playback.
		if (mMsgMap.containsKey("type") && (mMsgMap.get("type").equals("pinyin") || mMsgMap.get("type").equals("zh-hans"))) {
			return true;
		}

		return false;
	}

}
