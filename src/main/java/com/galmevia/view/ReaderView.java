/*
 * Lays out adapter items side by side in groups of mRow, one group filling the width, and swipes
 * horizontally between groups. mCurrentPosition picks the group; initView keeps views only for
 * that group and its two neighbours in mViews and reports the shown ones through ReaderListen.
 * Touch moves shift every child by mScrollX. On release, run() is posted repeatedly to slide back
 * or on to the next or previous group. Width, height and spacing are static, so all instances
 * share them.
 */
package com.galmevia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.MainActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ReaderView extends ViewGroup implements Runnable{
	public String TAG="ReaderView";
	/**
	 * 拉伸移动，出现空白条，松开手后，恢复原始位置
	 */
	private final int Move_None = 0;
	private final int Move_Left_Recover = 1;
	private final int Move_Right_Recover = 2;	
	/**
	 * 拉伸移动成功，手松开后，移动到上一幅/下一幅图
	 */
	private final int Move_Left_Next = 3;
	private final int Move_Right_Previous = 4;
	protected Context mContext;
	
	 int mode = 0;//记录当前手势的状态        

	
	/**
	 * Keyed by adapter position and holding the current group plus the groups before and after it;
	 * mShowViews holds only the current group.
	 */
	protected SparseArray<View> mViews = new SparseArray<View>();
	protected SparseArray<View> mShowViews = new SparseArray<View>();
	protected BaseAdapter mAdapter;
	
	
	public static int mSpacing=10;
	private int mCurrentPosition = 0;
	private int mCount = 0;
	public int mRow = 1;
	
	public int mOldRow = 0;
	
	
	private int mOriWidth = 0;
	public static int mOldWidth;
	
	/**
	 * mX is the x of the last touch event. mFlingX is the drag since that event, which run() uses
	 * to tell a fling from a slow drag.
	 */
	private int mX = 0,mFlingX = 0;
	/**
	 * Offset added to every child's left edge in onLayout; recover() resets it to zero.
	 */
	private int mScrollX = 0;
	//移动或bace状态,0:无状态,1:像左bace,2:向右bace,3:移动向后,4:移动向前
	private int mDirection = 0;
	private boolean mIsIntercept = false;
	private boolean mScrollable = true;
	/**
	 * False while run() is animating and until 100 ms after it ends; touch moves are ignored
	 * meanwhile.
	 */
	private boolean mScrollableTmp = true;
	/**
	 * Animation step of one twentieth of the width, set in onLayout; it is zero until the first
	 * layout.
	 */
	private int MOVE_DIS;
	private final int FLING_DIS;
	protected final int INVALID_POSITION = -9999;
	
	public interface ReaderListen{
		public abstract void selected(View v,int position,boolean isMain);
		public abstract void changeWithd(int mOldWidth);
	}
	
	public ReaderListen readerListen;
	
	public void setReaderListen(ReaderListen readerListen){
		this.readerListen=readerListen;
	}
	
	public ReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		FLING_DIS = Utils.dipToPixels(context, 6);
		init(context);
	}
	
	public ReaderView(Context context) {
		super(context);
		FLING_DIS = Utils.dipToPixels(context, 6);
		init(context);
	}
	
	/**
	 * 初始化，仅仅是加载mContext
	 */
	private void init(Context c){
		this.mContext = c;
	}
	public void destroy(){
		// initView uses this list, so no setAdapter, selection or relayout may follow this call.
		cacheTempViews.clear();
		cacheTempViews=null;
	}


	/**
	 * 获取组中首位item的position
	 */
	private int getGroupFirstItemPosition() {
		// Rounds down to the group start, e.g. mCurrentPosition 5 with mRow 2 gives 4; mRow must
		// be at least 1 throughout the class because it divides.
		return mCurrentPosition - mCurrentPosition % mRow;
	}
	public int getGroupPosition(int position){
		return position/mRow;
	}
	
	/**
	 * 获取当前属于第几组
	 */
	public int getGroupPosition(){
		return mCurrentPosition/mRow;
	}

	/**
	 * 设置数据源
	 */
	public void setAdapter(BaseAdapter adapter) {
		mCurrentPosition = 0;
		this.mAdapter = adapter;
		mCount = mAdapter.getCount();
		initView(true);
	}

	
	/*
	 * 缓存回收部分
	 */
	public  ArrayList< View>cacheTempViews=new ArrayList<View>();
	public int cachecount=0;
	/*
	 * 缓存回收部分
	 */
	/**
	 * 更新当前组及前后相邻组的view，超出范围的view移除
	 */
	private void initView(boolean next) {
		int temp = getGroupFirstItemPosition();
		// The loop direction sets the order in which views are added and selected() callbacks
		// fire.
		if(next){
			for (int i = 0; i < mCount; i++) {
				updateSelect(temp,i);				
			}
		}else{
			for (int i = mCount-1; i >=0; i--) {
				updateSelect(temp,i);				
			}
		}
		recover();
	}
	private void updateSelect(int temp,int i){
		cacheTempViews.clear();
		View v = mViews.get(i);		
		// The view window runs from the previous group to the end of the next group, e.g. temp 4,
		// mRow 2, cachecount 0 keeps positions 2 to 7.
		if (i >=temp-mRow-cachecount&& i <=temp-1+mRow+mRow+cachecount) {
			
			if(v==null      && cacheTempViews.size()>0){
				for (View view : cacheTempViews) {
					if(view !=null){
						v=view;
						cacheTempViews.remove(view);
						break;
					}
				}
			}
			
			
			// An existing view is passed back to the adapter to be rebound rather than rebuilt.
			v = mAdapter.getView(i, v, this);
			mViews.append(i, v);	
			if(v.getParent()==null){
				addView(v);
			}
			
		} else {
			// Views outside the window leave mViews and their parent, so onLayout places only the
			// window.
			if(v!=null){
				cacheTempViews.add(v);
				mViews.remove(i);
			if(v.getParent()!=null)
				((ViewGroup)v.getParent()).removeView(v);
			}
				
		}
		// Each view of the current group is reported, with isMain true only for mCurrentPosition.
		if(i>=temp&&i<=temp+mRow-1){
			mShowViews.append(i, v);
			if (readerListen != null) {
				readerListen.selected(v, i,mCurrentPosition==i?true:false);
				}	
		}else{
			mShowViews.remove(i);
				
		}
	
	}

	public void setScrollable(boolean scrollable) {
		this.mScrollable = scrollable;
	}

	public boolean scrollable() {
		return mScrollable;
	}

	public void setRow(int row) {
		if(row==mRow){
			return;
		}
		this.mRow = row;
		requestLayout();
	}

	public int getRow() {
		return mRow;
	}
	
	public int getCurrentPosition() {
		return mCurrentPosition;
	}
	public View getCurrentView(){
		return mViews.get(mCurrentPosition);
	}
	
	public SparseArray<View> getViews() {
		return mViews;
	}
	public SparseArray<View> getShowViews() {
		return mShowViews;
	}
	/**
	 * Returns false when the position is out of range or already in the current group, where only
	 * the main item changes. Adjacent groups rebuild through selectPrevious or selectNext, and
	 * farther groups rebuild directly.
	 */
	public  boolean selectPosition(int position){
		mScrollableTmp = true;
		if(position < mCount && position >=0){
			if(getGroupPosition(position) == getGroupPosition(mCurrentPosition)){
				mCurrentPosition = position;
				if (readerListen != null) {
					readerListen.selected(mViews.get(mCurrentPosition), mCurrentPosition,true);
				}
				return false;
			}else if(getGroupPosition(position) - getGroupPosition(mCurrentPosition) == -1){
				selectPrevious(position);
			}else if(getGroupPosition(position) - getGroupPosition(mCurrentPosition) == 1){
				selectNext(position);
			}else{
				mCurrentPosition = position;
				initView(true);
			}
			
			return true;
		}else{
			return false;
		}
	}
	
	private void selectPrevious(int position){
		int temp  = getGroupFirstItemPosition();
		// At the first group the position is clamped to 0 and the views are not rebuilt.
		if(temp - mRow < 0){
			mCurrentPosition = 0;
			return;
		}else{
			if(position == INVALID_POSITION){
				mCurrentPosition =temp - mRow;
			}else{
				mCurrentPosition =position;
			}
		}
		initView(false);
	}
		
	
	private void selectNext(int position){
		int temp  = getGroupFirstItemPosition();
		// At the last group the position is clamped to mCount-1 and the views are not rebuilt.
		if(temp + mRow >= mCount){
			mCurrentPosition = mCount-1;
			return;
		}else{
			if(position == INVALID_POSITION){
				mCurrentPosition =temp + mRow;
			}else{
				mCurrentPosition =position;
			}
		}
		initView(true);
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		// Width 1080, mRow 2, spacing 10 gives 540 - 5 = 535 per child.
		w = w / mRow - mSpacing * (mRow-1) / mRow;
		// A child as wide as the screen gets the screen height; otherwise the screen width is used
		// as its height.
		if(w==HKEPEbookApp.screenWidth){
			height=HKEPEbookApp.screenHeight;
		}else{
			height=HKEPEbookApp.screenWidth;
		}
		
		if(mOldWidth!=w){
			mOldWidth=w;
			if (readerListen != null) {
				readerListen.changeWithd(w);
			}
			int temp = getGroupFirstItemPosition();
			
			// mOldRow is updated in onLayout, so a row change since the last layout forces a
			// rebuild.
			if(temp != mCurrentPosition || mOldRow != mRow){
				initView(true);
			}
		}
		int hms = MeasureSpec.makeMeasureSpec(height,
				MeasureSpec.EXACTLY);
		int wms = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);		
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			
			child.measure(wms, hms);
		}
	}

	/**
	 * 必须判断changed
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			mOriWidth =  r - l;
			MOVE_DIS = (int) (mOriWidth / 20f);
		}
		
		mOldRow = mRow;
		// Each view sits at offset (key - temp) groups, e.g. width 1080, mRow 2: key temp+1 spans
		// 545 to 1080 before mScrollX is added.
		int childWidth = (mOriWidth - mSpacing * (mRow-1)) / mRow;
		int temp = getGroupFirstItemPosition();
		for (int i = 0; i < mViews.size(); i++) {
			View v=mViews.valueAt(i);
			int position = mViews.keyAt(i) - temp ;
			v.layout(mSpacing *position+childWidth * (position) + mScrollX, 0,
					childWidth * (position+1)+mSpacing *position + mScrollX, b - t);
		}
	}
	
	public void autoMove() {
		post(this);
	}

	public void recover() {
		mScrollX = 0;
		requestLayout();
	}
    public static int height;

	@Override
	public void run() {
		// Reads the current group's first child as the measure of how far the strip has moved.
		View v = mViews.get(getGroupFirstItemPosition());
		if(v == null){
			return;
		}
		
		mScrollableTmp = false;
		int left = v.getLeft();
		// Width of one group plus spacing, e.g. 535*2 + 20 = 1090.
		int rowwidth=v.getWidth()*mRow+mRow*mSpacing;
		int temp = rowwidth-Math.abs(left);
		// The step is clipped to the distance left, so the final step lands exactly on rowwidth.
		int m = temp < MOVE_DIS ? temp : MOVE_DIS;
		
		//向左甩动足够距离时，移动到下一页并且保持移动方向
		if(left < 0 && mFlingX < 0 && Math.abs(mFlingX) > FLING_DIS){
			// mDirection is fixed on the first frame and kept until the animation ends.
			if(mDirection==0){
				mDirection = Move_Left_Next;
			}
			move(-m);
		}else if(left > 0 && mFlingX > 0 && Math.abs(mFlingX) > FLING_DIS){
			if(mDirection==0){
				mDirection = Move_Right_Previous;
			}
			move(m);
		}else if(left < 0 ){
			if(Math.abs(left) <= rowwidth/ 2){
				if(mDirection==0){
					mDirection = Move_Right_Recover;
				}
				move(m);
			}else if(Math.abs(left) >=rowwidth/2 && Math.abs(left) <= rowwidth){
				if(mDirection==0){
					mDirection = Move_Left_Next;
				}
				move(-m);
			}
		}else if(left > 0){
			if(Math.abs(left) >=rowwidth/2 && Math.abs(left) <= rowwidth){
				if(mDirection==0){
					mDirection = Move_Right_Previous;
				}
				move(m);
			}else if(Math.abs(left) >= 0 && Math.abs(left) <= rowwidth/2){
				if(mDirection==0){
					mDirection = Move_Left_Recover;
				}
				move(-m);
			}
		}

		// Checks whether the chosen slide has finished; recovery ends once the next step would
		// cross zero.
		switch (mDirection) {
			//回弹恢复
			case Move_Left_Recover:
				if(left - MOVE_DIS <= 0){
					recover();
					mFlingX = 0;
					mDirection = 0;
				}
				break;
			case Move_Right_Recover:
				if(left + MOVE_DIS >= 0){
					recover();
					mFlingX = 0;
					mDirection = 0;
				}
				break;
			//向后
			case Move_Left_Next:	
				// Exact equality depends on the clipped step above.
				if(Math.abs(left) == rowwidth){
					mFlingX = 0;
					
					selectNext(INVALID_POSITION);
					mDirection = 0;
				}
				break;
			case Move_Right_Previous:
				if(Math.abs(left) == rowwidth){
					mFlingX = 0;
					selectPrevious(INVALID_POSITION);
					mDirection = 0;
				}
				break;
		}
	
		
		
		// Unfinished slides post this Runnable again for the next frame.
		if(mDirection != 0){
			post(this);
			mScrollableTmp = false;
		}else{
			// Touch moves resume 100 ms after the slide ends, on the Timer's thread.
			new Timer().schedule(new TimerTask() {
				
				@Override
				public void run() {
					mScrollableTmp = true;
				}
			}, 100);
			mFlingX = 0;
		}
	}

	/**
	 * 按给定距离平移所有子view
	 */
	private void move(int d) {
		mScrollX += d;
		requestLayout();
	}
	
	public void setIsIntercept(boolean mIsIntercept) {
		this.mIsIntercept = mIsIntercept;
	}

	/**

	* 记录当前触控的手指数，是否拦截由mIsIntercept决定
	*/
	@Override

	public boolean onInterceptTouchEvent(MotionEvent ev) {

	// mode counts fingers down: reset to 1 on the first, raised and lowered by extra pointers,
	// zero when all lift.
	switch (ev.getAction() & MotionEvent.ACTION_MASK) {

	case MotionEvent.ACTION_DOWN://单点触控

	mode = 1;

	break;

	//有非主要的手指按下

	case MotionEvent.ACTION_POINTER_DOWN://多点触控

	mode++;

	break;

	case MotionEvent.ACTION_UP://离开所有的点

	mode = 0;

	break;

	case MotionEvent.ACTION_POINTER_UP://非

	mode--;

	break;

	}

	// Interception depends only on the flag set from outside.
	return  mIsIntercept ;

	}
	
	protected View mCurrentInterceptView;
	
	
	public void setCurrentInterceptView(View av){
		mCurrentInterceptView=av;
	}
	public View getCurrentInterceptView(){
		return mCurrentInterceptView;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			//如果在使用双指操作，不能使用该指令
			if(mode == 1){
				mX = (int) ev.getX();
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			// No drag while interception is on or the activity reports a double tap.
			if(!(mIsIntercept ||((MainActivity)mContext).mIsDoubleTapUp)){
			if (mScrollable && mScrollableTmp) {
				mFlingX = (int) ev.getX() - mX;
								
				// A jump over 100 px only resets the baseline, so a stray event cannot fling the
				// strip.
				if(Math.abs(mFlingX) >100){
					mX = (int) ev.getX();
					mFlingX=0;
					
					return true;
				}						
				//通过view的left边距，当到达最大值和最小值时，将flinX=0，参数一直保持在0
				else{

					if(getCurrentView()!=null){
						// At the first group no drag right past the rest position; the next branch
						// does the same leftwards at the last group.
						if(mCurrentPosition/mRow==0 && mFlingX > 0 && mViews.get(getGroupFirstItemPosition()).getLeft()+mFlingX >= 0){
							mFlingX =0;
							break;
						}
						else if(mCurrentPosition/mRow==(mCount-1)/mRow && mFlingX < 0 && mViews.get(getGroupFirstItemPosition()).getLeft()+mFlingX <= 0){
							mFlingX =0;
							break;
						}
					}
					// Drags by the distance since the last event, because mX is refreshed after
					// every event below.
					move((int) ev.getX() - mX);
				}
			}
			}else{
				return false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mScrollable && mScrollableTmp) {
				// Release starts the slide animation in run().
				autoMove();
			}
			
			mCurrentInterceptView=null;
			mIsIntercept = false;
			mX = (int) ev.getX();
			break;
		case MotionEvent.ACTION_CANCEL:
			mCurrentInterceptView=null;
			mIsIntercept = false;
			break;
			
		}
		mX = (int) ev.getX();
		return true;
	}
	
}
