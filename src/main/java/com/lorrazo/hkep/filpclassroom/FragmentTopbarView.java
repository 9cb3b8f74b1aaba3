/*
 * Top bar for a list screen that switches a selection mode on and off. Tapping the select label
 * flips mIsSelect, swaps its text between cancel and select, shows or hides the delete and
 * duplicate buttons, and reports the new state to an OnSelectChangeListener. Delete and duplicate
 * clicks go to one listener set through onItemClick, and add-movie clicks go to a second one.
 * Entering or leaving selection leaves delete and duplicate dimmed and disabled until
 * setTopDeleteDuplicateEnable(true) is called. Duplicate stays hidden unless DataLoader reports
 * the member as a teacher.
 */
package com.lorrazo.hkep.filpclassroom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.model.DataLoader;
import com.lorrazo.hkep.R;

public class FragmentTopbarView extends LinearLayout
{
	View mViewGroup;
	/**
	 * Delete and duplicate both call mOnClickListner, so the receiver has to tell them apart by
	 * the clicked view's id.
	 */
	OnClickListener mOnClickListner, mOnAddMovieClickListner;
	boolean mIsSelect = false;
	/**
	 * When true, add-movie is hidden during selection and shown again after it; when false,
	 * selection leaves its visibility alone.
	 */
	boolean mIsChannelMyVideo = false;
	OnSelectChangeListener mOnSelectChangeListener;
	
	public FragmentTopbarView(Context context, AttributeSet attr)
	{
		super(context, attr);
		initViewGroup(context);
	}
	
	public FragmentTopbarView(Context context)
	{
		super(context);
		initViewGroup(context);
	}
	
	public void setOnSelectChange(OnSelectChangeListener listener)
	{
		mOnSelectChangeListener = listener;
	}
	
	private void initViewGroup(Context context)
	{
		// Inflated without a parent, then added with -1, -1 (MATCH_PARENT) so the bar fills this
		// layout.
		mViewGroup = ViewGroup.inflate(context, R.layout.view_flipclassroom_fragment_topbar, null);
		LinearLayout.LayoutParams params = new LayoutParams(-1, -1);
		addView(mViewGroup, params);
		mViewGroup.findViewById(R.id.textview_tabbar_select).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				onSelect(v);
			}
		});
		
		mViewGroup.findViewById(R.id.view_top_delete).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mOnClickListner != null)
				{
					mOnClickListner.onClick(v);
				}
			}
		});
		
		mViewGroup.findViewById(R.id.view_top_duplicate).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mOnClickListner != null)
				{
					mOnClickListner.onClick(v);
				}
			}
		});
		
		mViewGroup.findViewById(R.id.view_top_addmovie).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mOnAddMovieClickListner != null)
				{
					mOnAddMovieClickListner.onClick(v);
				}
			}
		});
	}

	/**
	 * With a null view, only the state and buttons change and neither listener is called; with a
	 * view, cancelling selection also passes that view (the select label) to mOnClickListner, and
	 * the select-change listener is told in both directions.
	 */
	public void onSelect(View view)
	{
		mIsSelect = !mIsSelect;
		((TextView)mViewGroup.findViewById(R.id.textview_tabbar_select)).setText(mIsSelect?R.string.cancel:R.string.flipcr_tabbar_select);
		mViewGroup.findViewById(R.id.view_top_delete).setVisibility(mIsSelect?View.VISIBLE:View.GONE);
		// findViewById on this layout also searches the inflated child, so it reaches the same
		// buttons as mViewGroup.findViewById.
		findViewById(R.id.view_top_duplicate).setVisibility(mIsSelect?View.VISIBLE:View.GONE);
		findViewById(R.id.view_top_delete).setBackgroundResource(R.drawable.top_detele_dim);
		findViewById(R.id.view_top_duplicate).setBackgroundResource(R.drawable.top_duplicate_dim);

		
		// Buttons are disabled on every toggle, so items chosen before the toggle no longer count.
		findViewById(R.id.view_top_delete).setEnabled(false);
		findViewById(R.id.view_top_duplicate).setEnabled(false);
		if(mIsChannelMyVideo) findViewById(R.id.view_top_addmovie).setVisibility(mIsSelect?View.GONE:View.VISIBLE);
		if(view!=null){
				if (!mIsSelect)
				{
					if(mOnClickListner!=null)
					mOnClickListner.onClick(view);
				}
				
				if(mOnSelectChangeListener!=null) {mOnSelectChangeListener.onSelectChange(mIsSelect);
			}
		}
		// Runs after the visibility set above, so for non-teachers it overrides it in either mode.
		if(!DataLoader.getInstance().isMemberTeacher()){
			findViewById(R.id.view_top_duplicate).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Forces selection on instead of toggling it, always tells the select-change listener, and
	 * never calls the click listener; calling it while already selected dims and disables the
	 * buttons again.
	 */
	public void setSelectMode(){
		mIsSelect = true;
		((TextView)mViewGroup.findViewById(R.id.textview_tabbar_select)).setText(mIsSelect?R.string.cancel:R.string.flipcr_tabbar_select);
		mViewGroup.findViewById(R.id.view_top_delete).setVisibility(mIsSelect?View.VISIBLE:View.GONE);
		findViewById(R.id.view_top_duplicate).setVisibility(mIsSelect?View.VISIBLE:View.GONE);
		findViewById(R.id.view_top_delete).setBackgroundResource(R.drawable.top_detele_dim);
		findViewById(R.id.view_top_duplicate).setBackgroundResource(R.drawable.top_duplicate_dim);

		findViewById(R.id.view_top_delete).setEnabled(false);
		findViewById(R.id.view_top_duplicate).setEnabled(false);
		if(mIsChannelMyVideo) findViewById(R.id.view_top_addmovie).setVisibility(mIsSelect?View.GONE:View.VISIBLE);
		if(mOnSelectChangeListener!=null) {mOnSelectChangeListener.onSelectChange(mIsSelect);
		}
		if(!DataLoader.getInstance().isMemberTeacher()){
			findViewById(R.id.view_top_duplicate).setVisibility(View.GONE);
		}
	
	}
	
	public void onItemClick(OnClickListener listener)
	{
		mOnClickListner = listener;
	}
	
	public void onAddMovieClick(OnClickListener listener)
	{
		mOnAddMovieClickListner = listener;
	}
	
	public void setTitleTextId(int id){
		if(mViewGroup!=null)
		((TextView)mViewGroup.findViewById(R.id.textview_tabname)).setText(id);
	}
	
	public void setTotalsTextId(int id){
		if(mViewGroup!=null)
		((TextView)mViewGroup.findViewById(R.id.textview_totals)).setText(id);
	}
	
	/**
	 * status is a View visibility constant such as View.GONE, not a string id.
	 */
	public void setTotalsDescText(int status){
		if(mViewGroup!=null)
		((TextView)mViewGroup.findViewById(R.id.textview_totals_desc)).setVisibility(status);
	}
	
	public void setAddMovieBtnStatu(int status){
		if(mViewGroup!=null)
		mViewGroup.findViewById(R.id.view_top_addmovie).setVisibility(status);
	}
	
	/**
	 * Changes only drawable and enabled state, not visibility.
	 */
	public void setTopDeleteDuplicateEnable(boolean enable){
		mViewGroup.findViewById(R.id.view_top_delete).setBackgroundResource(enable?R.drawable.top_detele_on:R.drawable.top_detele_dim);
		mViewGroup.findViewById(R.id.view_top_duplicate).setBackgroundResource(enable?R.drawable.top_duplicate_on:R.drawable.top_duplicate_dim);
		mViewGroup.findViewById(R.id.view_top_delete).setEnabled(enable);
		mViewGroup.findViewById(R.id.view_top_duplicate).setEnabled(enable);
	}
	
	/**
	 * A later onSelect or setSelectMode sets duplicate visibility again.
	 */
	public void setTopDuplicateStatu(int status){
		if(mViewGroup!=null)
		mViewGroup.findViewById(R.id.view_top_duplicate).setVisibility(status);
	}
	
	public void setIsChannelMyVideo(boolean statu){
		mIsChannelMyVideo = statu;
	}
	
	public boolean getIsSelect(){
		return mIsSelect;
	}
	
	public interface OnSelectChangeListener{
		public void onSelectChange(boolean statu);
	}
}
