/*
 * Inflates the share layout, sets the top bar's title and totals strings, and fills a grid with
 * header and footer support through a VideoListAdapter.
 */
package com.lorrazo.hkep.filpclassroom;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.util.GridViewWithHeaderAndFooter;
import com.util.Utils;
import com.lorrazo.hkep.R;

public class FragmentShare extends BaseFragment {

	FragmentTopbarView mFragmentTopbarView;
	
	VideoListAdapter mGridViewAdapter;
	
	GridViewWithHeaderAndFooter mGridView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainLayout = (ViewGroup) ViewGroup.inflate(mActivity, 
				R.layout.fragment_flpclassroom_share, null);
		
		initTopBarView();
		
		initVideoList();
	}
	
	private void initTopBarView() {
		mFragmentTopbarView = (FragmentTopbarView) mMainLayout.
								findViewById(R.id.view_flipclassroom_fragment_topbar);
		mFragmentTopbarView.setTitleTextId(R.string.flipcr_tabname3);
		mFragmentTopbarView.setTotalsTextId(R.string.flipcr_totals3);
		// Any top-bar click clears the adapter's selection list and redraws the grid; it does
		// nothing before the adapter exists.
		mFragmentTopbarView.onItemClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mGridViewAdapter == null) return;
				mGridViewAdapter.getSelectList().clear();
				mGridViewAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private void initVideoList() {
		mGridView = (GridViewWithHeaderAndFooter) mMainLayout.
							findViewById(R.id.group_flipclassroom_sharevideo_gridview);
		// One 5 dp spacer view becomes a non-selectable header and a second, sharing the same
		// layout params, becomes a footer, which leaves space above and below the grid items.
		AbsListView.LayoutParams space = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 
				Utils.dipToPixels(mActivity, 5.0F));
		View view = new View(mActivity);
		view.setLayoutParams(space);
		mGridView.addHeaderView(view, null, false);		
		view = new View(mActivity);
		view.setLayoutParams(space);
		mGridView.addFooterView(view, null, false);
		
		mGridViewAdapter = new VideoListAdapter(mActivity, 2);
		mGridView.setAdapter(mGridViewAdapter);
	}
}
