/*
 * Builds the default video tab: onCreate inflates the layout into mMainLayout, then sets up the
 * top bar and a grid of videos backed by VideoListAdapter.
 */
package com.lorrazo.hkep.filpclassroom;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.util.GridViewWithHeaderAndFooter;
import com.util.Utils;
import com.lorrazo.hkep.R;

public class FragmentDefault extends BaseFragment {

	FragmentTopbarView mFragmentTopbarView;
	GridViewWithHeaderAndFooter mGridView;
	VideoListAdapter mGridViewAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mMainLayout = (ViewGroup) ViewGroup.inflate(mActivity, R.layout.fragment_flpclassroom_default, null);
		initTopBarView();
		initVideoList();
	}

	private void initTopBarView() {
		mFragmentTopbarView = (FragmentTopbarView) mMainLayout.findViewById(R.id.view_flipclassroom_fragment_topbar);
		mFragmentTopbarView.setTitleTextId(R.string.flipcr_tabname1);
		mFragmentTopbarView.setTotalsTextId(R.string.flipcr_totals);
		// A top-bar click clears the adapter's selection and redraws the grid; before the adapter
		// exists, the click does nothing.
		mFragmentTopbarView.onItemClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mGridViewAdapter == null) {
					return;
				}
				mGridViewAdapter.getSelectList().clear();
				mGridViewAdapter.notifyDataSetChanged();
			}
		});
	}

	private void initVideoList() {
		mGridView = (GridViewWithHeaderAndFooter) mMainLayout.findViewById(R.id.group_flipclassroom_defaultvideo_gridview);
		// One 5 dp spacer sits above the grid items and one below, both non-selectable; the two
		// views share the same params.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
		        AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPixels(mActivity, 5));
		View v = new View(mActivity);
		v.setLayoutParams(params);
		mGridView.addHeaderView(v, null, false);
		
		v = new View(mActivity);
		v.setLayoutParams(params);
		mGridView.addFooterView(v, null, false);
		
		mGridViewAdapter = new VideoListAdapter(mActivity, 0);
		mGridView.setAdapter(mGridViewAdapter);
	}

}
