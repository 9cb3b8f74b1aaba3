/*
 * Steps through a numbered run of audio files named with a _N suffix before the extension, giving
 * one path per play() call until the range runs out. It maps each path to its role id and to the
 * PlaySpan kept in the PluginView's shared playspans map. This lets a caller highlight or start
 * karaoke for the span now playing.
 */
package com.galmevia;

import android.util.Log;

import com.galmevia.view.PlaySpan;
import com.galmevia.view.PluginView;

import java.util.HashMap;
import java.util.Set;

public class PlayBlock   {
	public String currPath;
	public String currRoleId = "";
	public int progress = 1;
	public HashMap<String,PlaySpan> playspans = new HashMap<String,PlaySpan>();
	public HashMap<String,String> mplayspans = new HashMap<String,String>();
	private String playPaths;
	public boolean isFinish = false;
	/**
	 * A single span plays only its own file. Example: "a/b_3.mp3" gives progress and playCount 3
	 * and playPaths "a/b_%s.mp3".
	 */
	public PlayBlock(PlaySpan playSpan) {
		pluginView = playSpan.pluginView;
		playspans = playSpan.pluginView.playspans; 
		saveSpan(playSpan);
		String src = playSpan.playPath;
		String post = src.substring(src.indexOf("."), src.length());
		progress = Integer.parseInt(src.substring(src.lastIndexOf("_")+1,src.lastIndexOf(".")));
		playCount = progress;
		playPaths = src.substring(0, src.lastIndexOf("_")+1)+"%s"+post;
	}
	int playCount;
	private static final String TAG = "PlayBlock";
	/**
	 * "x_2-5.mp3" gives progress 2, playCount 5 and playPaths "x_%s.mp3". "x_4.mp3" gives a
	 * one-file range from 4 to 4.
	 */
	public PlayBlock(PluginView view,HashMap<String,Object> parin) {
		pluginView = view;
		playspans = view.playspans; 
		saveSpan(view.playspans);
		String src = (String) parin.get("audioFileRange");
		if(src.contains("-")){
			String end = src.substring(src.lastIndexOf("-") + 1, src.indexOf("."));
			progress  = Integer.parseInt(src.substring(src.lastIndexOf("_") + 1, src.lastIndexOf("-")));
			playCount = Integer.parseInt(end);
		}else{
			String end = src.substring(src.lastIndexOf("_") + 1, src.indexOf("."));
			progress  =  Integer.parseInt(end);
			playCount =  Integer.parseInt(end);
		}
		Log.e(TAG,"audioFileRange::"+src+"--"+playCount);
		String post = src.substring(src.indexOf("."), src.length());
		playPaths = src.substring(0, src.lastIndexOf("_") + 1) + "%s" + post;
	}
	private PluginView pluginView;
	public void setPluginView(PluginView view){
		Log.e(TAG,"setPluginView::"+view.playspans.size());
		pluginView = view;
		playspans = view.playspans; 
	}
	/**
	 * Records each span's path and role id so play() can look up the role for a generated path.
	 */
	public void saveSpan(HashMap<String,PlaySpan> spans){
		Set<String> keys = spans.keySet();
		
		for(String key:keys){
			mplayspans.put(key, spans.get(key).roleId );
		}
	}
	public void saveSpan(PlaySpan play){
		mplayspans.put(play.playPath, play.roleId);
	}
	/**
	 * For a 2–5 range, calls return the paths for files 2, 3, 4 and 5. The next call sets isFinish
	 * and returns null.
	 */
	public String play() {
		if(progress > playCount) {
			Log.e(TAG,"Finish::"+playPaths+"::"+playCount+"::"+progress);
			isFinish = true;
			return null;
		}
		String curr = String.format(playPaths, progress+"");
		currRoleId = mplayspans.get(curr);
		currPath = curr;
		progress++;
		//支持双语
		return createPlayPath(curr,pluginView);
		
	}
	/**
	 * Looks up currPath, the path before any language suffix, so it matches the keys in playspans.
	 */
	public PlaySpan getCurrPlaySpan(){
		
		PlaySpan playSpan = playspans.get(currPath);
		if(playSpan==null){
			Log.e(TAG,"currPath::"+currPath);
		}
		return playSpan;
	}
	/**
	 * In two-language mode a language code L goes before the extension, so "x_2.mp3" becomes
	 * "x_2_L.mp3".
	 */
	private String createPlayPath(String curr, PluginView view) {
		if(view.mPDFView.isDoubleLanguge()){
			String language = view.mPDFView.getCurrentLanguage();
			int lastIndexOf = curr.lastIndexOf(".");
			curr = curr.substring(0,lastIndexOf)+"_"+language+curr.substring(curr.lastIndexOf("."),curr.length());
		} 
		return curr; 
	}
	public void playFinish() {
		if(getCurrPlaySpan()!=null)
		getCurrPlaySpan().hightLight(false);
	}
	public boolean isFinish() {
		return isFinish;
	}
	/**
	 * Starts karaoke for the current span's group tag; does nothing if no span matches.
	 */
	public void showHP() {
		if(getCurrPlaySpan()==null)
			return;
		Log.e(TAG,"showHP::"+getCurrPlaySpan().grouptag);
		pluginView.startPlayKaraoke(getCurrPlaySpan().grouptag);
	}

}
