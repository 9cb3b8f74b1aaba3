/*
 * Inflates the mine layout and sets up its top bar with the tabname2 title and totals strings, a
 * totals value of 0 and the my-video channel flag.
 */
package com.lorrazo.hkep.filpclassroom;

import android.os.Bundle;
import android.view.ViewGroup;

import com.lorrazo.hkep.R;

public class FragmentMine extends BaseFragment{

	FragmentTopbarView mFragmentTopbarView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainLayout = (ViewGroup) ViewGroup.inflate(mActivity, R.layout.fragment_flpclassroom_mine, null);
		
		mFragmentTopbarView = (FragmentTopbarView) mMainLayout.
				findViewById(R.id.view_flipclassroom_fragment_topbar);
		mFragmentTopbarView.setTitleTextId(R.string.flipcr_tabname2);
		mFragmentTopbarView.setTotalsTextId(R.string.flipcr_totals2);
		mFragmentTopbarView.setTotalsDescText(0);
		mFragmentTopbarView.setIsChannelMyVideo(true);
	}
	
}
