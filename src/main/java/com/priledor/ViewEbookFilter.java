/*
 * Wraps an inflated filter bar holding a text field and a cancel label. Every edit of the field is
 * passed as a string to the FilterTextChanged callback. showView makes the field editable and
 * brings up the keyboard; removeView makes it non-focusable, hides the keyboard and clears the
 * text.
 */
package com.priledor;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.hkep.R;

public class ViewEbookFilter extends LinearLayout {
	View mConvertView;
	FilterTextChanged mFilterTextChanged;
	public interface FilterTextChanged{
		public void textChange(String value);
	}

	public void setFilterTextChanged(FilterTextChanged changed) {
		mFilterTextChanged = changed;
	}

	public ViewEbookFilter(Context context) {
		super(context);
		initConvertView(context);
	}

	public ViewEbookFilter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initConvertView(context);
	}

	private void initConvertView(Context context) {
		mConvertView = ViewGroup.inflate(context,
				R.layout.view_ebookfilter, null);
		this.addView(mConvertView, new LinearLayout.LayoutParams(-1, -1));
		// Swallows touches that reach the inflated root so they do not pass through the bar.
		mConvertView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		EditText editText = (EditText) mConvertView
				.findViewById(R.id.edittext_filter);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Fires on every edit, so setFilterTextChanged must be called before any text
				// changes. removeView's clearing also lands here and reports "".
				mFilterTextChanged.textChange(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	public void setOnCancelListener(View.OnClickListener listener) {
		if (mConvertView != null) {
			View cancelTextView = mConvertView
					.findViewById(R.id.textview_cancel);
			cancelTextView.setOnClickListener(listener);
		}
	}

	/**
	 * Reloads the cancel label from the given context's resources so it follows that context's
	 * language.
	 */
	public void changeLanguage(Context context) {
		if (mConvertView != null) {
			TextView cancelTextView = (TextView) mConvertView
					.findViewById(R.id.textview_cancel);
			cancelTextView.setText(context.getResources().getString(
					R.string.cancel));
		}
	}
	
	/**
	 * Places the cursor after the existing text, e.g. position 3 for "abc", then focuses the
	 * field.
	 */
	public void showView(){
		((EditText) mConvertView
				.findViewById(R.id.edittext_filter)).setFocusable(true);
		((EditText) mConvertView
				.findViewById(R.id.edittext_filter)).setFocusableInTouchMode(true);
		String s = ((EditText) mConvertView
				.findViewById(R.id.edittext_filter)).getText().toString();
		((EditText) mConvertView
				.findViewById(R.id.edittext_filter)).setSelection(s.length());
		((EditText) mConvertView
				.findViewById(R.id.edittext_filter)).setCursorVisible(true);
		((EditText) mConvertView
				.findViewById(R.id.edittext_filter)).requestFocus();
		InputMethodManager imm = (InputMethodManager) ((EditText) mConvertView
				.findViewById(R.id.edittext_filter)).getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles rather than shows, so an already visible keyboard is hidden.
		imm.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Different signature from ViewGroup.removeView(View): it removes no child, only ends editing
	 * and empties the field.
	 */
	public void removeView(){
		((EditText) mConvertView
				.findViewById(R.id.edittext_filter)).setCursorVisible(false);
		((EditText) mConvertView
				.findViewById(R.id.edittext_filter)).setFocusable(false);
		((EditText) mConvertView
				.findViewById(R.id.edittext_filter)).setFocusableInTouchMode(false);
		InputMethodManager imm = (InputMethodManager) ((EditText) mConvertView
				.findViewById(R.id.edittext_filter)).getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(((EditText) mConvertView
				.findViewById(R.id.edittext_filter)).getWindowToken(), 0);
		((EditText) mConvertView
				.findViewById(R.id.edittext_filter)).setText("");
	}
}
