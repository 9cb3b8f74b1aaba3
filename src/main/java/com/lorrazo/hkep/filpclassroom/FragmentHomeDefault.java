/*
 * Shows a grid of default videos inside the list header and lets the user select entries to delete
 * their downloaded files or copy them into new drafts. A pull refresh sends a list request through
 * DataLoader, and taskFinished stores the returned array in mDataList and hands it to the grid
 * adapter. Taps from the adapter and long presses on the grid both add entries to mSelectMap,
 * which the adapter shares. The top bar's delete and copy buttons check that map through
 * isCanDelete or isCanCopy, then act on mDeleteMap or mCopyMap after the user confirms. Handlers
 * registered in onCreate are removed in onDestroy, and onResume reloads the per-user draft map
 * that copies are written into.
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

public class FragmentHomeDefault extends ListViewPullFragment {
	View mHeaderView;
	JSONArray mDataList;
	Handler mHandler;
	ViewNumbar mViewNumbar;
	StaticGridView mGridView;
	VideoListAdapter mGridViewAdapter;
	Handler mMsgMHandler;
	FragmentTopbarView mFragmentTopbarView;
	/**
	 * Keyed by videoid. It is the same map the adapter gets through setSelectMap, so clearing it
	 * here also clears the adapter's view of the selection.
	 */
	HashMap<String, JSONObject> mSelectMap = new HashMap<String, JSONObject>();
	/**
	 * Rebuilt by isCanCopy and isCanDelete on each button press. The copy and delete confirm
	 * callbacks then act only on these maps.
	 */
	HashMap<String, JSONObject> mCopyMap = new HashMap<String, JSONObject>();
	HashMap<String, String> mDeleteMap = new HashMap<String, String>();
	/**
	 * Holds every user's drafts, keyed by the user string from VideoDraftMsgHandler. mUserMap is
	 * the entry for the current user and is changed in place, so saving mAllMap also saves it.
	 */
	HashMap<String, HashMap<String, String>> mAllMap;
	String mDeleteNames;
	String mCopyNames;
	HashMap<String, String> mUserMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTopBarView();
		// Requests a refresh as soon as the fragment is created, so the list loads without a
		// manual pull.
		super.mListView.startRefresh();
		MessageManager.getInstance().setHandlerListenner(
				mMsgMHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						// A MessageManager message with what 53 reloads the list. All other
						// messages are ignored.
						if (msg.what == 53) {
							if (mListView != null) {
								mListView.startRefresh();
							}
						}
					}
				});

		VideoRecordManager.getInstance().setHandlerListenner(
				mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						Object[] objs = (Object[]) msg.obj;
						// The payload must be a non-empty Object[], or the message is dropped
						// before its what is checked. A 100002 message only redraws the grid, and
						// only once a list has loaded.
						if (objs == null || objs.length == 0) {
							return;
						}
						if (msg.what == 100002) {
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
	
	public void notifyChange(){
		if(mGridViewAdapter != null){
			mGridViewAdapter.notifyDataSetChanged();
		}
	}

	private void initTopBarView() {
		mFragmentTopbarView = (FragmentTopbarView) mMainLayout
				.findViewById(R.id.view_flipclassroom_fragment_topbar);
		mFragmentTopbarView.setTitleTextId(R.string.flipcr_tabname1);
		mFragmentTopbarView.setTotalsTextId(R.string.flipcr_totals);
		mFragmentTopbarView.onItemClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				// Leaving select mode clears both mSelectMap and the adapter's own list, so no
				// stale ticks stay behind.
				case R.id.textview_tabbar_select:
					if (mGridViewAdapter == null) {
						return;
					}
					mGridViewAdapter.setIsSelectMode(false);
					mSelectMap.clear();
					mGridViewAdapter.getSelectList().clear();
					mGridViewAdapter.notifyDataSetChanged();
					break;
				case R.id.view_top_duplicate:
					if (!isCanCopy()) {
						Defines.showMsgDialog(mActivity,
								R.string.flipcr_delete_notify_copy_fail);
						return;
					}
					mCopyNames="";
					// Builds a leading-space, comma-joined list, then cuts the trailing comma and
					// trims it. For titles A and B, " A, B," becomes "A, B".
					for (String videoId : mCopyMap.keySet()) {
						mCopyNames += (" " + mCopyMap.get(videoId).optString(
								"title") + ",");
					}
					if(mCopyNames.contains(",")){
						mCopyNames=mCopyNames.substring(0, mCopyNames.length()-1).trim();
					}
					Defines.showFlipDeleteDialog(mActivity, mCopyNames,
							4, null,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Defines.disMissFlipDeleteDialog();
									showDialogCustom();
									// Each selected video gets its own new draft id from
									// getDraftData. That id names both the draft entry and the
									// target directory.
									for (String videoId : mCopyMap.keySet()) {
										JSONObject object = mCopyMap
												.get(videoId);
										JSONObject dreaObj = getDraftData(object);
										
										if(object.optInt("type", 0) == 2){ // type 2: save the draft info only, without copying files
											getUserMap().put(dreaObj.optString("videoid"),dreaObj.toString());
											saveDraftMsgMap();
											continue;
										}
										// Copies the downloaded video folder into the new draft's
										// folder. On failure the loop stops. Drafts saved on
										// earlier passes stay saved, and the selection is left as
										// it was.
										boolean copied = Utils.copyDirectiory(
												CacheHandler.getInstance()
														.getDownloadVideo(
																mActivity,
																videoId)
														.getAbsolutePath(),
												CacheHandler
														.getInstance()
														.getVideoNewDraftDirs(
																mActivity,
																dreaObj.optString("videoid"))
														.getAbsolutePath());

										if (!copied) {
											removeDialogCustom();
											Defines.showMsgDialog(mActivity,
													R.string.flipcr_delete_notify_copy_ffff);
											return;
										}
										
										getUserMap().put(dreaObj.optString("videoid"),dreaObj.toString());
										// Saves after every entry, so each successful copy is
										// persisted even if a later one fails.
										saveDraftMsgMap();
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
				case R.id.view_top_delete:
					if (!isCanDelete()) {
						Defines.showMsgDialog(mActivity,
								R.string.flipcr_delete_notify_fail);
						return;
					}
					mDeleteNames="";
					for (String st : mDeleteMap.keySet()) {
						mDeleteNames += (" " + mDeleteMap.get(st) + ",");
					}
					if(mDeleteNames.contains(",")){
						mDeleteNames=mDeleteNames.substring(0, mDeleteNames.length()-1).trim();
					}
					Defines.showFlipDeleteDialog(mActivity, mDeleteNames,
							0, null, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Defines.disMissFlipDeleteDialog();
									showDialogCustom();
									// Only videos that passed isCanDelete are here, so each one
									// has a download directory to remove.
									for (String videoId : mDeleteMap.keySet()) {
										CacheHandler.getInstance()
												.deleteDirAndFile(
														CacheHandler.getInstance()
																.getDownloadVideo(
																		mActivity,
																		videoId)
																.getAbsolutePath());
									}
									mDeleteMap.clear();
									notifyChange();
									removeDialogCustom();
									// Reuses the same joined names to show the result dialog (mode
									// 3) after deletion.
									Defines.showFlipDeleteDialog(mActivity,
											mDeleteNames,
											3, null,
											null);
									mFragmentTopbarView.onSelect(null);
									mGridViewAdapter.setIsSelectMode(false);
									mSelectMap.clear();
									mGridViewAdapter.getSelectList().clear();
									mGridViewAdapter.notifyDataSetChanged();
								}
							});
					break;
				}
			}
		});

		mFragmentTopbarView
				.setOnSelectChange(new FragmentTopbarView.OnSelectChangeListener() {
					@Override
					public void onSelectChange(boolean isSelectMode) {
						if (mGridViewAdapter != null) {
							mGridViewAdapter.setIsSelectMode(isSelectMode);
						}
					}
				});
	}

	/**
	 * Passes only if every selected video has a local directory and none has type 2. Example: if
	 * one selection is type 2, the result is false. mDeleteMap may then hold a partial set, but
	 * the caller returns without using it.
	 */
	public boolean isCanDelete() {
		if (mSelectMap == null || mSelectMap.size() == 0) {
			return false;
		}
		mDeleteMap.clear();
		boolean flag = true;
		for (String videoId : mSelectMap.keySet()) {
			if (CacheHandler.getInstance().isVideoDirExist(mActivity, videoId)) {
				JSONObject object = mSelectMap.get(videoId);
				if(object.has("type")){
					if (object.optInt("type", 1) == 2) {
						flag = false;
						break;
					}
				}
				mDeleteMap.put(videoId, object.optString("title"));
			} else {
				flag = false;
				break;
			}
		}
		return flag;
	}

	/**
	 * Only type 1 entries need a local directory. Type 2 entries and entries without a type are
	 * copied without that check, and every entry is added to mCopyMap. A missing type 1 directory
	 * stops the loop and gives false.
	 */
	public boolean isCanCopy() {
		if (mSelectMap == null || mSelectMap.size() == 0) {
			return false;
		}
		mCopyMap.clear();
		boolean flag = true;
		for (String videoId : mSelectMap.keySet()) {
			JSONObject object = mSelectMap.get(videoId);
			if (object != null && object.optInt("type", 0) == 1) {
				if (!CacheHandler.getInstance()
						.isVideoDirExist(mActivity, videoId)) {
					flag = false;
					break;
				}
			}
			mCopyMap.put(videoId, mSelectMap.get(videoId));
		}
		return flag;
	}
	
	@SuppressLint("SimpleDateFormat")
	private JSONObject getDraftData(JSONObject videoObj) {
		JSONObject object = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			DataDraftMsg dmsg = new DataDraftMsg();
			// The new id is the MD5 of the source videoid plus the current time in milliseconds,
			// so copying the same video twice gives two different drafts.
			dmsg.setVideoid(MD5.getStringMD5String(videoObj
					.optString("videoid") + new Date().getTime()));
			dmsg.setCreatetime(formatter.format(new Date()));
			// The copy's title is the source title plus a localized copy suffix. Other fields are
			// carried over from the source object.
			dmsg.setTitle(videoObj.optString("title")
					+ mActivity.getResources().getString(
							R.string.flipcr_copy_title));
			dmsg.setDescription(videoObj.optString("description"));
			dmsg.setImg(videoObj.optString("img"));
			dmsg.setType(videoObj.optString("type"));
			dmsg.setPubtype(videoObj.optString("pub_type"));
			dmsg.setVurl(videoObj.optString("vurl"));
			dmsg.setStatus("2");
			dmsg.setLocalType(0);
			dmsg.refreshUserMsg();
			object = dmsg.getJSONs();
		} catch (Exception e) {
		}
		return object;
	}

	@Override
	public void OnItemClickListener(AdapterView<?> parent, View view,
			int position, long id) {
	}

	@Override
	public void getHeaderView() {
		// The grid and its counter sit in a list header, and the ListView content adapter itself
		// is left empty.
		mHeaderView = ViewGroup.inflate(mActivity,
				R.layout.fragment_flpclassroom_home_default_share_header, null);
		mViewNumbar = (ViewNumbar) mHeaderView
				.findViewById(R.id.view_flipclassroom_fragment_numbar);
		// Starts at zero; the real count is set in taskFinished.
		mViewNumbar.setTotalDesc(0);
		mGridView = (StaticGridView) mHeaderView
				.findViewById(R.id.group_flipclassroom_defaultvideo_gridview);
		mGridViewAdapter = new VideoListAdapter(mActivity, 0);
		mGridViewAdapter.setSelectMap(mSelectMap);
		mGridView.setAdapter(mGridViewAdapter);
		mGridViewAdapter.setOnLikeSuccessListener(
				new VideoListAdapter.OnLikeSuccessListener() {
					@Override
					public void onLikeSuccess(String videoId) {
						if (mDataList == null || mDataList.length() == 0) {
							return;
						}
						JSONObject obj;
						for (int i = 0; i < mDataList.length(); i++) {
							obj = mDataList.optJSONObject(i);
							// Only the first entry whose videoid matches, ignoring case, is
							// changed. The like state is flipped locally. Example: like 1 with
							// like_num 5 becomes like 0 with like_num 4.
							if (obj != null
									&& obj.optString("videoid")
											.equalsIgnoreCase(videoId)) {
								try {
									if (obj.optInt("like", 0) != 0) {
										obj.put("like", 0);
										obj.put("like_num",
												obj.optInt("like_num", 0) - 1);
									} else {
										obj.put("like", 1);
										obj.put("like_num",
												obj.optInt("like_num", 0) + 1);
									}
								} catch (Exception e) {
								}
								break;
							}
						}
						if (mGridViewAdapter != null) {
							mGridViewAdapter.notifyDataSetChanged();
						}
					}
				});

		mGridViewAdapter.setOnSelecteListener(new VideoListAdapter.OnSelecteListener() {
			@Override
			public void onSelect(JSONObject obj) {
				// A tap flips membership. The delete and copy buttons stay enabled only while at
				// least one video is selected.
				if (mSelectMap.containsKey(obj.optString("videoid"))) {
					mSelectMap.remove(obj.optString("videoid"));
				} else {
					mSelectMap.put(obj.optString("videoid"), obj);
				}

				if (mFragmentTopbarView != null) {
					mFragmentTopbarView.setSelectMode();
					mFragmentTopbarView.setTopDeleteDuplicateEnable(mSelectMap
							.size() > 0);
				}

				if (mGridViewAdapter != null) {
					mGridViewAdapter.notifyDataSetChanged();
				}
			}
		});

		mGridView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						if (mDataList == null || mDataList.length() == 0) {
							return true;
						}
						// The grid position is used directly as the index into mDataList.
						JSONObject obj = mDataList.optJSONObject(position);
						if(obj == null){
							return true;
						}
						// A long press on an entry that is already selected does nothing. True is
						// returned in every case, so the long press is always consumed.
						if (mSelectMap.containsKey(obj.optString("videoid"))) {
							return true;
						}
						if (mFragmentTopbarView != null) {
							mFragmentTopbarView.setSelectMode();
							mFragmentTopbarView
									.setTopDeleteDuplicateEnable(true);
						}
						mSelectMap.put(obj.optString("videoid"), obj);
						if (mGridViewAdapter != null) {
							mGridViewAdapter.setIsSelectMode(true);
							mGridViewAdapter.notifyDataSetChanged();
						}
						return true;

					}
				});

		// The false argument makes the header unselectable as a list row.
		mListView.addHeaderView(mHeaderView, null, false);
	}

	@Override
	public void getAdapter() {
		mListAdapter = new ContentAdapter();
	}

	@Override
	public void OnRefreshListener() {
		// Without a connection the pull spinner is stopped at once. With one, the public list is
		// requested and taskFinished stops it.
		if (!Utils.isInternetAvaiable(mActivity)) {
			Defines.showMsgDialog(mActivity, R.string.internet_avaiable_false);
			if (mListView != null) {
				mListView.complete();
			}
			return;
		}
		DataLoader.getInstance().startTaskForResult(TaskType.FlipClassroom_VideoDefault_list, DataLoader.FLIP_VIDEO_URL + "default_list", DataLoader.getInstance().getVideoListParams(), this);
	}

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

	public void taskFinished(TaskType type, Object listener) {
		// A null result is treated as a failed request. The spinner still stops so the list does
		// not stay refreshing.
		if (listener == null) {
			if (mListView != null) {
				mListView.complete();
			}
			Defines.showMsgDialog(mActivity, R.string.flipcr_get_fail);
			return;
		}
		if (listener instanceof Error) {
			if (mListView != null) {
				mListView.complete();
			}
			String msg = ((Error) listener).getMessage();
			// A server error is shown only when it has message text.
			if (!Utils.isTextEmpty(msg)) {
				Defines.showMsgDialog(mActivity, msg);
			}
			return;
		}
		switch (type) {
		case FlipClassroom_VideoDefault_list:
			if (mListView != null) {
				mListView.complete();
			}
			if (listener instanceof JSONObject) {
				JSONObject obj = (JSONObject) listener;
				// The list is replaced only when the response has a data key. Otherwise the
				// previous list is shown again and counted.
				if (obj.has("data")) {
					mDataList = obj.optJSONArray("data");
				}
			}
			mGridViewAdapter.setVideoList(mDataList);
			mGridViewAdapter.notifyDataSetChanged();
			mViewNumbar
					.setListNum(mDataList == null ? 0 : mDataList.length());
			break;
		default:
			break;
		}
	}
	
	private void getDraftMsgMap(){
		// Picks the current user's draft map, creating an empty one and putting it into mAllMap
		// when none exists. New drafts then go into the structure that saveDraftMsgMap writes.
		mAllMap=VideoDraftMsgHandler.getInstance().getVideoDraftMsgMap(mActivity);
		if(mAllMap==null||mAllMap.size()==0||!mAllMap.containsKey(VideoDraftMsgHandler.getInstance().getUserMsg())){
			mUserMap=new HashMap<String, String>();
			mAllMap.put(VideoDraftMsgHandler.getInstance().getUserMsg(), mUserMap);
		}else {
			mUserMap = mAllMap.get(VideoDraftMsgHandler.getInstance().getUserMsg());
		}
	}
	
	private HashMap<String, String> getUserMap(){
		// Loads the draft map on demand in case a copy runs before onResume has filled it.
		if(mUserMap==null){
			getDraftMsgMap();
		}
		return mUserMap;
	}
	
	private void saveDraftMsgMap(){
		// Writes the maps for all users back at once, not just the current user's entry.
		VideoDraftMsgHandler.getInstance().saveAllUserDraftMap(mActivity, mAllMap);
	}
}
