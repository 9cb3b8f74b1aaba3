/*
 * Base fragment that inflates a pull-to-refresh list in onCreate and hands its events to four
 * abstract hooks. init calls getHeaderView, then getAdapter, then sets mListAdapter on the list,
 * so getAdapter must assign mListAdapter. Pull-to-refresh goes to OnRefreshListener, and row taps
 * go to OnItemClickListener.
 */
package com.lorrazo.hkep.filpclassroom;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.priledor.PullToRefreshListView;
import com.util.ContentAdapter;
import com.lorrazo.hkep.R;

public abstract class ListViewPullFragment  extends BaseFragment{
	protected PullToRefreshListView mListView;
	protected ContentAdapter mListAdapter;
	protected FragmentTopbarView mFragmentTopbarView;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mMainLayout = (ViewGroup) ViewGroup.inflate(mActivity, R.layout.listview_pull_fragment, null);
		init();
	}
	
	public void init(){
		mListView = (PullToRefreshListView) mMainLayout.findViewById(R.id.puulto_listview);
	
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				OnRefreshListener();
				
			}
		});
		getHeaderView();
		// Returns nothing; the list gets whatever mListAdapter holds when the next line runs.
		getAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				OnItemClickListener(parent, view, position, id);
			}
		});
		
		
	}

	public abstract void getHeaderView();
	
	public abstract void getAdapter();
	
	public abstract void OnItemClickListener(AdapterView<?> parent, View view, int position, long id);
	
	public abstract void OnRefreshListener();
}
