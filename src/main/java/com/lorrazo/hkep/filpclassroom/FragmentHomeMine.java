/*
 * Shows the current user's video drafts and published videos as two grids in a pull-to-refresh
 * list header. It also handles selecting, deleting, copying, creating, uploading, publishing and
 * sharing them. Drafts live in a per-user map of video id to JSON string: DraftTask reloads it and
 * saveDraftMsgMap writes it back, while published videos come from the server through DataLoader,
 * whose replies arrive in taskFinished. mSelectMap is shared by both grid adapters and the top bar
 * actions, and mNeedShowObj carries the draft being published through the publish dialog, the
 * upload task, onActivityResult and the create and share requests. Publishing runs in order:
 * upload cover and zip, move the folder into the download directory, create the video on the
 * server, then optionally share it and refresh both lists.
 */
package com.lorrazo.hkep.filpclassroom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.lorrazo.hkep.WebViewActivity;
import com.lorrazo.hkep.filpclassroom.data.DataDraftMsg;
import com.lorrazo.hkep.filpclassroom.data.VideoDraftMsgHandler;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentHomeMine extends ListViewPullFragment {

	// 无，草稿，草稿链接，发布，草稿+发布，发布里没下载的
	final static int DeleteType_None = -1, DeleteType_OnlyDraft = 0, DeleteType_OnlyDraftLink = 1, DeleteType_OnlyFinishList = 2, DeleteType_ContainDF = 3,
			DeleteType_FinishUnLoad = 4;

	View mHeaderView;
	/**
	 * Both grids sit inside mHeaderView rather than in the list body, so the pull-to-refresh list
	 * scrolls them together.
	 */
	StaticGridView mGridViewDrafts, mGridViewFinish;
	VideoListAdapter mGridViewAdapterDrafts, mGridViewAdapterFinish;
	//草稿数据
	JSONArray mDataDraftsList, mDraftExList, mDataFinishList;
	ViewNumbar mViewNumbarDrafts, mViewNumbarFinish;
	//toptab
	FragmentTopbarView mFragmentTopbarView;
	// Select
	HashMap<String, JSONObject> mSelectMap = new HashMap<String, JSONObject>();
	/**
	 * Rebuilt from mSelectMap by isCanCopy on each duplicate tap; the copy confirm handler
	 * iterates it.
	 */
	HashMap<String, JSONObject> mCopyMap = new HashMap<String, JSONObject>();

	CreateNewVideoDialog mCreateNewVideoDialog;
	FilpClassRoomDialog mCreateVideoDialog;
	/** 转发 **/
	String mShareStudents = "", mShareTeachers = "", mShareExids = "", mShareTarget = "";
	// 删除dialog文字 //复制dialog文字
	String mDeleteNames, mCopyNames;

	/**
	 * Lets the first onResume skip its draft reload, since onCreate already starts a refresh that
	 * runs DraftTask.
	 */
	boolean mIsFirstLoad = true;
	// 发布dialog
	boolean mIsNeedShowPublish = false, mIsNeedShare = false, // 邀请观看
			mIsOnResult = false, mIsSaveLink = false; // 保存网址
	/**
	 * Kept as a field because the local-only delete callback reads it after the dialog is shown,
	 * to refuse when published videos are not downloaded.
	 */
	int mDeleteType = -1;

	/**
	 * mPublishVideoId is set by message 52 and consumed (set to null) by DraftTask once the
	 * matching draft is found.
	 */
	String mPublishVideoId, mUpLoadVideoId;
	/**
	 * The draft JSON currently being published or shared; read and mutated by dialog callbacks,
	 * background tasks and taskFinished.
	 */
	JSONObject mNeedShowObj;

	/**
	 * Registered with MessageManager in initTopBarView and removed in onDestroy, so messages stop
	 * reaching a destroyed fragment.
	 */
	Handler mHandler;
	/** 草稿保存数据记录 **/
	HashMap<String, String> mUserMap;
	/**
	 * Drafts of every user keyed by VideoDraftMsgHandler.getUserMsg(); mUserMap is the current
	 * user's inner map of videoid to draft JSON string.
	 */
	HashMap<String, HashMap<String, String>> mAllMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The top bar is wired before startRefresh, whose refresh callback loads drafts and, when
		// online, the published list.
		super.onCreate(savedInstanceState);
		initTopBarView();
		mListView.startRefresh();
	}

	/**
	 * Only redraws the published grid from its current data; nothing is refetched.
	 */
	public void notifyChange() {
		if (mGridViewAdapterFinish != null) {
			mGridViewAdapterFinish.notifyDataSetChanged();
		}
	}

	/**
	 * Pushes mDataDraftsList into the drafts grid. When it is null or empty the grid is hidden and
	 * the view_line placeholder shown instead, and the count becomes 0.
	 */
	private void getDraftList() {
		/** drafts **/
		if (mDataDraftsList == null || mDataDraftsList.length() == 0) {
			mGridViewDrafts.setVisibility(View.GONE);
			// 无草稿时默认显示一条
			mHeaderView.findViewById(R.id.view_line).setVisibility(View.VISIBLE);
		} else {
			mGridViewDrafts.setVisibility(View.VISIBLE);
			mHeaderView.findViewById(R.id.view_line).setVisibility(View.GONE);
		}
		mGridViewAdapterDrafts.setVideoList(mDataDraftsList);
		mGridViewAdapterDrafts.notifyDataSetChanged();
		mViewNumbarDrafts.setListNum(mDataDraftsList == null ? 0 : mDataDraftsList.length());
	}

	/**
	 * Asks the server which drafts have extended info. Reply lands in taskFinished under
	 * FlipClassroom_VideoVideo_has_ex and is handed to the drafts adapter.
	 */
	private void getDraftExList() {
		if (mDataDraftsList == null || mDataDraftsList.length() == 0) {
			return;
		}
		String vid = "";
		for (int i = 0; i < mDataDraftsList.length(); i++) {
			JSONObject draftsObj = mDataDraftsList.optJSONObject(i);
			vid += draftsObj.optString("videoid") + ",";
		}
		if (Utils.isTextEmpty(vid)) {
			return;
		}
		// Drops the trailing comma left by the loop, e.g. drafts "a" and "b" give "a,b," and then
		// "a,b".
		if (vid.contains(",")) {
			vid = vid.substring(0, vid.length() - 1);
		}
		DataLoader.getInstance().startTaskForResult(TaskType.FlipClassroom_VideoVideo_has_ex, DataLoader.FLIP_VIDEO_URL + "video_has_ex", DataLoader.getInstance().getVideoVideo_has_exParams(vid), this);
	}

	/**
	 * Classifies mSelectMap: drafts plus published gives DeleteType_ContainDF, only drafts
	 * DeleteType_OnlyDraft. Only published gives DeleteType_OnlyFinishList when every one has a
	 * local folder, else DeleteType_FinishUnLoad. An empty selection returns -1 (DeleteType_None).
	 * Example: two published videos with one not downloaded gives 4.
	 */
	public int deleteType() {
		int draft_finish = -1;
		boolean isDraft = false;
		boolean isFinish = false;
		boolean isExistDirs = true;
		for (String vid : mSelectMap.keySet()) {
			// 草稿
			if (mSelectMap.get(vid).has("localType")) {
				isDraft = true;
				// 发布
			} else {
				isFinish = true;
				// 只要有发布里一个视频本地没有，不可只删本地
				if (!CacheHandler.getInstance().isVideoDirExist(mActivity, vid) && isExistDirs) {
					isExistDirs = false;
				}
			}
		}
		if (isDraft && isFinish) {
			draft_finish = DeleteType_ContainDF;
		} else if (isDraft) {
			draft_finish = DeleteType_OnlyDraft;
		} else if (isFinish) {
			if (isExistDirs) {
				draft_finish = DeleteType_OnlyFinishList;
			} else {
				draft_finish = DeleteType_FinishUnLoad;
			}
		}
		return draft_finish;
	}

	private void initTopBarView() {
		mFragmentTopbarView = (FragmentTopbarView) mMainLayout.findViewById(R.id.view_flipclassroom_fragment_topbar);
		mFragmentTopbarView.setTitleTextId(R.string.flipcr_tabname2);
		mFragmentTopbarView.setTotalsTextId(R.string.flipcr_totals2);
		mFragmentTopbarView.setTotalsDescText(0);
		mFragmentTopbarView.setAddMovieBtnStatu(0);
		mFragmentTopbarView.setIsChannelMyVideo(true);
		mFragmentTopbarView.onItemClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.textview_tabbar_select:
					// 重置
					mSelectMap.clear();
					if (mGridViewAdapterDrafts != null) {
						mGridViewAdapterDrafts.setIsSelectMode(false);
						mGridViewAdapterDrafts.notifyDataSetChanged();
					}
					if (mGridViewAdapterFinish != null) {
						mGridViewAdapterFinish.setIsSelectMode(false);
						mGridViewAdapterFinish.notifyDataSetChanged();
					}
					break;
				case R.id.view_top_delete:
					// The stored type is also read later by the local-only delete callback.
					// Drafts-only maps to dialog mode 1, every other non-empty case to mode 2, and
					// an empty selection leaves without showing a dialog.
					mDeleteType = deleteType();
					int ty = -1;
					switch (mDeleteType) {
					case DeleteType_OnlyDraft:// 仅仅草稿
						ty = 1;
						break;
					case DeleteType_OnlyFinishList:// 仅仅发布
						ty = 2;
						break;
					case DeleteType_ContainDF:// 草稿和发布
					case DeleteType_FinishUnLoad:// 发布里没下载的
						ty = 2;
						break;
					case DeleteType_None:// 空
						return;
					}

					String str = "";
					mDeleteNames = "";
					// Titles are joined in HashMap iteration order, e.g. titles A and B give " A,
					// B," which after dropping the last comma and trimming becomes "A, B".
					for (String videoid : mSelectMap.keySet()) {
						str += videoid + ",";
						mDeleteNames += " " + mSelectMap.get(videoid).optString("title") + ",";
					}
					if (str.contains(",")) {
						str = str.substring(0, str.length() - 1);
					}
					if (mDeleteNames.contains(",")) {
						mDeleteNames = mDeleteNames.substring(0, mDeleteNames.length() - 1).trim();
					}
					// First listener deletes locally and on the server (isAdd true), second
					// deletes only locally; the second refuses when some selected published video
					// was never downloaded.
					Defines.showFlipDeleteDialog(mActivity, mDeleteNames, ty, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							deleteLocalVideos(true);
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 仅删除本地 提示没下载视频
							if (mDeleteType == DeleteType_FinishUnLoad) {
								Defines.showMsgDialog(mActivity, R.string.flipcr_delete_notify_fail);
								return;
							}
							deleteLocalVideos(false);
						}
					});
					break;
				case R.id.view_top_duplicate:

					// isCanCopy also fills mCopyMap, which the confirm handler below iterates.
					if (!isCanCopy()) {
						Defines.showMsgDialog(mActivity, R.string.flipcr_delete_notify_copy_fail);
						return;
					}
					mCopyNames = "";
					for (String videoid : mCopyMap.keySet()) {
						mCopyNames += " " + mCopyMap.get(videoid).optString("title") + ",";
					}
					if (mCopyNames.contains(",")) {
						mCopyNames = mCopyNames.substring(0, mCopyNames.length() - 1).trim();
					}
					// Dialog mode 4 with only a confirm listener; the first listener is null.
					Defines.showFlipDeleteDialog(mActivity, mCopyNames, 4, null, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Defines.disMissFlipDeleteDialog();
							// 开始复制
							showDialogCustom();
							// Each selected item becomes a new draft with a fresh id from
							// getDraftData. Type 2 items get only the metadata saved. Other items
							// first have their folder copied, from the draft folder for drafts or
							// the download folder for published videos, into a new draft folder.
							for (String videoid : mCopyMap.keySet()) {
								JSONObject obj = mCopyMap.get(videoid);
								JSONObject draftObj = getDraftData(obj);
								if (obj.has("localType")) {
									// 草稿类型
									if (obj.optInt("type", 0) == 2) {
										getUserMap().put(draftObj.optString("videoid"), draftObj.toString());
										saveDraftMsgMap();
									} else {
										if (Utils.copyDirectiory(CacheHandler.getInstance().getVideoNewDraftDirs(mActivity, videoid).getAbsolutePath(),
												CacheHandler.getInstance().getVideoNewDraftDirs(mActivity, draftObj.optString("videoid")).getAbsolutePath())) {
											getUserMap().put(draftObj.optString("videoid"), draftObj.toString());
											saveDraftMsgMap();
										} else {
											removeDialogCustom();
											Defines.showMsgDialog(mActivity, R.string.flipcr_delete_notify_copy_ffff);
											return;
										}
									}
								} else {
									// finishlist
									if (obj.optInt("type", 0) == 2) {
										getUserMap().put(draftObj.optString("videoid"), draftObj.toString());
										saveDraftMsgMap();
									} else {
										if (Utils.copyDirectiory(CacheHandler.getInstance().getDownloadVideo(mActivity, videoid).getAbsolutePath(),
												CacheHandler.getInstance().getVideoNewDraftDirs(mActivity, draftObj.optString("videoid")).getAbsolutePath())) {
											getUserMap().put(draftObj.optString("videoid"), draftObj.toString());
											saveDraftMsgMap();
										} else {
											removeDialogCustom();
											Defines.showMsgDialog(mActivity, R.string.flipcr_delete_notify_copy_ffff);
											return;
										}
									}
								}
							}
							// Reloads the drafts grid so the copies show, then clears both
							// selection maps and leaves select mode.
							new DraftTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							removeDialogCustom();
							Defines.showMsgDialog(mActivity, R.string.flipcr_delete_notify_copy_success);
							mCopyMap.clear();
							mSelectMap.clear();
							mFragmentTopbarView.onSelect(null); // 恢复select
							if (mGridViewAdapterDrafts != null) {
								mGridViewAdapterDrafts.setIsSelectMode(false);
								mGridViewAdapterDrafts.notifyDataSetChanged();
							}
							if (mGridViewAdapterFinish != null) {
								mGridViewAdapterFinish.setIsSelectMode(false);
								mGridViewAdapterFinish.notifyDataSetChanged();
							}
						}
					});
					break;
				}
			}
		});
		mFragmentTopbarView.onAddMovieClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The create dialog is built once and reused; each button closes it after starting
				// its action.
				if (mCreateNewVideoDialog == null) {
					mCreateNewVideoDialog = new CreateNewVideoDialog(mActivity);
					mCreateNewVideoDialog.setmOnViewClickListener(new CreateNewVideoDialog.OnViewOnClickListener() {
						@Override
						public void OnViewClick(int id) {
							switch (id) {
							case R.id.btn_create_my_video:
								// 跳转录制视频
								Intent intent = new Intent(mActivity, FlipClassroomRecordVideoActivity.class);
								mActivity.startActivity(intent);
								break;
							case R.id.btn_vedio_from_website:
								// 弹出网址地址
								showAddLinkDraft(null);
								break;
							}
							mCreateNewVideoDialog.dismiss();
						}
					});
				}
				mCreateNewVideoDialog.show();
			}
		});
		mFragmentTopbarView.setOnSelectChange(new FragmentTopbarView.OnSelectChangeListener() {

			@Override
			public void onSelectChange(boolean isSelect) {
				if (mGridViewAdapterDrafts != null) {
					mGridViewAdapterDrafts.setIsSelectMode(isSelect);
				}
				if (mGridViewAdapterFinish != null) {
					mGridViewAdapterFinish.setIsSelectMode(isSelect);
				}
			}
		});
		// Receives app-wide messages through MessageManager: 53 restarts the list refresh, 52
		// carries an Object[] whose first element is the id of a draft to publish.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 53:
					// 刷新列表
					if (mListView != null) {
						mListView.startRefresh();
					}
					break;
				case 52:
					// 草稿发布
					Object[] objects = (Object[]) msg.obj;
					if (objects != null && objects.length != 0) {
						// A publish already pending wins; later 52 messages are dropped until
						// DraftTask clears the flag.
						if (mIsNeedShowPublish) {
							return;
						}
						mPublishVideoId = (String) objects[0];
						if (Utils.isTextEmpty(mPublishVideoId)) {
							return;
						}
						// 做标记，草稿加载完后弹出发布框
						mIsNeedShowPublish = true;
						if (mGridViewDrafts != null) {
							changeDraft();
						}
					}
					break;
				default:
					break;
				}
			}
		};
		MessageManager.getInstance().setHandlerListenner(mHandler);
	}

	/**
	 * 复制提示
	 */
	public boolean isCanCopy() {
		// Drafts can always be copied. A published item of type 1 needs a local folder, and the
		// first missing one makes this return false. Example: one draft plus one undownloaded
		// type-1 video gives false.
		if (mSelectMap == null || mSelectMap.size() == 0) {
			return false;
		}
		// 草稿一定可复制，发布需要本地有才能复制
		mCopyMap.clear();
		for (String videoid : mSelectMap.keySet()) {
			JSONObject videoJson = mSelectMap.get(videoid);
			if (videoJson != null && !videoJson.has("localType") && videoJson.optInt("type", 0) == 1) {
				if (!CacheHandler.getInstance().isVideoDirExist(mActivity, videoid)) {
					return false;
				}
			}
			mCopyMap.put(videoid, mSelectMap.get(videoid));
		}
		return true;
	}

	/**
	 * 返回复制到草稿中的json数据
	 * 
	 * @param oldJSON
	 *            : 被复制的对象
	 * @return 复制到草稿中的json对象
	 */
	@SuppressLint("SimpleDateFormat")
	private JSONObject getDraftData(JSONObject oldJSON) {
		try {
			JSONObject draftObj;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date dt = new Date();
			String videoId = MD5.getStringMD5String(oldJSON.optString("videoid") + dt.getTime());
			// 此处拿的是视频列表中的字段，不是草稿保存的json字段
			DataDraftMsg draftMsg = new DataDraftMsg();
			draftMsg.setVideoid(videoId);
			draftMsg.setCreatetime(sdf.format(dt));
			draftMsg.setTitle(oldJSON.optString("title") + mActivity.getResources().getString(R.string.flipcr_copy_title));
			draftMsg.setDescription(oldJSON.optString("description"));
			draftMsg.setImg(oldJSON.optString("img"));
			draftMsg.setType(oldJSON.optString("type"));
			draftMsg.setPubtype(oldJSON.optString("pub_type"));
			draftMsg.setVurl(oldJSON.optString("vurl"));
			draftMsg.setStatus("2");
			draftMsg.setLocalType(0);
			draftMsg.refreshUserMsg();
			draftObj = draftMsg.getJSONs();
			return draftObj;
		} catch (Exception e) {
			return null;
		}
	}

	/** 删除视频 */
	public void deleteLocalVideos(boolean isAdd) {
		Defines.disMissFlipDeleteDialog();
		showDialogCustom();
		String str = "";
		for (String videoid : mSelectMap.keySet()) {
			JSONObject mngObj = mSelectMap.get(videoid);
			if (isAdd) {
				if (!mngObj.has("localType")) {
					str += videoid + ",";
				}
			}
			if (CacheHandler.getInstance().deleteDirAndFile(CacheHandler.getInstance().getVideoNewDraftDirs(mActivity, videoid).getAbsolutePath())) {
				getUserMap().remove(videoid);
				saveDraftMsgMap();
			}
			// 本地数据可删除
			if (mDeleteType != DeleteType_OnlyDraft) {
				CacheHandler.getInstance().deleteDirAndFile(CacheHandler.getInstance().getDownloadVideo(mActivity, videoid).getAbsolutePath());
			}
		}
		mSelectMap.clear();
		// Example: published ids x and y give "x,y". The server reply arrives in taskFinished,
		// which resets the UI after a delay.
		if (isAdd) {
			if (str.contains(",")) {
				str = str.substring(0, str.length() - 1);
			}
			// 服务器上删除发布的视频，taskFinished 再提示
			DataLoader.getInstance().startTaskForResult(TaskType.FlipClassroom_VideoDelete, DataLoader.FLIP_VIDEO_URL + "delete", DataLoader.getInstance().getVideoDeleteParams(str), this);
		} else {
			// 只删除本地
			// 草稿
			new DraftTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// 列表
			if (mGridViewAdapterFinish != null) {
				mGridViewAdapterFinish.notifyDataSetChanged();
			}
			removeDialogCustom();
			Defines.showFlipDeleteDialog(mActivity, mDeleteNames, 3, null, null);
			mFragmentTopbarView.onSelect(null);
			if (mGridViewAdapterDrafts != null) {
				mGridViewAdapterDrafts.setIsSelectMode(false);
				mGridViewAdapterDrafts.notifyDataSetChanged();
			}
			if (mGridViewAdapterFinish != null) {
				mGridViewAdapterFinish.setIsSelectMode(false);
				mGridViewAdapterFinish.notifyDataSetChanged();
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	private JSONObject getLinkData() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date dt = new Date();
			// 此处拿的是视频列表中的字段，不是草稿保存的json字段
			DataDraftMsg draftMsg = new DataDraftMsg();
			draftMsg.setCreatetime(sdfs.format(dt));
			draftMsg.setTitle(sdf.format(dt) + " Draft#");
			draftMsg.setDescription("");
			draftMsg.setVideoid(MD5.getStringMD5String("" + dt.getTime()));
			draftMsg.setType("2");
			draftMsg.setStatus("2");
			draftMsg.refreshUserMsg();
			JSONObject obj = draftMsg.getJSONs();
			return obj;
		} catch (Exception e) {
			return null;
		}
	}

	/** 添加草稿,jsonOBJ 为空时为添加数据 不为空时编辑数据 */
	public void showAddLinkDraft(JSONObject jsonOBJ) {
		if (mCreateVideoDialog != null) {
			mCreateVideoDialog.dissmiss();
		}
		mCreateVideoDialog = new FilpClassRoomDialog(mActivity, 2);
		// edit模式
		mCreateVideoDialog.setLinkDraftData(jsonOBJ);
		mCreateVideoDialog.show();
		mCreateVideoDialog.setFinishListener(new FilpClassRoomDialog.FinishListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onFinish(int pun) {
				switch (pun) {
				// Saves the link draft with the entered title, description and link, then opens
				// the share screen with request 10004. mIsSaveLink makes the result handler create
				// the video without zipping or uploading.
				case 2:
					mIsSaveLink = true;

					try {
						mNeedShowObj = getLinkData();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						mNeedShowObj.put("create_time", sdf.format(new Date()));
						mNeedShowObj.put("title", mCreateVideoDialog.getTitleText());
						mNeedShowObj.put("description", mCreateVideoDialog.getDescriptionText());
						mNeedShowObj.put("vurl", mCreateVideoDialog.getLinkText());
						getUserMap().put(mNeedShowObj.optString("videoid"), mNeedShowObj.toString());
						saveDraftMsgMap();
					} catch (Exception e) {
					}
					/**
					 * **** 保存视频 ******
					 **/
					// 转发
					Intent intent = new Intent(mActivity, FlipShareActivity.class);
					// 判断激活创建视频成员
					intent.putExtra("CreateVideoMember", true);
					intent.putExtra("videoid", mNeedShowObj.optString("videoid"));
					intent.putExtra("title", mNeedShowObj.optString("title"));
					mActivity.startActivityForResult(intent, 10004);

					break;
				// Publishes the link at once with pub_type "1" without saving it as a draft. If
				// building the JSON throws, isFai stays true and no create request is sent.
				case 3:
					// 发布视频
					showDialogCustom();
					boolean isFai = true;
					JSONObject draftObj = getLinkData();
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						draftObj.put("create_time", sdf.format(new Date()));
						draftObj.put("title", mCreateVideoDialog.getTitleText());
						draftObj.put("description", mCreateVideoDialog.getDescriptionText());
						draftObj.put("vurl", mCreateVideoDialog.getLinkText());
						draftObj.put("pub_type", "1");
						mUpLoadVideoId = draftObj.optString("videoid");
						isFai = false;
					} catch (Exception e) {
						removeDialogCustom();
					}
					mCreateVideoDialog.dissmiss();
					if (isFai) {
						break;
					}
					// The create reply is handled in taskFinished under FlipClassroom_VideoCreate.
					showDialogCustom();
					createVideo(draftObj);
					break;
				}
			}
		});
	}

	@Override
	public void getHeaderView() {
		// Added as a non-selectable header; it holds both count bars and both grids.
		mHeaderView = ViewGroup.inflate(mActivity, R.layout.fragment_flpclassroom_home_mine_header, null);
		mListView.addHeaderView(mHeaderView, null, false);
		mViewNumbarDrafts = (ViewNumbar) mHeaderView.findViewById(R.id.view_flipclassroom_fragment_drafts_numbar);
		mViewNumbarFinish = (ViewNumbar) mHeaderView.findViewById(R.id.view_flipclassroom_fragment_finish_numbar);
		mViewNumbarDrafts.setTotalDesc(1);
		mViewNumbarFinish.setTotalDesc(2);
		mGridViewDrafts = (StaticGridView) mHeaderView.findViewById(R.id.group_flipclassroom_mine_drafts_gridview);
		mGridViewAdapterDrafts = new VideoListAdapter(mActivity, 1);
		mGridViewAdapterDrafts.setSelectMap(mSelectMap);
		mGridViewDrafts.setAdapter(mGridViewAdapterDrafts);
		mGridViewAdapterDrafts.setOnSelecteListener(new VideoListAdapter.OnSelecteListener() {

			@Override
			public void onSelect(JSONObject obj) {
				// Tapping an item toggles it in the shared selection by videoid.
				if (mSelectMap.containsKey(obj.optString("videoid"))) {
					mSelectMap.remove(obj.optString("videoid"));
				} else {
					mSelectMap.put(obj.optString("videoid"), obj);
				}
				if (mFragmentTopbarView != null) {
					mFragmentTopbarView.setSelectMode();
					// Delete and duplicate are enabled only while at least one item is selected.
					mFragmentTopbarView.setTopDeleteDuplicateEnable(mSelectMap.size() > 0);
				}
				if (mGridViewAdapterDrafts != null) {
					mGridViewAdapterDrafts.setSelectMap(mSelectMap);
					mGridViewAdapterDrafts.notifyDataSetChanged();
				}
			}
		});
		// Tapping a link draft reopens the link editor filled with that draft.
		mGridViewAdapterDrafts.setOnDraftLinkListener(new VideoListAdapter.OnDraftLinkListener() {

			@Override
			public void onDraftLink(JSONObject obj) {
				// 编辑
				showAddLinkDraft(obj);
			}
		});
		mGridViewFinish = (StaticGridView) mHeaderView.findViewById(R.id.group_flipclassroom_mine_finish_gridview);
		mGridViewAdapterFinish = new VideoListAdapter(mActivity, 2);
		mGridViewAdapterFinish.setSelectMap(mSelectMap);
		mGridViewFinish.setAdapter(mGridViewAdapterFinish);
		mGridViewAdapterFinish.setOnSelecteListener(new VideoListAdapter.OnSelecteListener() {

			@Override
			public void onSelect(JSONObject obj) {
				if (mSelectMap.containsKey(obj.optString("videoid"))) {
					mSelectMap.remove(obj.optString("videoid"));
				} else {
					mSelectMap.put(obj.optString("videoid"), obj);
				}
				if (mFragmentTopbarView != null) {
					mFragmentTopbarView.setSelectMode();
					mFragmentTopbarView.setTopDeleteDuplicateEnable(mSelectMap.size() > 0);
				}
				if (mGridViewAdapterFinish != null) {
					mGridViewAdapterFinish.setSelectMap(mSelectMap);
					mGridViewAdapterFinish.notifyDataSetChanged();
				}
			}
		});

		mGridViewFinish.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mFragmentTopbarView.getIsSelect()) {
					return;
				}
			}
		});
		// 长按执行
		mGridViewDrafts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Long press enters select mode and selects the pressed draft; it returns true in
				// every case so no click follows, and does nothing for an already selected item.
				if (mDataDraftsList == null || mDataDraftsList.length() == 0) {
					return true;
				}
				JSONObject obj = mDataDraftsList.optJSONObject(position);
				if (obj == null) {
					return true;
				}
				if (mSelectMap.containsKey(obj.optString("videoid"))) {
					return true;
				}
				// 开启
				if (mFragmentTopbarView != null) {
					mFragmentTopbarView.setSelectMode();
					mFragmentTopbarView.setTopDeleteDuplicateEnable(true);
				}
				mSelectMap.put(obj.optString("videoid"), obj);
				if (mGridViewAdapterDrafts != null) {
					mGridViewAdapterDrafts.setSelectMap(mSelectMap);
					mGridViewAdapterDrafts.setIsSelectMode(true);
					mGridViewAdapterDrafts.notifyDataSetChanged();
				}
				return true;
			}
		});
		// 长按执行
		mGridViewFinish.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Same as the drafts long press but indexes mDataFinishList.
				if (mDataFinishList == null || mDataFinishList.length() == 0) {
					return true;
				}
				JSONObject obj = mDataFinishList.optJSONObject(position);
				if (obj == null) {
					return true;
				}
				if (mSelectMap.containsKey(obj.optString("videoid"))) {
					return true;
				}
				// 开启
				if (mFragmentTopbarView != null) {
					mFragmentTopbarView.setSelectMode();
					mFragmentTopbarView.setTopDeleteDuplicateEnable(true);
				}
				mSelectMap.put(obj.optString("videoid"), obj);
				if (mGridViewAdapterFinish != null) {
					mGridViewAdapterFinish.setIsSelectMode(true);
					mGridViewAdapterFinish.setSelectMap(mSelectMap);
					mGridViewAdapterFinish.notifyDataSetChanged();
				}
				return true;
			}
		});
	}

	@Override
	public void getAdapter() {
		// The list body gets an empty ContentAdapter; all visible content is in the header grids.
		mListAdapter = new ContentAdapter();
	}

	@Override
	public void OnItemClickListener(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void OnRefreshListener() {
		new DraftTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		if (!Utils.isInternetAvaiable(mActivity)) {
			Defines.showMsgDialog(mActivity, R.string.internet_avaiable_false);
			if (mListView != null) {
				mListView.complete();
			}
			return;
		}
		getFinishList();
	}

	/** 我发布的视频 **/
	private void getFinishList() {
		// Reply arrives in taskFinished under FlipClassroom_VideoFinish_list.
		DataLoader.getInstance().startTaskForResult(TaskType.FlipClassroom_VideoFinish_list, DataLoader.FLIP_VIDEO_URL + "finish_list", DataLoader.getInstance().getVideoListParams(), this);
	}

	/** 上传后在服务器建立视频 **/
	private void createVideo(JSONObject videoObj) {
		// Registers the uploaded video on the server; taskFinished continues with sharing or a
		// list reload.
		DataLoader.getInstance().startTaskForResult(TaskType.FlipClassroom_VideoCreate, DataLoader.FLIP_VIDEO_URL + "create", DataLoader.getInstance().getVideoCreateParams(videoObj), this);
	}

	public void changeDraft() {
		// AsyncTask instances can run only once, so each reload builds a new DraftTask.
		new DraftTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** startUploadVideo **/
	public int startUpLoadFile(JSONObject needShowObj, String filePath, String videoID) {
		boolean isImgSuc = true, isVurlSuc = true;
		try {
			// 上传 img
			JSONObject obj = (JSONObject) Utils.startUploadFile(mActivity, filePath + "/coverImage.jpg");
			obj = obj.optJSONObject("data");
			needShowObj.put("img", obj.optString("src"));
		} catch (Exception e) {
			isImgSuc = false;
		}

		// img 失败时不再上传 vurl
		if (isImgSuc) {
			try {
				// 上传 vurl
				JSONObject obj = (JSONObject) Utils.startUploadFile(mActivity, filePath + ".zip");
				obj = obj.optJSONObject("data");
				needShowObj.put("vurl", obj.optString("src"));
			} catch (Exception e) {
				isVurlSuc = false;
			}
		}

		if (isImgSuc && isVurlSuc) {
			try {
				File file = new File(filePath + ".zip");
				if (file.exists())
					file.delete();
				// 移动文件夹
				this.mUpLoadVideoId = videoID;
				Utils.moveDirectory(filePath, CacheHandler.getInstance().getVideoDownloadDirs(mActivity).getAbsolutePath() + "/" + videoID);
				return 0;// 0 上传成功
			} catch (Exception e) {
				mIsNeedShare = false;
				removeDialogCustom();
				if (!isImgSuc) {
					return 1;
				} else if (!isVurlSuc) {
					// 删除 zip 不进行本地保存
					File file = new File(filePath + ".zip");
					if (file.exists())
						file.delete();
					return 2;
				} else {
					return 3;
				}
			}
		} else {
			mIsNeedShare = false;
			removeDialogCustom();
			if (!isImgSuc) {
				return 1;
			} else if (!isVurlSuc) {
				// 删除 zip 不进行本地保存
				File file = new File(filePath + ".zip");
				if (file.exists())
					file.delete();
				return 2;
			} else {
				return 3;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Result of the extended-info web page; handled whatever the resultCode. It saves the
		// draft with pub_type "1", zips its folder and uploads it in the background.
		if (requestCode == 10005) {
			showDialogCustom();
			AsyncTask asyncTask = new AsyncTask() {
				@Override
				protected Object doInBackground(Object... params) {
					try {
						mNeedShowObj.put("pub_type", "1");
						mNeedShowObj.put("title", mCreateVideoDialog.getTitleText());
						mNeedShowObj.put("description", mCreateVideoDialog.getDescriptionText());
						mNeedShowObj.put("localType", 0);
						getUserMap().put(mNeedShowObj.optString("videoid"), mNeedShowObj.toString());
						saveDraftMsgMap();
						// new file
						String filePath = CacheHandler.getInstance().getVideoDraftDirs(mActivity) + "/" + mNeedShowObj.optString("videoid");
						Utils.startZipFolder(filePath, filePath + ".zip");
						return startUpLoadFile(mNeedShowObj, filePath, mNeedShowObj.optString("videoid"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					// 1 and 2 show the matching failure message. 0 closes the dialog, reloads
					// drafts and creates the video. 3 only closes the dialog and reloads. A null
					// result, from an exception, also closes and reloads.
					if (result instanceof Integer) {
						switch ((Integer) result) {
						case 1:
							removeDialogCustom();
							Defines.showMsgDialog(mActivity, R.string.flipcr_upload_img_fail);
							break;
						case 2:
							removeDialogCustom();
							Defines.showMsgDialog(mActivity, R.string.flipcr_upload_zip_fail);
							break;
						default:
							mCreateVideoDialog.dissmiss();
							changeDraft();
							if ((Integer) result == 0) {
								createVideo(mNeedShowObj);
							}
							break;
						}
					} else {
						mCreateVideoDialog.dissmiss();
						// 改变草稿
						changeDraft();
					}
				}
			};
			// executeOnExecutor exists only from API 11, so older systems fall back to execute().
			if (Utils.getAndroidSDKVersion() >= 11) {
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				asyncTask.execute();
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == 10004 && data != null) {
			// share activity return
			mIsOnResult = true;
			showDialogCustom();
			if (mCreateVideoDialog != null) {
				mCreateVideoDialog.dissmiss();
			}
			// Share extras are read after a 500 ms delay on the main thread; zip and upload run off it.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mShareStudents = data.getStringExtra("student");
					mShareTeachers = data.getStringExtra("teacher");
					mShareTarget = data.getStringExtra("target");
					mShareExids = data.getStringExtra("exids");
					mIsNeedShare = true;
					new AsyncTask<Object, Object, Object>() {
						@Override
						protected Object doInBackground(Object... params) {
					try {
						// Shared videos get pub_type "2". A link draft has nothing to upload and
						// falls through to return 0; any other draft is zipped and uploaded and
						// returns the startUpLoadFile code.
						mNeedShowObj.put("pub_type", "2");
						if (mIsSaveLink) {
							mIsSaveLink = false;
						} else {
							String filePath = CacheHandler.getInstance().getVideoDraftDirs(mActivity) + "/" + mNeedShowObj.optString("videoid");
							Utils.startZipFolder(filePath, filePath + ".zip");
							return startUpLoadFile(mNeedShowObj, filePath, mNeedShowObj.optString("videoid"));
						}
					} catch (Exception e) {
						mIsNeedShare = false;
						removeDialogCustom();
						return null;
					}
							return 0;
						}

						@Override
						protected void onPostExecute(Object result) {
							// 0: 已上传（网址草稿不需上传），建立视频后再分享
							if (Integer.valueOf(0).equals(result)) {
								createVideo(mNeedShowObj);
							} else if (result != null) {
								Defines.showMsgDialog(mActivity, (Integer) result == 1 ? R.string.flipcr_upload_img_fail : R.string.flipcr_upload_zip_fail);
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}, 500);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mIsFirstLoad) {
			mIsFirstLoad = false;
			return;
		}

		if (mIsOnResult) {
			// onActivityResult 之后不需要执行 changeDraft
			mIsOnResult = false;
			return;
		}
		// 默认数据
		if (mGridViewDrafts != null && !mIsNeedShowPublish) {
			changeDraft();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops MessageManager from delivering 52/53 messages to this fragment.
		MessageManager.getInstance().removeHandlerListenner(mHandler);
	}

	/**
	 * DataLoader callback for every request started here. A null or Error result only closes the
	 * progress dialog, stops the refresh and shows any error message.
	 */
	public void taskFinished(TaskType task, Object result) {
		if (result == null) {
			removeDialogCustom();
			if (mListView != null) {
				mListView.complete();
			}
			return;
		}
		if (result instanceof Error) {
			removeDialogCustom();
			if (mListView != null) {
				mListView.complete();
			}
			String s = ((Error) result).getMessage();
			if (!Utils.isTextEmpty(s)) {
				Defines.showMsgDialog(mActivity, s);
			}
			return;
		}
		switch (task) {
		case FlipClassroom_VideoFinish_list:
			if (mListView != null) {
				mListView.complete();
			}
			// Reset first so a reply without a data array empties the grid and shows 0.
			mDataFinishList = null;
			if (result instanceof JSONObject) {
				JSONObject jsonObj = (JSONObject) result;
				if (jsonObj.has("data")) {
					mDataFinishList = jsonObj.optJSONArray("data");
				}
			}
			mGridViewAdapterFinish.setVideoList(mDataFinishList);
			mGridViewAdapterFinish.notifyDataSetChanged();
			mViewNumbarFinish.setListNum(mDataFinishList == null ? 0 : mDataFinishList.length());
			removeDialogCustom();
			break;
		case FlipClassroom_VideoDelete:
			// 显示双重删除
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// 重置刷新
					removeDialogCustom();
					mListView.startRefresh();
					Defines.showFlipDeleteDialog(mActivity, mDeleteNames, 3, null, null);
					mFragmentTopbarView.onSelect(null);
					mSelectMap.clear();
					if (mGridViewAdapterDrafts != null) {
						mGridViewAdapterDrafts.setIsSelectMode(false);
						mGridViewAdapterDrafts.notifyDataSetChanged();
					}
					if (mGridViewAdapterFinish != null) {
						mGridViewAdapterFinish.setIsSelectMode(false);
						mGridViewAdapterFinish.notifyDataSetChanged();
					}
				}
			}, 1000);
			break;
		case FlipClassroom_VideoVideo_has_ex:
			JSONObject jsonObj;
			// A reply without data still sets an empty array so the adapter never keeps stale
			// extended-info flags.
			if (result instanceof JSONObject && (jsonObj = (JSONObject) result).has("data")) {
				mDraftExList = jsonObj.optJSONArray("data");
			} else {
				mDraftExList = new JSONArray();
			}
			if (mGridViewAdapterDrafts != null) {
				mGridViewAdapterDrafts.setDraftExList(mDraftExList);
				mGridViewAdapterDrafts.notifyDataSetChanged();
			}
			break;
		case FlipClassroom_VideoShare:
			// After sharing, reloads drafts and, if online, the published list with the progress
			// dialog shown.
			new DraftTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			if (!Utils.isInternetAvaiable(mActivity)) {
				removeDialogCustom();
				Defines.showMsgDialog(mActivity, R.string.internet_avaiable_false);
				if (mListView != null) {
					mListView.complete();
				}
				return;
			}
			showDialogCustom();
			getFinishList();
			break;
		case FlipClassroom_VideoCreate:
			// After a create, the published draft is removed from the draft map and saved. With
			// mIsNeedShare the share request is sent first, built from mNeedShowObj and the share
			// fields, before mNeedShowObj is cleared; otherwise the published list is reloaded
			// when online.
			showDialogCustom();
			if (mIsNeedShare) {
				mIsNeedShare = false;
				DataLoader.getInstance().startTaskForResult(TaskType.FlipClassroom_VideoShare, DataLoader.FLIP_VIDEO_URL + "share",
						DataLoader.getInstance().getVideoShareParams(mNeedShowObj.optString("videoid"), mShareTeachers, mShareStudents, mShareTarget, mShareExids), this);
				if (getUserMap().size() == 0) {
					getUserMap().clear();
				} else {
					getUserMap().remove(mNeedShowObj.optString("videoid"));
				}
				saveDraftMsgMap();
				mNeedShowObj = null;
				changeDraft();
			} else {
				if (getUserMap().size() == 0) {
					getUserMap().clear();
				} else {
					try {
						getUserMap().remove(mNeedShowObj.optString("videoid"));
					} catch (Exception e) {

					}
				}
				saveDraftMsgMap();
				changeDraft();
				if (!Utils.isInternetAvaiable(mActivity)) {
					Defines.showMsgDialog(mActivity, R.string.internet_avaiable_false);
					if (mListView != null) {
						mListView.complete();
					}
					removeDialogCustom();
					return;
				}
				getFinishList();
			}
			break;

		}
	}

	/** 存草稿信息 **/
	private void getDraftMsgMap() {
		if (mActivity == null) {
			return;
		}
		mAllMap = VideoDraftMsgHandler.getInstance().getVideoDraftMsgMap(mActivity);
		if (mAllMap == null || mAllMap.size() == 0 || !mAllMap.containsKey(VideoDraftMsgHandler.getInstance().getUserMsg())) {
			mUserMap = new HashMap<String, String>();
			mAllMap.put(VideoDraftMsgHandler.getInstance().getUserMsg(), mUserMap);
		} else {
			mUserMap = mAllMap.get(VideoDraftMsgHandler.getInstance().getUserMsg());
		}
	}

	/**
	 * 获取视频草稿
	 **/
	class DraftTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// 得到当前用户所有草稿信息
			getDraftMsgMap();
			// 加载草稿箱
			mDataDraftsList = new JSONArray();
			for (String key : getUserMap().keySet()) {
				String s = getUserMap().get(key);
				if (Utils.isTextEmpty(s)) {
					continue;
				}
				try {
					JSONObject jsonObj = new JSONObject(s);
					mDataDraftsList.put(jsonObj);
					// Case-insensitive match of the id from message 52; the match becomes
					// mNeedShowObj and the id is cleared so it matches once.
					if (!Utils.isTextEmpty(mPublishVideoId) && jsonObj.optString("videoid").equalsIgnoreCase(mPublishVideoId)) {
						mNeedShowObj = jsonObj;
						mPublishVideoId = null;
					}
				} catch (Exception e) {
					continue;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// 草稿列表
			getDraftList();
			getDraftExList();
			// A pending publish whose draft was not found is dropped silently.
			if (mIsNeedShowPublish) {
				mIsNeedShowPublish = false;
				if (mNeedShowObj == null) {
					return;
				}
				if (mCreateVideoDialog != null) {
					mCreateVideoDialog.dissmiss();
				}
				mCreateVideoDialog = new FilpClassRoomDialog(mActivity, 1);
				mCreateVideoDialog.setPublishData(mNeedShowObj);
				mCreateVideoDialog.show();
				mCreateVideoDialog.setFinishListener(new FilpClassRoomDialog.FinishListener() {
					@Override
					public void onFinish(int pun) {
						switch (pun) {
						// Publish now: saves the edited title and description with pub_type "1",
						// zips and uploads the draft folder, then handles the code as in the
						// request 10005 branch of onActivityResult.
						case 0:
							showDialogCustom();
							AsyncTask asyncTask = new AsyncTask() {
								@Override
								protected Object doInBackground(Object... params) {
									try {
										mNeedShowObj.put("pub_type", "1");
										mNeedShowObj.put("title", mCreateVideoDialog.getTitleText());
										mNeedShowObj.put("description", mCreateVideoDialog.getDescriptionText());
										mNeedShowObj.put("localType", 0);
										getUserMap().put(mNeedShowObj.optString("videoid"), mNeedShowObj.toString());
										saveDraftMsgMap();
										// new file
										String filePath = CacheHandler.getInstance().getVideoDraftDirs(mActivity) + "/" + mNeedShowObj.optString("videoid");
										Utils.startZipFolder(filePath, filePath + ".zip");
										return startUpLoadFile(mNeedShowObj, filePath, mNeedShowObj.optString("videoid"));
									} catch (Exception e) {
										e.printStackTrace();
									}
									return null;
								}

								@Override
								protected void onPostExecute(Object result) {
									if (result instanceof Integer) {
										switch ((Integer) result) {
										case 1:
											removeDialogCustom();
											Defines.showMsgDialog(mActivity, R.string.flipcr_upload_img_fail);
											break;
										case 2:
											removeDialogCustom();
											Defines.showMsgDialog(mActivity, R.string.flipcr_upload_zip_fail);
											break;
										default:
											mCreateVideoDialog.dissmiss();
											changeDraft();
											if ((Integer) result == 0) {
												createVideo(mNeedShowObj);
											}
											break;
										}
									} else {
										mCreateVideoDialog.dissmiss();
										// 改变草稿
										changeDraft();
									}
								}
							};
							if (Utils.getAndroidSDKVersion() >= 11) {
								asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								asyncTask.execute();
							}
							break;
						// Opens the extended-info web page with the videoid, subject, grade, ebook
						// code and UTF-8 encoded title; its result (request 10005) runs the
						// upload.
						case 1:
							// 完善拓展信息
							try {
								// 跳转拓展
								Intent intent = new Intent(mActivity, WebViewActivity.class);
								intent.putExtra("url", "https://app.publisher.example/fc/mobile/filpclassroom/video/ex_add?videoid="
										+ mNeedShowObj.optString("videoid") + "&subjectcode=" + DataLoader.getInstance().openedEbookBean.subjectcode + "&gradecode="
										+ DataLoader.getInstance().openedEbookBean.ebookusedgradescode + "&ebookcode=" + DataLoader.getInstance().getCurrentEbookcode() + "&title="
										+ URLEncoder.encode(mNeedShowObj.optString("title"), "UTF-8") + "&pub_type=");
								mActivity.startActivityForResult(intent, 10005);
							} catch (Exception e) {
							}
							break;
						// Saves the edits and opens the share screen; its result (request 10004)
						// uploads, creates and shares.
						case 2:
							// edit
							try {
								mNeedShowObj.put("title", mCreateVideoDialog.getTitleText());
								mNeedShowObj.put("description", mCreateVideoDialog.getDescriptionText());
								mNeedShowObj.put("localType", 0);
								getUserMap().put(mNeedShowObj.optString("videoid"), mNeedShowObj.toString());
								saveDraftMsgMap();
							} catch (Exception e) {
							}
							// 转发
							Intent intent = new Intent(mActivity, FlipShareActivity.class);
							// 判断激活创建视频成员
							intent.putExtra("CreateVideoMember", true);
							intent.putExtra("videoid", mNeedShowObj.optString("videoid"));
							intent.putExtra("title", mNeedShowObj.optString("title"));
							mActivity.startActivityForResult(intent, 10004);
							break;
						}
					}
				});
			}
		}
	}

	/**
	 * Loads the draft maps on first use so callers always get the current user's map.
	 */
	private HashMap<String, String> getUserMap() {
		if (mUserMap == null) {
			getDraftMsgMap();
		}
		return mUserMap;
	}

	/**
	 * Writes the whole map for all users, not only the current user's entries.
	 */
	private void saveDraftMsgMap() {
		VideoDraftMsgHandler.getInstance().saveAllUserDraftMap(mActivity, mAllMap);
	}
}
