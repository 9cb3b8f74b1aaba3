/*
 * Builds a search panel that is attached to the given frame layout, starts out of view, and slides
 * in and out with a Scroller animation. Pressing search or Enter in the text field runs SearchTask
 * on a background thread, which asks the reader view's core for matches. When the task finishes,
 * its result replaces mResultArray and the list redraws, coloring the key inside each snippet.
 * Tapping a result moves the reader to the page found by name unless checkOrderStatus blocks it.
 * setReaderView must be called before a search or a result tap, because both use mReaderView.
 */
package com.priledor.sidebar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.model.DataLoader;
import com.model.Defines;
import com.galmevia.view.MUPDFReaderView;
import com.galmevia.view.data.SearchItem;
import com.util.ContentAdapter;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.xmpp.InteractionControler;

import java.util.ArrayList;

import org.json.JSONObject;

public class SearchHandler {
	private Handler handler;
	
	Context mContext;
	
	/**
	 * Slide duration in milliseconds, passed to Scroller.startScroll for both opening and closing.
	 */
	int mDuration = 200;
	/**
	 * Slide distance in dp. It matches the 340 dp panel width in initConvertView, so the panel
	 * moves exactly its own width.
	 */
	final int MoveWidth = 340;
	FrameLayout mMainLayout;
	
	View mConvertView;
	MoveLayout mMoveLayout;
	
	/**
	 * Null until the first search finishes, then replaced by each finished SearchTask; the adapter
	 * and the item click listener both read it.
	 */
	public ArrayList<SearchItem> mResultArray;
	private MUPDFReaderView mReaderView;
	ListView mListView;
	ContentAdapter mListAdapter;
	SearchTask mSearchTask;
	/**
	 * Set when a search is submitted; the adapter also uses it to place the colored span, so
	 * highlights follow the last submitted key.
	 */
	public String mSearchKey;
	
	JSONObject mEBookObj;
	
	public OnSearchHandlerListener searchHandlerListener;
	
	/**
	 * Flipped together with MoveLayout.isFull when a slide starts, not when it ends.
	 */
	boolean isShowView = false;

	/**
	 * The panel is built and added to mainLayout right away, so mainLayout must not be null.
	 */
	public SearchHandler(Context context, FrameLayout mainLayout) {
		super();
		this.mContext = context;
		this.mMainLayout = mainLayout;
		initConvertView(mContext);
	}
	
	public void setEBookObj(JSONObject eBookObj) {
		this.mEBookObj = eBookObj;
	}
	
	public void setReaderView(MUPDFReaderView readerView) {
		this.mReaderView = readerView;
	}
	
	public void setOnSearchHandlerListener(OnSearchHandlerListener onSearchHandlerListener) {
		this.searchHandlerListener = onSearchHandlerListener;
	}
	
	/**
	 * Toggles the panel between open and closed; calls made while a slide is still running are
	 * ignored.
	 */
	public void moveView() {
		if (mMoveLayout != null) {
			mMoveLayout.moveView();
		}
	}
	
	public boolean getIsShowView() {
		return isShowView;
	}
	
	private void initConvertView(Context context) {
		mConvertView = ViewGroup.inflate(context, R.layout.view_pdfsearch, null);
		mMoveLayout = new MoveLayout(context, Utils.dipToPixels(context, MoveWidth));
		
		// The panel is 340 dp wide at full height inside the slider; the slider is pinned to the
		// right edge with 70 dp top and 75 dp bottom margins.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dipToPixels(context, 340), ViewGroup.LayoutParams.MATCH_PARENT);
		mMoveLayout.addView(mConvertView, params);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(Utils.dipToPixels(context, 340), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
		params2.topMargin = Utils.dipToPixels(context, 70);
		params2.bottomMargin = Utils.dipToPixels(context, 75);
		mMainLayout.addView(mMoveLayout, params2);
		
		// Scrolling the content by minus its width draws it to the right, outside the slider. At
		// density 2, 340 dp is 680 px, so scrollX becomes -680 and the panel starts hidden.
		mMoveLayout.scrollBy(-Utils.dipToPixels(context, MoveWidth), 0);

		mListView = (ListView) mConvertView.findViewById(R.id.listview);
		mListAdapter = new ContentAdapter() {
			
			@Override
			public int getCount() {
				if (mResultArray == null || mResultArray.size() == 0) {
					return 0;
				}
				return mResultArray.size();
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;
				if (convertView == null) {
					view = LayoutInflater.from(mContext).inflate(R.layout.view_pdfsearch_cell, null);
				} else {
					view = convertView;
				}
				if (mResultArray == null || mResultArray.size() == 0) {
					return view;
				}
				SearchItem item = mResultArray.get(position);
				TextView textview_name = (TextView) view.findViewById(R.id.textview_name);
				textview_name.setText(item.pageName);
				
				String str = item.content;
				// Case-insensitive test for whether the key appears in the snippet. The span
				// starts at item.index - 1, so item.index is read as a one-based offset: index 5
				// with key "cell" colors characters 4 to 7.
				if (str.toLowerCase().indexOf(mSearchKey.toLowerCase()) != -1) {
					SpannableString spannableString = new SpannableString(str);
					spannableString = new SpannableString(str);
					// Opaque red text over the matched characters; SPAN_EXCLUSIVE_EXCLUSIVE keeps
					// the span from growing.
					spannableString.setSpan(
							new ForegroundColorSpan(Color.argb(0xFF, 0xE7, 0x43, 0x3B)), 
							item.index - 1, item.index - 1 + mSearchKey.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					TextView textview_name2 = (TextView) view.findViewById(R.id.textview_content);
					textview_name2.setText(spannableString);
				} else {
					TextView textview_name2 = (TextView) view.findViewById(R.id.textview_content);
					textview_name2.setText(str);
				}
				
				return view;
			}
		};
		mListView.setAdapter(mListAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A true result from checkOrderStatus stops the jump entirely.
				if (checkOrderStatus()) {
					return;
				}
				if (mResultArray == null || mResultArray.size() == 0) {
					return;
				}
				SearchItem item = mResultArray.get(position);
				if (item == null) {
					return;
				}
				// The core turns the page name into a view index, and the reader only moves when
				// that index differs from the current page.
				int index = mReaderView.getCore().getBookIndex(item.pageName);
				if (index == mReaderView.getCurrentPosition()) {
					return;
				}
				if (mReaderView.getCurrentPosition() != index) {
					mReaderView.setDisplayedViewIndex(index);
				}
			}
		});
		
		// Clears the query; the text watcher below then hides this button.
		mConvertView.findViewById(R.id.view_x).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((EditText)mConvertView.findViewById(R.id.editview)).setText("");
			}
		});
		// Closes the panel and then clears the search highlight.
		mConvertView.findViewById(R.id.group_move).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeView();
				
				//去高亮
				cancelSearchHighlight();
			}
		});
		((EditText)mConvertView.findViewById(R.id.editview)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	// Fires on the IME search action or an Enter key event, and always returns true so
	        	// the editor consumes the event. A blank key starts no task.
	        	if (actionId == EditorInfo.IME_ACTION_SEARCH ||
	                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
	        		mSearchKey = ((EditText)mConvertView.findViewById(R.id.editview)).getText().toString();
	        		if (Utils.isTextEmpty(mSearchKey)) {
	        			return true;
	        		}
		        	SearchTask task = new SearchTask();
		        	// mSearchKey is read again in doInBackground, and mSearchTask keeps only the
		        	// most recent task, which release cancels.
		        	mSearchTask = task;
		        	// On API 11 and later the task runs on the shared thread pool, so searches can
		        	// run in parallel; older versions use execute().
		        	if (Utils.getAndroidSDKVersion() >= 11) {
		        		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		        	}else {
		        		task.execute();
		        	}
	            }
	            return true;
	        }
	    });
		((EditText)mConvertView.findViewById(R.id.editview)).addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button is shown only while the field holds text.
				String keywords = ((EditText)mConvertView.findViewById(R.id.editview)).getText().toString();
				if (Utils.isTextEmpty(keywords)) {
					mConvertView.findViewById(R.id.view_x).setVisibility(View.GONE);
				} else {
					mConvertView.findViewById(R.id.view_x).setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	public void cancelSearchHighlight() {
		
	}
	
	/**
	 * Returns false for teacher members, who are never blocked. Otherwise it returns the
	 * InteractionControler check for 2, and callers treat true as blocked.
	 */
	private boolean checkOrderStatus() {
		if (DataLoader.getInstance().isMemberTeacher()) {
			return false;//老师会员不受限制
		}
		return InteractionControler.getInstance().checkOrderStatus(2);
	}
	
	class SearchTask extends AsyncTask {
		/**
		 * Captures mContext when the task is created, for use on the background thread.
		 */
		Context context = mContext;

		@Override
		protected Object doInBackground(Object... params) {
			// Without a core the old mResultArray is returned, so the list keeps its previous
			// results.
			if (mReaderView.getCore() != null) {
				return mReaderView.getCore().searchText(context, mSearchKey);
			}
			return mResultArray;
		}
		
		/**
		 * Runs on the UI thread. It hides the spinner, redraws the list from what doInBackground
		 * returned, and notifies the listener. A null or empty result also shows the psfsearch_null
		 * message.
		 */
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Unchecked cast; the list the core returned becomes the adapter's data as is.
			mResultArray = (ArrayList<SearchItem>) result;
			mConvertView.findViewById(R.id.loading).setVisibility(View.GONE);
			if (mListAdapter != null) {
				mListAdapter.notifyDataSetChanged();
				
				if (searchHandlerListener != null) {
					searchHandlerListener.searchListen();
				}
			}
			
			if (mResultArray == null || mResultArray.size() == 0) {
				Defines.showMsgDialog(mContext, R.string.psfsearch_null);
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background search and shows the loading indicator
			// that onPostExecute hides.
			mConvertView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * MoveLayout.closeView slides only when the panel is open, but closedListen fires on every
	 * call while the slider exists.
	 */
	public void closeView() {
		if (mMoveLayout != null) {
			mMoveLayout.closeView();
			
			if (searchHandlerListener != null) {
				searchHandlerListener.closedListen();
			}
		}
	}
	
	/**
	 * After this call mContext and the views are null, so the handler cannot be reused.
	 * cancel(false) lets a running search finish, but AsyncTask then skips onPostExecute.
	 */
	public void release() {
		if (mMainLayout != null) {					
			mMoveLayout.removeView(mConvertView);
			mMainLayout.removeView(mMoveLayout);

			mMoveLayout = null;
			mMainLayout = null;
		}

		if (handler != null) {
			InteractionControler.getInstance().removeHandlerListenner(handler);
		}
		handler = null;
		
		searchHandlerListener = null;
		if (mSearchTask != null) {
			mSearchTask.cancel(false);
		}
		mContext = null;
	}
	
	
	/**
	 * LinearLayout that slides its content horizontally by dis pixels, moving its scroll position
	 * through a Scroller.
	 */
	class MoveLayout extends LinearLayout {
		Scroller scroller = null;
		OnListener onListener;
		
		/**
		 * isFull is true from the start of an opening slide; isMoving blocks a new toggle until
		 * computeScroll sees the Scroller finish.
		 */
		boolean isFull = false;
		boolean isMoving = false;
		float lastX, lastY;
		
		int dis;
		
		public MoveLayout(Context context, int dis) {
			super(context);
			
			scroller = new Scroller(context);
			this.dis = dis;
		}
		
		public void setOnListener(OnListener onListener) {
			this.onListener = onListener;
		}
		
		public void closeView() {
			if (isFull) {
				moveView();
			}
		}
		
		/**
		 * Hides the soft keyboard first, which requires the handler's context to be an Activity.
		 * With dis 680, opening scrolls from -680 to 0, and closing scrolls from the current x (0)
		 * to -680.
		 */
		public void moveView() {
			if (!isMoving) {
				isMoving = true;
				//键盘去除
				Utils.removeSoftKeyboard((Activity) SearchHandler.this.mContext);
				
				if (!isFull) {
					scroller.startScroll(-dis,0, dis, 0, mDuration);
				} else {
					scroller.startScroll(scroller.getCurrX(),0, -dis, 0, mDuration);
				}
				isShowView = isFull = !isFull;
				invalidate();
			}
		}
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return super.onInterceptTouchEvent(ev);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return super.onTouchEvent(event);
		}
		
		/**
		 * While the Scroller runs, each draw moves to its current x and asks for another draw.
		 * Once it is idle, every call reports isFull to onListener and clears isMoving, so
		 * moveView can start the next slide.
		 */
		@Override
		public void computeScroll() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				postInvalidate();
			} else {
				if (onListener != null) {
					onListener.onLeftChange(isFull);
					onListener.onRightChange(isFull);
					onListener.onEphspChange(isFull);
					onListener.onSearchChange(isFull);
				}
				isMoving = false;
			}
		}
	}
	
	/**
	 * searchListen fires after a finished search has refreshed the list; closedListen fires from
	 * closeView.
	 */
	public interface OnSearchHandlerListener {
		public void searchListen();
		public void closedListen();
	}
	
	/**
	 * Each callback receives the slider's isFull state once a slide has ended.
	 */
	public interface OnListener {
		public void onLeftChange(boolean isLeftFull);
		public void onRightChange(boolean isRightFull);
		public void onEphspChange(boolean isEphspFull);
		public void onSearchChange(boolean isRightFull);
	}
	
}
