/*
 * Rebuilds this vertical LinearLayout as a table from a JSON array, inflating one row per object
 * in either a student or a teacher layout. Each build first removes all existing rows. It fills
 * the text cells from fixed JSON keys, shades rows at odd array positions, and gives each cell a
 * pixel width that is a fraction of a usable width chosen by a type code. The student build also
 * stores the number of rows whose is_used flag is true in the public readNum field, which callers
 * can read once the call returns.
 */
package com.priledor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResSharedMsgLayout extends LinearLayout {
	
	public String TAG = "ResSharedMsgLayout";
	/**
	 * Set only by initStudentLayout, which resets it and then counts rows with is_used true;
	 * initTeacherLayout leaves it untouched.
	 */
	public int readNum = 0;
	Context mContext;
	/**
	 * Passed as the last argument to each LogUtil.e call in the student build.
	 */
	private boolean ISLOG = true;

	public ResSharedMsgLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(VERTICAL);
		mContext = context;
		
		
	}

	public ResSharedMsgLayout(Context context) {
		super(context);
		this.setOrientation(VERTICAL);
		mContext = context;
		
	}
	public void initStudentLayout(JSONArray downJsonArray, int screen_width, int CurrnetType) {
		
		this.removeAllViews();
		
		// Reset before the empty check, so a null or empty array leaves readNum at 0 rather than
		// the previous build's count.
		readNum=0;
		if (downJsonArray == null || downJsonArray.length() == 0)
			return;

		for (int i = 0; i < downJsonArray.length(); i++) {
			// Elements that are not JSON objects give null and are skipped, but i still advances,
			// so striping follows array positions and two shown rows can share a shade.
			JSONObject obj = downJsonArray.optJSONObject(i);
			if (obj != null) {
				LogUtil.e(TAG, "obj--"+obj.toString(), ISLOG);
				// Inflated with a null parent, so any layout params on the row root are dropped;
				// the next lines add it with explicit full-width, wrap-height params instead.
				LinearLayout rl = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.resource_shared_student_item,null);
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				// Cells are filled with optString, which returns an empty string for a missing
				// key, so absent fields show blank rather than throwing.
				this.addView(rl, lp1);

				
				((TextView) rl.findViewById(R.id.resour_shared_item1)).setText(obj.optString("gradename"));
				((TextView) rl.findViewById(R.id.resour_shared_item2)).setText(obj.optString("classname"));
				((TextView) rl.findViewById(R.id.resour_shared_item3)).setText(obj.optString("studentno"));
				((TextView) rl.findViewById(R.id.resour_shared_item4)).setText(obj.optString("membername"));
				((TextView) rl.findViewById(R.id.resour_shared_item5)).setText(obj.optString("starttime"));
				LogUtil.e(TAG, "starttime--"+obj.optString("starttime"), ISLOG);
				((TextView) rl.findViewById(R.id.resour_shared_item6)).setText(obj.optString("endtime"));
				// A missing or false resourcestatus makes item7 INVISIBLE, which still keeps its
				// space in the row, so the columns stay aligned.
				if(obj.optBoolean("resourcestatus")){
					rl.findViewById(R.id.resour_shared_item7).setVisibility(View.VISIBLE);
				}else{
					rl.findViewById(R.id.resour_shared_item7).setVisibility(View.INVISIBLE);
				}
				
				// The count and the background for item7 depend only on is_used, so a row with
				// is_used true is counted even when item7 is hidden.
				Boolean is_used = Boolean.valueOf(obj.optBoolean("is_used"));
				if(is_used){
					readNum++;
					rl.findViewById(R.id.resour_shared_item7).setBackgroundResource(R.drawable.order_yes);
				}else{
					rl.findViewById(R.id.resour_shared_item7).setBackgroundResource(R.drawable.nulls);
				}
				
				// column widths are derived from the usable row width for the current type
				int real_width =0;
				// Type 2 subtracts 20dp from the screen width and type 1 uses it whole; any other
				// value leaves real_width at 0.
				if(CurrnetType == 2){
					real_width = screen_width-Utils.dipToPixels(mContext, 20.0F);
				}else if(CurrnetType == 1){
					real_width = screen_width;
				}
				
				 // Even array positions are transparent and odd ones are shaded, giving
				 // alternating row colours.
				 if(i%2==0){
		 		    rl.setBackgroundColor(Color.TRANSPARENT);
		 
		 		}else{
		 			rl.setBackgroundColor(Color.parseColor("#F8FAF7")); 
		 		}
				// Integer division truncates. For example, with real_width 1080 and 5dp as 10px,
				// item1 gets 1080/11 = 98, minus 10, which gives 88.
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(real_width/11-Utils.dipToPixels(mContext, 5.0F), LayoutParams.WRAP_CONTENT);
				p.gravity = Gravity.CENTER;
				rl.findViewById(R.id.resour_shared_item1).setLayoutParams(p);
				
						 
				LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(real_width/11-Utils.dipToPixels(mContext, 5.0F), LayoutParams.WRAP_CONTENT);
				p2.gravity = Gravity.CENTER;
				rl.findViewById(R.id.resour_shared_item2).setLayoutParams(p2);
				
				LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(real_width/11, LayoutParams.WRAP_CONTENT);
				p3.gravity = Gravity.CENTER;
				rl.findViewById(R.id.resour_shared_item3).setLayoutParams(p3);
				
				// With real_width 1080 and 35dp as 70px, item4 gets 216 - 70 = 146, while item5 at
				// the next step gets the full 216.
				LinearLayout.LayoutParams p4 = new LinearLayout.LayoutParams((real_width/5)-Utils.dipToPixels(mContext, 35.0F), LayoutParams.WRAP_CONTENT);
			    p4.gravity = Gravity.CENTER;
			    rl.findViewById(R.id.resour_shared_item4).setLayoutParams(p4);
					 
					 LinearLayout.LayoutParams p5 = new LinearLayout.LayoutParams(real_width/5, LayoutParams.WRAP_CONTENT);
			    p5.gravity = Gravity.CENTER;
			    rl.findViewById(R.id.resour_shared_item5).setLayoutParams(p5);
					 
					 LinearLayout.LayoutParams p6 = new LinearLayout.LayoutParams((real_width/5)-Utils.dipToPixels(mContext, 30.0F), LayoutParams.WRAP_CONTENT);
			    p6.gravity = Gravity.CENTER;
			    rl.findViewById(R.id.resour_shared_item6).setLayoutParams(p6);
					 
					 
					 
					 // These params go to item8; item7 gets no width here and keeps the one from
					 // the row layout.
					 LinearLayout.LayoutParams p7 = new LinearLayout.LayoutParams((real_width/5)-Utils.dipToPixels(mContext, 35.0F), LayoutParams.WRAP_CONTENT);
			    p7.gravity = Gravity.CENTER;
			    rl.findViewById(R.id.resour_shared_item8).setLayoutParams(p7);
			}
				
				
				
			}

	}
	
	/**
	 * Builds the teacher rows the same way as the student build, with different columns, and does
	 * not count anything.
	 */
	public void initTeacherLayout(JSONArray downJsonArray, int screen_width, int CurrnetType) {
		
		this.removeAllViews();
		
		if (downJsonArray == null || downJsonArray.length() == 0)
			return;

		for (int i = 0; i < downJsonArray.length(); i++) {
			JSONObject obj = downJsonArray.optJSONObject(i);
			if (obj != null) {
				
				LinearLayout rl = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.resource_shared_teacher_item,null);
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				this.addView(rl, lp1);

				
				((TextView) rl.findViewById(R.id.resour_shared_item1)).setText(obj.optString("gradename"));
				((TextView) rl.findViewById(R.id.resour_shared_item2)).setText(obj.optString("classname"));
				((TextView) rl.findViewById(R.id.resour_shared_item3)).setText(obj.optString("subjectname"));
				((TextView) rl.findViewById(R.id.resour_shared_item4)).setText(obj.optString("starttime"));
				((TextView) rl.findViewById(R.id.resour_shared_item5)).setText(obj.optString("endtime"));
				((TextView) rl.findViewById(R.id.resour_shared_item6)).setText(obj.optString("membername"));
				Boolean is_used = obj.optBoolean("is_used", false);
				// Uses the same type rule as the student build: type 2 subtracts 20dp, type 1 uses
				// the full width, and other values give 0.
				int real_width =0;
				if(CurrnetType == 2){
					real_width = screen_width-Utils.dipToPixels(mContext, 20.0F);
				}else if(CurrnetType == 1){
					real_width = screen_width;
				}
				
				 if(i%2==0){
		 		    rl.setBackgroundColor(Color.TRANSPARENT);
		 
		 		}else{
		 			rl.setBackgroundColor(Color.parseColor("#F8FAF7")); 
		 		}
				
				// The widths use no dp margins. With real_width 1080 the columns get 108, 120, 135
				// and three times 216, which totals 1011px.
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(real_width/10, LayoutParams.WRAP_CONTENT);
				p.gravity = Gravity.CENTER;
				rl.findViewById(R.id.resour_shared_item1).setLayoutParams(p);
				
				 LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(real_width/9, LayoutParams.WRAP_CONTENT);
				p2.gravity = Gravity.CENTER;
				rl.findViewById(R.id.resour_shared_item2).setLayoutParams(p2);
				
				 LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(real_width/8, LayoutParams.WRAP_CONTENT);
				p3.gravity = Gravity.CENTER;
				rl.findViewById(R.id.resour_shared_item3).setLayoutParams(p3);
				
				 LinearLayout.LayoutParams p4 = new LinearLayout.LayoutParams(real_width/5, LayoutParams.WRAP_CONTENT);
				p4.gravity = Gravity.CENTER;
				rl.findViewById(R.id.resour_shared_item4).setLayoutParams(p4);
					 
					 LinearLayout.LayoutParams p5 = new LinearLayout.LayoutParams(real_width/5, LayoutParams.WRAP_CONTENT);
				p5.gravity = Gravity.CENTER;
				rl.findViewById(R.id.resour_shared_item5).setLayoutParams(p5);
					 
					 LinearLayout.LayoutParams p6 = new LinearLayout.LayoutParams(real_width/5, LayoutParams.WRAP_CONTENT);
				p6.gravity = Gravity.CENTER;
				rl.findViewById(R.id.resour_shared_item6).setLayoutParams(p6);
					 
				
				
				
				
			}
				
				
				
			}

	}
}
