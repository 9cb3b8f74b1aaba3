/*
 * Shows the shared-video list as a grid inside the header of a pull-to-refresh list, lets the user
 * select videos by long click or in select mode, and then deletes their downloaded folders or
 * copies them as local drafts. Refreshing sends a share_list request whose JSON result arrives in
 * taskFinished and replaces mDataList, which the grid adapter and the count bar display.
 * mSelectMap is the shared selection: the grid listeners fill it, isCanDelete and isCanCopy filter
 * it into mDeleteMap and mCopyMap, and the top-bar actions consume and clear it. Draft copies go
 * into the current user's entry of the draft map loaded in onResume, and that map is saved after
 * each copy.
 */
package com.lorrazo.hkep.filpclassroom;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lorrarix.CacheHandler;
import com.model.DataLoader;
import com.model.Defines;
import com.model.MessageManager;
import com.model.TaskType;
import com.util.ContentAdapter;
import com.util.MD5;
import com.util.StaticGridView;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.data.DataDraftMsg;
import com.lorrazo.hkep.filpclassroom.data.VideoDraftMsgHandler;
import com.lorrazo.hkep.filpclassroom.data.VideoRecordManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentHomeShare extends ListViewPullFragment {
	
	FragmentTopbarView mFragmentTopbarView;
	View mHeaderView;
	ViewNumbar mViewNumbar;
	StaticGridView mGridView;
	
	VideoListAdapter mGridViewAdapter;
	
	JSONArray mDataList;
	
	Handler mHandler;
	
	Handler mMsgMHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		initTopBarView();
		
		// A refresh is started at creation, before any pull gesture.
		mListView.startRefresh();
		
		// Both handlers are registered with shared singletons, and onDestroy uses the references
		// kept in mMsgMHandler and mHandler to remove them again.
		MessageManager.getInstance().setHandlerListenner(mMsgMHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 53: push message asking for a refresh of the list
				if (msg.what == 53 && mListView != null) {
					mListView.startRefresh();
				}
			}
		});
		VideoRecordManager.getInstance()
		.setHandlerListenner(mHandler= new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Object[] results = (Object[]) msg.obj;
				// Messages without a non-empty Object[] payload are ignored, whatever their code.
				if (results == null || results.length == 0) {
					return;
				}
				
				// 100002: video processing finished
				if (msg.what == 100002) {
					// Before the first list load there is nothing on screen to redraw.
					if (mDataList == null || mDataList.length() == 0) {
						return;
					}
					if (mGridViewAdapter != null) {
						mGridViewAdapter.notifyDataSetChanged();				
					}
				}
			}
		});
	}
	
	/**
	 * Does nothing when called before getHeaderView has created the adapter.
	 */
	public void notifyChange() {
		if (mGridViewAdapter != null) {
			mGridViewAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Selected videos keyed by videoid; the same map is handed to the grid adapter, and isCanCopy
	 * and isCanDelete rebuild mCopyMap and mDeleteMap from it.
	 */
	HashMap<String, JSONObject> mSelectMap = new HashMap<String, JSONObject>();
	HashMap<String, JSONObject> mCopyMap = new HashMap<String, JSONObject>();
	HashMap<String, String> mDeleteMap = new HashMap<String, String>();
	/**
	 * Comma-joined titles shown in the copy and delete confirmation dialogs.
	 */
	String mCopyNames;
	String mDeleteNames;
	/**
	 * Succeeds only if every selected video has a downloaded folder and none has type 2; along the
	 * way it fills mDeleteMap with videoid to title, which the delete action reads only after a
	 * true result. An empty selection returns false.
	 */
	public boolean isCanDelete() {
		if (mSelectMap == null || mSelectMap.size() == 0) {
			return false;
		}
		mDeleteMap.clear();
		for (String key : mSelectMap.keySet()) {
			if (!CacheHandler.getInstance().isVideoDirExist(mActivity, key)) {
				return false;
			}
			JSONObject objData = mSelectMap.get(key);
			if (objData.has("type") && objData.optInt("type", 1) == 2) {
				return false;
			}
			mDeleteMap.put(key, objData.optString("title"));
		}
		return true;
	}
	/**
	 * Rejects the selection only when a type 1 video has no downloaded folder; videos of other
	 * types go into mCopyMap without a folder check. An empty selection returns false.
	 */
	public boolean isCanCopy() {
		if (mSelectMap == null || mSelectMap.size() == 0) {
			return false;
		}
		mCopyMap.clear();
		JSONObject objData = null;
		for (String key : mSelectMap.keySet()) {
			objData = mSelectMap.get(key);
			if (objData !=null && objData.optInt("type", 0) == 1 && !CacheHandler
					.getInstance().isVideoDirExist(mActivity, key)) {
				return false;
			}
			mCopyMap.put(key, mSelectMap.get(key));
		}
		return true;
	}
	/**
	 * Picks the title and totals strings by whether the member is a teacher, then wires the
	 * delete, duplicate and leave-select buttons and the select-mode toggle to the grid adapter.
	 */
	private void initTopBarView() {
		mFragmentTopbarView = (FragmentTopbarView) mMainLayout.
								findViewById(R.id.view_flipclassroom_fragment_topbar);
		if (DataLoader.getInstance().isMemberTeacher()) {
			mFragmentTopbarView.setTitleTextId(R.string.flipcr_tabname3);
			mFragmentTopbarView.setTotalsTextId(R.string.flipcr_totals3);
		} else {
			mFragmentTopbarView.setTitleTextId(R.string.flipcr_tabname2);
			mFragmentTopbarView.setTotalsTextId(R.string.flipcr_totals2);
		}
		
		mFragmentTopbarView.onItemClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.view_top_delete:
					if (!isCanDelete()) {
						Defines.showMsgDialog(mActivity, R.string.flipcr_delete_notify_fail);
						return ;
					}
					// Joins the titles, then drops the trailing comma and the outer spaces: titles
					// A and B give " A, B," then " A, B" then "A, B". The contains check skips the
					// trimming when the map is empty.
					mDeleteNames = "";
					for (String key : mDeleteMap.keySet()) {
						mDeleteNames += " " + mDeleteMap.get(key) + ",";
					}
					if (mDeleteNames.contains(",")) {
						mDeleteNames = mDeleteNames.substring(0, mDeleteNames.length() - 1);
						mDeleteNames = mDeleteNames.trim();
					}
					Defines.showFlipDeleteDialog(mActivity, mDeleteNames, 0, null, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// After confirmation, the downloaded folder of each selected video is
							// deleted and the grid is redrawn. Then the top bar, the adapter's
							// select mode and both selection collections are reset.
							Defines.disMissFlipDeleteDialog();
							showDialogCustom();
							for(String key: mDeleteMap.keySet()) {
								CacheHandler.getInstance().deleteDirAndFile(
										CacheHandler.getInstance().getDownloadVideo(mActivity, key)
										.getAbsolutePath());
							}
							notifyChange();
							removeDialogCustom();
							Defines.showFlipDeleteDialog(mActivity, mDeleteNames, 3, null, null);
							mFragmentTopbarView.onSelect(null);
							mGridViewAdapter.setIsSelectMode(false);
							mSelectMap.clear();
							mGridViewAdapter.getSelectList().clear();
							mGridViewAdapter.notifyDataSetChanged();
						}
					});
					break;
				case R.id.view_top_duplicate:
					if (!isCanCopy()) {
						Defines.showMsgDialog(mActivity, 
								R.string.flipcr_delete_notify_copy_fail);
						return ;
					}
					mCopyNames = "";
					for (String key : mCopyMap.keySet()) {
						mCopyNames += " " + mCopyMap.get(key).optString("title") + ",";
					}
					if (mCopyNames.contains(",")) {
						mCopyNames = mCopyNames.substring(0, mCopyNames.length() - 1);
						mCopyNames = mCopyNames.trim();
					}
					Defines.showFlipDeleteDialog(mActivity, mCopyNames, 4, null, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Defines.disMissFlipDeleteDialog();
							showDialogCustom();
							JSONObject obj = null;
							// Each entry becomes a new draft with a fresh videoid. Type 2 entries
							// are only recorded in the user's draft map; others first have their
							// downloaded folder copied into the new draft folder. The first failed
							// copy stops the loop with an error, which leaves the earlier drafts
							// saved and the selection untouched.
							for(String key: mCopyMap.keySet()) {
								obj = mCopyMap.get(key);
								JSONObject copyJObj = getDraftData(obj);
								if (obj.optInt("type", 0) == 2) {
									getUserMap().put(copyJObj.optString("videoid"), 
											copyJObj.toString());
									saveDraftMsgMap();
									continue;
								}
								boolean bl = Utils.copyDirectiory(CacheHandler.getInstance()
										.getDownloadVideo(mActivity, key).getAbsolutePath(),
										CacheHandler.getInstance()
										.getVideoNewDraftDirs(mActivity, copyJObj
												.optString("videoid")).getAbsolutePath());
								if (bl) {
									getUserMap().put(copyJObj.optString("videoid"), copyJObj.toString());
									saveDraftMsgMap();
								} else {
									removeDialogCustom();
									Defines.showMsgDialog(mActivity, 
											R.string.flipcr_delete_notify_copy_ffff);
									return;
								}
							}
							removeDialogCustom();
							Defines.showMsgDialog(mActivity, 
									R.string.flipcr_delete_notify_copy_success);
							mFragmentTopbarView.onSelect(null);
							mGridViewAdapter.setIsSelectMode(false);
							mSelectMap.clear();
							mGridViewAdapter.getSelectList().clear();
							mGridViewAdapter.notifyDataSetChanged();
						}
					});
					break;
				case R.id.textview_tabbar_select:
					if (mGridViewAdapter == null) return;
					mGridViewAdapter.setIsSelectMode(false);
					mSelectMap.clear();
					mGridViewAdapter.getSelectList().clear();
					mGridViewAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		});
		
		mFragmentTopbarView.setOnSelectChange(new FragmentTopbarView.OnSelectChangeListener() {
			
			@Override
			public void onSelectChange(boolean isSelectMode) {
				if (mGridViewAdapter != null) {
					mGridViewAdapter.setIsSelectMode(isSelectMode);
				}
			}
		});
	}
	/**
	 * Builds a draft record from a list item. The new videoid is the MD5 of the old videoid plus
	 * the current time in milliseconds, so repeated copies of one video get different ids. The
	 * title gets the copy suffix, and the creation time is formatted as yyyy-MM-dd HH:mm:ss. Any
	 * exception returns null.
	 */
	@SuppressLint("SimpleDateFormat") private JSONObject getDraftData(JSONObject obj) {
		JSONObject jObj = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			DataDraftMsg draftMsg = new DataDraftMsg();
			draftMsg.setVideoid(MD5.getStringMD5String(obj.optString("videoid") + new Date().getTime()));
			draftMsg.setCreatetime(
					sdf.format(new Date()));		
			draftMsg.setTitle(obj.optString("title") + mActivity.getResources().getString(R.string.flipcr_copy_title));
			draftMsg.setDescription(obj.optString("description"));
			draftMsg.setImg(obj.optString("img"));
			draftMsg.setType(obj.optString("type"));
			draftMsg.setPubtype(obj.optString("pub_type"));
			draftMsg.setVurl(obj.optString("vurl"));
			draftMsg.setStatus("2");
			draftMsg.setLocalType(0);
			draftMsg.refreshUserMsg();
			jObj = draftMsg.getJSONs();
		} catch (Exception e) {
			jObj = null;
		}
		return jObj;
	}
	
	/**
	 * Builds the header that holds the count bar and the video grid, connects the grid adapter to
	 * mSelectMap and to its callbacks, and adds the header to the list as a non-selectable row.
	 */
	@Override
	public void getHeaderView() {
		mHeaderView = ViewGroup.inflate(mActivity, 
				R.layout.fragment_flpclassroom_home_default_share_header, null);
		
		mViewNumbar = (ViewNumbar) mHeaderView.findViewById(R.id.view_flipclassroom_fragment_numbar);
		mViewNumbar.setTotalDesc(3);
		
		mGridView = (StaticGridView) mHeaderView.
						findViewById(R.id.group_flipclassroom_defaultvideo_gridview);
		mGridViewAdapter = new VideoListAdapter(mActivity, 3);
		mGridViewAdapter.setSelectMap(mSelectMap);
		
		mGridView.setAdapter(mGridViewAdapter);
		
		mGridViewAdapter.setOnLikeSuccessListener(new VideoListAdapter.OnLikeSuccessListener() {
			
			@Override
			public void onLikeSuccess(String videoid) {
				// Toggles the like state of the first item whose videoid matches, ignoring case,
				// and moves like_num by one: like 1 with like_num 5 becomes like 0 with like_num
				// 4, and the reverse adds one.
				if (mDataList == null || mDataList.length() == 0) {
					return;
				}
				for (int i = 0; i < mDataList.length(); i++) {
					JSONObject obj = mDataList.optJSONObject(i);
					if (obj == null || !obj.optString("videoid").equalsIgnoreCase(videoid)) {
						continue;
					}
					try {
						if (obj.optInt("like", 0) != 0) {
							obj.put("like", 0);
							obj.put("like_num", obj.optInt("like_num", 0) - 1);
						} else {
							obj.put("like", 1);
							obj.put("like_num", obj.optInt("like_num", 0) + 1);
						}
					} catch (Exception e) {
					}
					break;
				}
				if (mGridViewAdapter != null) {
					mGridViewAdapter.notifyDataSetChanged();					
				}
			}
		});
		
		mGridViewAdapter.setOnSelecteListener(new VideoListAdapter.OnSelecteListener() {
			
			@Override
			public void onSelect(JSONObject obj) {
				// A tap in select mode toggles the video in mSelectMap; delete and duplicate stay
				// enabled only while at least one video is selected.
				if (mSelectMap.containsKey(obj.optString("videoid"))) {
					mSelectMap.remove(obj.optString("videoid"));
				}else {
					mSelectMap.put(obj.optString("videoid"), obj);
				}
				
				if (mFragmentTopbarView != null) {
					mFragmentTopbarView.setSelectMode();
					mFragmentTopbarView.setTopDeleteDuplicateEnable(mSelectMap.size() > 0);
				}
				if (mGridViewAdapter != null) {
					mGridViewAdapter.notifyDataSetChanged();
				}
			}
		});
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// A long click enters select mode with the pressed video selected, and pos indexes
				// mDataList directly. Long-clicking a video that is already selected changes
				// nothing. Returning true consumes the click in every case.
				if (mDataList == null || mDataList.length() == 0) {
					return true;
				}
				JSONObject obj = mDataList.optJSONObject(pos);
				if (obj == null) return true;
				if (mSelectMap.containsKey(obj.optString("videoid"))) {
					return true;
				}
				if (mFragmentTopbarView != null) {
					mFragmentTopbarView.setSelectMode();
					mFragmentTopbarView.setTopDeleteDuplicateEnable(true);
				}
				mSelectMap.put(obj.optString("videoid"), obj);
				if (mGridViewAdapter != null) {
					mGridViewAdapter.setIsSelectMode(true);
					mGridViewAdapter.notifyDataSetChanged();						
				}
				return true;
			}
		});
		
		mListView.addHeaderView(mHeaderView, null, false);
	}

	/**
	 * The list view gets a ContentAdapter created with no arguments; the videos themselves are
	 * shown by the grid in the header.
	 */
	@Override
	public void getAdapter() {
		mListAdapter = new ContentAdapter();
	}

	@Override
	public void OnItemClickListener(AdapterView<?> parent, View view, int pos,
			long id) {}

	/**
	 * Without a network the spinner is completed at once so it does not keep running; otherwise
	 * the share_list request starts with this fragment passed as the result target.
	 */
	@Override
	public void OnRefreshListener() {
		
		if (!Utils.isInternetAvaiable(mActivity)) {
			Defines.showMsgDialog(mActivity, R.string.internet_avaiable_false);
			if (mListView != null) {
				mListView.complete();
			}
			return;
		}		
		DataLoader.getInstance().startTaskForResult(TaskType.FlipClassroom_VideoShare_list, DataLoader.FLIP_VIDEO_URL + "share_list", DataLoader.getInstance().getVideoListParams(), this);
	}

	/**
	 * The draft map is reloaded on every resume, so copies are added to the stored state.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getDraftMsgMap();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		VideoRecordManager.getInstance().removeHandlerListenner(mHandler);
		MessageManager.getInstance().removeHandlerListenner(mMsgMHandler);
	}
	
	/**
	 * Null and Error results stop the spinner and show a message; an Error with empty text shows
	 * nothing. For the share list, a response without a data key keeps the previous mDataList, and
	 * the count bar shows 0 when there is no list.
	 */
	public void taskFinished(TaskType task, Object result) {
		if (result == null) {
			if (mListView != null) {
				mListView.complete();
			}
			Defines.showMsgDialog(mActivity, R.string.flipcr_get_fail);
			return;
		}
		if (result instanceof Error) {
			if (mListView != null) {
				mListView.complete();
			}
			String err = ((Error) result).getMessage();
			if (!Utils.isTextEmpty(err)) {
				Defines.showMsgDialog(mActivity, err);
			}
			return;
		}
	
		switch(task) {
		case FlipClassroom_VideoShare_list:
			if (mListView != null) {
				mListView.complete();
			}
			if (result instanceof JSONObject) {
				JSONObject jObj = (JSONObject) result;
				if (jObj.has("data")) {
					mDataList = jObj.optJSONArray("data");
				}
			}
			mGridViewAdapter.setVideoList(mDataList);
			mGridViewAdapter.notifyDataSetChanged();
			mViewNumbar.setListNum(mDataList == null ? 0 : mDataList.length());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Draft maps of all users, keyed by getUserMsg(). mUserMap is the current user's entry and the
	 * same instance stored in mAllMap, so values put into it are written out by saveDraftMsgMap.
	 */
	HashMap<String, HashMap<String, String>> mAllMap;
	HashMap<String, String> mUserMap;
	
	/**
	 * Loads the stored maps and selects the current user's entry, creating and inserting an empty
	 * one when it is missing.
	 */
	private void getDraftMsgMap() {
		mAllMap = VideoDraftMsgHandler
				.getInstance().getVideoDraftMsgMap(mActivity);
		if (mAllMap != null && mAllMap.size() != 0 && mAllMap.
				containsKey(VideoDraftMsgHandler.getInstance().getUserMsg())) {
			mUserMap = mAllMap.get(VideoDraftMsgHandler.getInstance().getUserMsg());
		} else {
			mUserMap = new HashMap<String, String>();
			mAllMap.put(VideoDraftMsgHandler.getInstance().getUserMsg(), mUserMap);
		}
	}
	/**
	 * Loads the maps on demand when this is used before onResume has run.
	 */
	private HashMap<String, String> getUserMap() {
		if (mUserMap == null) {
			getDraftMsgMap();
		}
		return mUserMap;
	}
	private void saveDraftMsgMap() {
		VideoDraftMsgHandler.getInstance().
			saveAllUserDraftMap(mActivity, mAllMap);
	}
}
