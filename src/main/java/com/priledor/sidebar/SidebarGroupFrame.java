/*
 * FrameLayout base for sidebar panels. It inflates one layout to fill the frame and implements
 * TaskListener with empty callbacks, so subclasses override only the task events they handle.
 */
package com.priledor.sidebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.model.TaskListener;
import com.model.TaskType;

public class SidebarGroupFrame extends FrameLayout implements TaskListener {
	protected Context mContext;
	protected View mConvertView;
	
	public SidebarGroupFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}
	
	/**
	 * Each call adds another full-size child. Call it before onDestory, which clears the context
	 * used for inflation.
	 */
	public void setContentView(int layoutId) {
		mConvertView = ViewGroup.inflate(mContext, layoutId, null);
		this.addView(mConvertView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	public void onDestory() {
		mContext = null;
	}

	@Override
	public void taskStarted(TaskType type) {
		
	}

	@Override
	public void taskProgress(TaskType type, int total, int down) {
		
	}

	@Override
	public void taskIsCanceled(TaskType type) {
		
	}

	@Override
	public void taskFinished(TaskType type, Object obj) {
		
	}

}
