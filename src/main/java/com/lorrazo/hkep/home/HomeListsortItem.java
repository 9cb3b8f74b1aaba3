/*
 * Builds one sort-column header: a name label plus a direction icon whose up or down drawable
 * follows the isUP flag.
 */
package com.lorrazo.hkep.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrazo.hkep.R;

public class HomeListsortItem extends RelativeLayout{
	
	private Context context;
	private TextView tvName;
	public boolean isUP = false;
	
	public static int ICON_DOWNID = R.drawable.bs_list_sort;
	public static int ICON_UPID = R.drawable.bs_list_sort_up;
	
	private View directionIcon;

	public HomeListsortItem(Context context) {
		super(context);
		initView(context);
	}

	public HomeListsortItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}


	private void initView(Context context) {
		this.context = context;
		// The row layout is inflated without a parent and then added, so it sits as a single child
		// inside this RelativeLayout.
		View view = ViewGroup.inflate(context, R.layout.view_home_sort_item, null);
		addView(view);
		tvName = (TextView)findViewById(R.id.tv_sort_name);
		directionIcon = findViewById(R.id.tv_direction_icon);
	}
	
	public void setName(String val){
		tvName.setText(val);
	}
	
	/**
	 * Each call flips the direction, so repeated taps alternate down, up, down; setState instead
	 * always forces down.
	 */
	public void updateState(){
		isUP=!isUP;
		directionIcon.setBackgroundResource(isUP?ICON_UPID:ICON_DOWNID);
	}
	
	public void setState(){
		isUP=false;
		directionIcon.setBackgroundResource(isUP?ICON_UPID:ICON_DOWNID);
	}
	/**
	 * Callback through which a sort bar reports the id of the tapped column.
	 */
	public interface SortListener{
		public void sort(int sortId);
	}
}
