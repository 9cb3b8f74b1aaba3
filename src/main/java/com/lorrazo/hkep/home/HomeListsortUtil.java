/*
 * Provides a bar of six sort headers that act as one group. Tapping a header toggles its
 * direction, resets every other header to down, remembers it as the current one and reports its
 * view id to the listener. Callers read the chosen column and direction back through getSortId and
 * getDirection. Orientation changes show or hide the publisher and time columns.
 */
package com.lorrazo.hkep.home;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorrazo.hkep.R;

import java.util.ArrayList;
import java.util.List;

public class HomeListsortUtil extends LinearLayout implements View.OnClickListener{
	
	private Context context;
	/**条目集合*/
	public List<HomeListsortItem> list = new ArrayList<HomeListsortItem>();
	
	public HomeListsortItem currView;

	private View convertView;
	public static int ICON_DOWNID = R.drawable.bs_list_sort;
	public static int ICON_UPID = R.drawable.bs_list_sort_up;
	public boolean isUp = false;
	
	
	public HomeListsortItem.SortListener sortListener;

	private HomeListsortItem homeListsortItemPublisher;

	private HomeListsortItem homeListsortItemTime;

	public HomeListsortUtil(Context context) {
		super(context);
		initView(context);
	}

	public HomeListsortUtil(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	public void setSortListener(HomeListsortItem.SortListener listener){
		sortListener = listener;
	}

	public void initView(Context context) {
		this.context = context;
		convertView = ViewGroup.inflate(context, R.layout.view_home_sort, null);
		addView(convertView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		//初始化控件
		HomeListsortItem  homeListsortItemSeries= (HomeListsortItem) findViewById(R.id.rl_series);
		homeListsortItemSeries.setOnClickListener(this);
		HomeListsortItem  homeListsortItemBook= (HomeListsortItem) findViewById(R.id.rl_book);
		homeListsortItemBook.setOnClickListener(this);
		
		HomeListsortItem  homeListsortItemUnit= (HomeListsortItem)findViewById(R.id.rl_unit); 
		homeListsortItemUnit.setOnClickListener(this);
		
		homeListsortItemPublisher= (HomeListsortItem)findViewById(R.id.rl_publisher);
		homeListsortItemPublisher.setOnClickListener(this);
		
		HomeListsortItem  homeListsortItemSize= (HomeListsortItem)findViewById(R.id.rl_size);
		homeListsortItemSize.setOnClickListener(this);
		
		homeListsortItemTime = (HomeListsortItem)findViewById(R.id.rl_time);
		homeListsortItemTime.setOnClickListener(this);
		
		// List order is series, book, unit, publisher, size, time; setName relies on this order.
		list.add(homeListsortItemSeries);
		list.add(homeListsortItemBook);
		list.add(homeListsortItemUnit);
		list.add(homeListsortItemPublisher);
		list.add(homeListsortItemSize);
		list.add(homeListsortItemTime);
	}
	
	/**
	 * names must hold at least as many entries as list (six), matched by position; a shorter array
	 * throws.
	 */
	public void setName(String[] names){
		for(int i=0;i<list.size();i++){
			list.get(i).setName(names[i]);
		}
	}
	
	/**
	 * Returns 0 until a header has been tapped; after that, the tapped header's view id.
	 */
	public int getSortId(){
		return currView == null?0:currView.getId();
	}
	
	public boolean getDirection(){
		return currView ==null?false:currView.isUP;
	}

	@Override
	public void onClick(View v) {
		// Example: tapping book after series leaves series down and sets book up; tapping book
		// again sets it down, and currView stays book.
		for (HomeListsortItem item : list) {
			if(v == item){
				item.updateState();
				currView=(HomeListsortItem) v;
			}else{
				item.setState();
			}
		}
		// The listener gets the tapped view's id, the same value getSortId returns afterwards.
		if(sortListener!=null)
		sortListener.sort(v.getId());
	}

	public void configurationChanged(int config) {
		
		initViewByConfig(config);
	}
	
	public void initViewByConfig(int config) {

		// Only landscape shows the publisher and time headers; any other value hides them with
		// GONE.
		if (config == Configuration.ORIENTATION_LANDSCAPE) {
			homeListsortItemPublisher.setVisibility(VISIBLE);
			homeListsortItemTime.setVisibility(VISIBLE);
		}else {
			homeListsortItemPublisher.setVisibility(GONE);
			homeListsortItemTime.setVisibility(GONE);
		}

	}
}
