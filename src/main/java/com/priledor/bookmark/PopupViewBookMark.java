/*
 * A LinearLayout panel that inflates a bookmark/history view, shows one of two fragments in a
 * content area switched by two tab headers, and lets the user jump to a page by typing its number
 * or name. The constructor inflates the layout, builds both fragments and commits the bookmark
 * one; setMUPDFReaderView and setPageSum forward their values to both fragments, and refreshData
 * clears the entry field and reloads both fragments' data. The reader view must be set before a
 * page is typed, because the editor handler calls it directly.
 */
package com.priledor.bookmark;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.model.Defines;
import com.galmevia.view.MUPDFReaderView;
import com.util.Utils;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.R;

public class PopupViewBookMark extends LinearLayout{
	
	Context mContext;
	View mConvertView;
	PopupWindow mPopupWindow;
	PopupWindow.OnDismissListener mOnDismissListener;
	MUPDFReaderView mReaderView;
	
	FragmentManager mFragmentManager = null;
	FragmentTransaction mFragmentTransaction = null;
	/**
	 * Tracks which fragment is shown so a click on the already active tab is ignored.
	 */
	Fragment mCurrentFragment = null;
	/**
	 * Index 0 holds the BookMarkFragment and index 1 the HistoryFragment; the setters and
	 * refreshData cast by index, so this order must stay fixed.
	 */
	Fragment[] mFragment = null;
	int mPageSum;
	
	public PopupViewBookMark(Context context) {
		super(context);
		initConvertView(context);
	}
	
	
	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener){
		mOnDismissListener = onDismissListener;
	}

	/**
	 * Only valid after construction, since it casts and calls into the fragments created in
	 * initConvertView.
	 */
	public void setMUPDFReaderView(MUPDFReaderView rederView){
		mReaderView = rederView;
		((BookMarkFragment)mFragment[0]).setMUPDFReaderView(rederView);
		((HistoryFragment)mFragment[1]).setMUPDFReaderView(rederView);
	}
	
	
	public void setPageSum(int sum)
	{
		mPageSum = sum;
		((BookMarkFragment)mFragment[0]).setPageSum(sum);
		((HistoryFragment)mFragment[1]).setPageSum(sum);
	
	}
	
	
	/**
	 * Empties the page entry field, then asks each fragment to reload its own list from the given
	 * context.
	 */
	public void refreshData()
	{
		((EditText)mConvertView.findViewById(R.id.bookmark_editview)).setText("");
		mConvertView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
		mConvertView.findViewById(R.id.loading).setVisibility(View.GONE);
		((BookMarkFragment)mFragment[0]).refreshData(mContext);
		((HistoryFragment)mFragment[1]).refreshHistoryData(mContext);
	}
	
	private void initConvertView(Context context){
			
		mContext = context;
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		mConvertView = mInflater.inflate(R.layout.view_bookmark, null);
		addView(mConvertView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// The context is cast to MainActivity to reach its support fragment manager, so any other
		// context type throws ClassCastException here.
		mFragmentManager = ((MainActivity)mContext).getSupportFragmentManager();
		
		mFragment = new Fragment[2];
		mFragment[0] = new BookMarkFragment();
		mFragment[1] = new HistoryFragment();
		
		// The bookmark tab is the one shown when the panel is first built.
		mCurrentFragment = mFragment[0];
		
		mFragmentTransaction = mFragmentManager.beginTransaction();
		mFragmentTransaction.replace(R.id.group_bookmark_content, mCurrentFragment);
		mFragmentTransaction.addToBackStack(null);
		// Committing while allowing state loss avoids an exception if the activity has already
		// saved its state; the entry is also pushed on the back stack.
		mFragmentTransaction.commitAllowingStateLoss();
		
		
		mConvertView.findViewById(R.id.group_tab_bookmark).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returning early keeps a second identical replace transaction off the back stack.
				if (mCurrentFragment instanceof BookMarkFragment)
					return;
				mCurrentFragment = mFragment[0];
				mFragmentTransaction = mFragmentManager.beginTransaction();
				mFragmentTransaction.replace(R.id.group_bookmark_content, mCurrentFragment);
				mFragmentTransaction.addToBackStack(null);
				mFragmentTransaction.commitAllowingStateLoss();
				((TextView)mConvertView.findViewById(R.id.textview_bookmark)).setTextColor(Color.parseColor("#ffffff"));
				((TextView)mConvertView.findViewById(R.id.textview_history)).setTextColor(Color.parseColor("#cde3bf"));
				mConvertView.findViewById(R.id.group_tab_bookmark).setBackgroundResource(R.drawable.bg_bookmark_tab1_p);
				mConvertView.findViewById(R.id.group_tab_history).setBackgroundResource(R.drawable.bg_bookmark_tab2);
			}
		});
		mConvertView.findViewById(R.id.group_tab_history).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mCurrentFragment instanceof HistoryFragment)
					return;
				mCurrentFragment = mFragment[1];
				mFragmentTransaction = mFragmentManager.beginTransaction();
				mFragmentTransaction.replace(R.id.group_bookmark_content, mCurrentFragment);
				mFragmentTransaction.addToBackStack(null);
				mFragmentTransaction.commitAllowingStateLoss();
				((TextView)mConvertView.findViewById(R.id.textview_history)).setTextColor(Color.parseColor("#ffffff"));
				((TextView)mConvertView.findViewById(R.id.textview_bookmark)).setTextColor(Color.parseColor("#cde3bf"));
				mConvertView.findViewById(R.id.group_tab_history).setBackgroundResource(R.drawable.bg_bookmark_tab2_p);
				mConvertView.findViewById(R.id.group_tab_bookmark).setBackgroundResource(R.drawable.bg_bookmark_tab1);
			}
		});
		
		// Consume all touches on the popup so they don't reach the views beneath it
		mConvertView.findViewById(R.id.group_popup).setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility") @Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		((EditText)mConvertView.findViewById(R.id.bookmark_editview)).setOnEditorActionListener(new TextView.OnEditorActionListener() {  
		    @Override  
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
		        // Accepts either the IME Go action or a raw Enter key event; the event is null for
		        // plain IME actions, hence the null check.
		        if(actionId == EditorInfo.IME_ACTION_GO || (event !=null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {   
		        	String indexText = ((EditText)mConvertView.findViewById(R.id.bookmark_editview)).getText().toString();
		        	if (!Utils.isTextEmpty(indexText)){
		        		// The typed text is matched against the document's page names, so a label
		        		// that is not a page name shows the out-of-page dialog instead of
		        		// navigating.
		        		if (!mReaderView.getCore().isPageNumNameContain(indexText))
		        		{
		        			Defines.showMsgDialog(mContext, R.string.tabhost_tree_outpage);	
		        		}
		        		else
		        		{
		        			// Any exception while navigating is reported with the same out-of-page
		        			// dialog.
		        			try {
		        				mReaderView.setDisplayedViewPageNum(indexText);
		        				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
		        	            // The keyboard is hidden only after navigation succeeds, leaving
		        	            // it open so the user can correct a bad entry.
		        	            imm.hideSoftInputFromWindow(((EditText)mConvertView.findViewById(R.id.bookmark_editview)).getWindowToken(), 0);
		        	    	} catch (Exception e) {
		    	    			Defines.showMsgDialog(mContext, R.string.tabhost_tree_outpage);
		    	    		} 

		        		}
		        	}
		        }   
		        // Every editor action is reported as handled, including ones not acted on, so the
		        // default IME behavior never runs.
		        return true;   
		    }   
		}); 
	}

}
