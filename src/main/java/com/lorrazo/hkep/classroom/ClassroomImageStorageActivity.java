/*
 * Shows every student in the class as a grid cell with their saved screenshot thumbnail, avatar,
 * student number, localized name and online/book-state icons, all read from the shared student
 * list and the screenshot folder. Tapping a cell with a screenshot opens the full image in a
 * full-screen popup that closes on tap, and the delete action empties the screenshot folder on a
 * background thread before refreshing the grid. A Handler registered with InteractionControler
 * rebinds the grid when it gets message 1 or 10, and it is unregistered in onDestroy. Column count
 * and cell width come from getScreenWidth and are recomputed on rotation.
 */
package com.lorrazo.hkep.classroom;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrarix.CacheHandler;
import com.priledor.PopupViewClassroomNotify;
import com.priledor.photoview.PhotoView;
import com.priledor.photoview.PhotoViewAttacher;
import com.model.DataLoader;
import com.model.Defines;
import com.model.ImageLoaderConfigs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.ContentAdapter;
import com.util.GridViewWithHeaderAndFooter;
import com.util.Thumbnail;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.toBean.MemberBean;
import com.lorrazo.hkep.db.bean.toBean.NameZY;
import com.lorrazo.hkep.xmpp.InteractionControler;

import java.io.File;
import java.util.ArrayList;

public class ClassroomImageStorageActivity extends ClassroomBaseActivity {

	GridViewWithHeaderAndFooter mGridview;

	Handler mHandler;
	int mScreenWidth;// 屏幕寬度
	int mItemWidth;// 每個item顯示圖片 item的寬度
	/**
	 * The starting value 5 is replaced in getScreenWidth with 4 (landscape) or 3 (portrait) before
	 * the adapter is set.
	 */
	int mNumColumns = 5;//GridView的列數
	PopupWindow mPopupImage;
	View mPopupImageView;
	PhotoView mPhotoView;

	PopupViewClassroomNotify mPopupViewClassroomNotify;

	ContentAdapter mAdapter;
	public ArrayList<MemberBean.StudentBean> studentBeenList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classroom_imagestorage);
		setTitleText(R.string.classroom_imagestorage_title);

		findViewById(R.id.openfiresignallamp).setVisibility(View.VISIBLE);
		findViewById(R.id.group_delete).setVisibility(View.VISIBLE);
		// The same list object DataLoader holds; the adapter reads it on every getCount/getView,
		// so later changes to it show after notifyDataSetChanged.
		studentBeenList = DataLoader.getInstance().studentBeenList;
		initConvertView();
	}

	private void initConvertView() {

		//初始化所有学生不在线
		InteractionControler.getInstance().mOnlineMap.clear();
		mGridview = (GridViewWithHeaderAndFooter) this.findViewById(R.id.group_member_gridView);
		// Must run before setAdapter so mItemWidth is set for the first getView; mGridview is
		// already assigned, so the column count is applied here too.
		getScreenWidth();
		//设置顶部空白20dp
		AbsListView.LayoutParams paramsHeaderView = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, Utils.dipToPixels(this, 20));
		View headerView = new View(this);
		headerView.setLayoutParams(paramsHeaderView);
		// The spacers are passed as not selectable (false), so taps on them give no item click.
		mGridview.addHeaderView(headerView, null, false);

		//设置底部空白20dp
		AbsListView.LayoutParams paramsFooterView = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, Utils.dipToPixels(this, 20));
		View footerView = new View(this);
		footerView.setLayoutParams(paramsFooterView);
		mGridview.addFooterView(footerView, null, false);

		mGridview.setAdapter(mAdapter = new ContentAdapter() {

			@Override
			public int getCount() {
				// An absent or empty list gives zero cells instead of failing.
				return studentBeenList != null && studentBeenList.size() > 0 ? studentBeenList.size() : 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				if (null == convertView) {
					convertView = ViewGroup.inflate(ClassroomImageStorageActivity.this, R.layout.listcell_imagestorage, null);
				}
				//设置每个item的宽度 和高度
				int itemWidth = mItemWidth;
				// Cells are 40dp shorter than they are wide; at density 2 a 310px cell becomes 310
				// - 80 = 230px high.
				int itemHeight = itemWidth - Utils.dipToPixels(ClassroomImageStorageActivity.this, 40);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemWidth, itemHeight);
				// Layout params are reset on every bind so recycled cells pick up the new width
				// after rotation.
				convertView.setLayoutParams(params);
				MemberBean.StudentBean object = studentBeenList.get(position);
				if (null != object) {

					// The screenshot path is "<folder>/<membercode lowercased>.jpg", as the sender's
					// XMPP account names it. onItemClick builds the same path, and
					// onImageDeleteClick empties this folder.
					String imgpath = CacheHandler.getInstance().getScreenShotFolder(ClassroomImageStorageActivity.this).getAbsolutePath() + "/" + object.getMembercode().toLowerCase() + ".jpg";
					File scFile = new File(imgpath);
					// The else branch clears the image so a recycled cell does not keep the
					// previous student's screenshot.
					if (scFile.exists()) {
						Bitmap bmp = Thumbnail.getBitmap(imgpath, 340, 200);
						((ImageView) convertView.findViewById(R.id.imageview_screenshot)).setImageBitmap(bmp);
					} else {
						((ImageView) convertView.findViewById(R.id.imageview_screenshot)).setImageBitmap(null);
					}
					// 设置学生全部信息
					ImageLoader.getInstance().displayImage(object.getMemberavatar(),
							((ImageView) convertView.findViewById(R.id.imageview_member_avatar)),
							ImageLoaderConfigs.displayImageOptionsUserBg);
					// The number view is hidden when the student number is empty, and the text is
					// still set either way.
					if (Utils.isTextEmpty(object.studentno)) {
						convertView.findViewById(R.id.textview_member_stuno).setVisibility(View.GONE);
					} else {
						convertView.findViewById(R.id.textview_member_stuno).setVisibility(View.VISIBLE);
					}
					((TextView) convertView.findViewById(R.id.textview_member_stuno)).setText(object.studentno);
					NameZY membername = object.membername;
					if (null != membername) {
						((TextView) convertView.findViewById(R.id.textview_member_name)).setText(Defines.isLanguageZh(ClassroomImageStorageActivity.this) ? membername.zh : membername.en);
					}

					// Offline/no-books icons are set first, so any online type other than 102–104
					// shows the student as offline.
					convertView.findViewById(R.id.view_bookstatus).setBackgroundResource(R.drawable.no_books_classroommanagement);
					convertView.findViewById(R.id.view_online).setBackgroundResource(R.drawable.offline_student_classroommanagement);
					//根据状态刷新信息在线状态类型 已在线 旧课本学生 已在线 新课本学生
					switch (InteractionControler.getInstance().getOnlineType(object.membercode)) {
						// 101 repeats the defaults; 102 shows online with no books, 103 online
						// with updated books, 104 online with latest books.
						case 101:
							convertView.findViewById(R.id.view_online).setBackgroundResource(R.drawable.offline_student_classroommanagement);
							convertView.findViewById(R.id.view_bookstatus).setBackgroundResource(R.drawable.no_books_classroommanagement);
							break;
						case 102:
							convertView.findViewById(R.id.view_online).setBackgroundResource(R.drawable.online_student_classroommanagement);
							convertView.findViewById(R.id.view_bookstatus).setBackgroundResource(R.drawable.no_books_classroommanagement);
							break;
						case 103:
							convertView.findViewById(R.id.view_online).setBackgroundResource(R.drawable.online_student_classroommanagement);
							convertView.findViewById(R.id.view_bookstatus).setBackgroundResource(R.drawable.updated_books_classroommanagement);
							break;
						case 104:
							convertView.findViewById(R.id.view_online).setBackgroundResource(R.drawable.online_student_classroommanagement);
							convertView.findViewById(R.id.view_bookstatus).setBackgroundResource(R.drawable.latest_books_classroommanagement);
							break;
					}
				}
				return convertView;
			}
		});
		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Guards against clicks while the list is absent or empty.
				if (null == studentBeenList || studentBeenList.size() == 0) {
					return;
				}

				MemberBean.StudentBean object = studentBeenList.get(position);
				String imgpath = CacheHandler.getInstance().getScreenShotFolder(ClassroomImageStorageActivity.this).getAbsolutePath() + "/" + object.membercode.toLowerCase() + ".jpg";
				File scFile = new File(imgpath);
				// Cells without a saved screenshot do nothing on tap.
				if (scFile.exists()) {
					showPopupImage(view, imgpath);
				}

			}
		});

		// Created on the main thread in onCreate, so handleMessage runs on the UI thread; only
		// what 1 and 10 trigger a rebind, and every other code is ignored.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 1:
					case 10:
						if (null != mAdapter) {
							mAdapter.notifyDataSetChanged();
						}
						break;
				}
			}
		};

		// Pairs with removeHandlerListenner in onDestroy; without that call the controller would
		// keep posting to a finished activity.
		InteractionControler.getInstance().setHandlerListenner(mHandler, false);
		// 檢查學生書況
		InteractionControler.getInstance().checkStudentsBookState();

	}

	/**
	 * Builds a new popup and PhotoView on every call. The image is decoded from the file at full
	 * resolution, not via Thumbnail, so PhotoView can zoom it, and tapping the image dismisses the
	 * popup.
	 */
	private void showPopupImage(View v, String filePath) {
		mPopupImageView = ViewGroup.inflate(ClassroomImageStorageActivity.this, R.layout.popup_imagestorage, null);
		mPhotoView = (PhotoView) mPopupImageView.findViewById(R.id.photoview);
		mPopupImage = new PopupWindow(mPopupImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Focusable plus a background drawable lets the back key and outside touches dismiss the
		// popup.
		mPopupImage.setFocusable(true);
		mPopupImage.setOutsideTouchable(true);
		mPopupImage.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 0, 0, 0)));
		mPhotoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

			@Override
			public void onViewTap(View view, float x, float y) {
				if (null != mPopupImage) mPopupImage.dismiss();
			}
		});
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		mPhotoView.setImageBitmap(bitmap);

		mPopupImage.showAtLocation(v, Gravity.CENTER, 0, 0);
		mPopupImage.update();
	}


	@Override
	public void onImageDeleteClick(View v) {
		// Shows the progress dialog, then deletes every file in the screenshot folder off the UI
		// thread. 500ms after it finishes, the dialog is removed and the grid rebinds, and each
		// cell then shows no screenshot because its file is gone.
		showDialogCustom();
		AsyncTask<Object, Integer, Object> asyncTask = new AsyncTask<Object, Integer, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				CacheHandler.getInstance().deleteFileInDir(CacheHandler.getInstance().getScreenShotFolder(ClassroomImageStorageActivity.this).getAbsolutePath());
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// onPostExecute runs on the main thread, so this Handler and its delayed runnable
				// also run there.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						removeDialogCustom();
						if (null != mAdapter) {
							mAdapter.notifyDataSetChanged();
						}
					}
				}, 500);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
		};
		// The thread-pool executor lets the deletion run alongside other AsyncTasks instead of
		// waiting in the serial queue.
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void onIfmClick(View v) {

		// Only the view_ifm button acts; the notify popup is created once and reused on later
		// clicks.
		if (v.getId() == R.id.view_ifm) {// 顯示通知
			if (null == mPopupViewClassroomNotify) {
				mPopupViewClassroomNotify = new PopupViewClassroomNotify(this);
			}
			mPopupViewClassroomNotify.showPopupView(ClassroomImageStorageActivity.this, v, 1);
		}
	}

	/**
	 * Cell width is the screen width divided by the column count, minus spacing: a 1080px portrait
	 * screen at density 2 gives 1080/3 - 50 = 310px, and a 1920px landscape screen gives 1920/4 -
	 * 40 = 440px.
	 */
	private void getScreenWidth() {
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.mNumColumns = 4;//GridView的列数
			mItemWidth = (mScreenWidth / mNumColumns) - Utils.dipToPixels(this,20);
		} else {
			this.mNumColumns = 3;//GridView的列数
			mItemWidth = (mScreenWidth / mNumColumns) - Utils.dipToPixels(this,25);
		}

		if(null != mGridview)
		{
			mGridview.setNumColumns(mNumColumns);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getScreenWidth();
		if (null != mAdapter) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != mHandler) {
			InteractionControler.getInstance().removeHandlerListenner(mHandler);
		}
	}


}
