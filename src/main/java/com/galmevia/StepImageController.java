/*
 * Steps through a list of image file paths and shows one at a time as the background of a single
 * view, with optional previous and next buttons. setBtn must run before init, because it registers
 * the buttons, stores the paths and sets the tag that init uses to find the target view in the
 * map. init then picks the mode: 1 if a previous button exists, which clamps the index and toggles
 * button visibility, and 0 otherwise, where the index only grows and wraps. next, previous and
 * returnBegin change the shared index, and each one renders it through setImageShowView.
 */
package com.galmevia;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.util.LogUtil;

import java.util.HashMap;

public class StepImageController {
	private final static boolean isLog = false;
	private static final String TAG = "StepImageController";
	/**
	 * 0 means no previous button, so the index wraps; 1 means the index is clamped and the buttons
	 * are shown or hidden at the ends.
	 */
	public int mode = 0;
	public int index = 0;
	public View showPrevious = null;
	public View showNext = null;
	private String tagid;
	public View showView = null;
	/**
	 * Slot 0 is always null, so index 0 clears the view and images 1..n hold the paths.
	 */
	public String[] images = null;

	public StepImageController(Context context) {

	}

	public void init(HashMap<String, View> viewMap) {
		// The mode depends only on whether setShowPrevious ran, so init must follow setBtn.
		mode = showPrevious == null ? 0 : 1;
		if (mode == 1) {
			showPrevious.setVisibility(View.INVISIBLE);
		}
		showView = viewMap.get(tagid);
		showView.setVisibility(View.VISIBLE);
		LogUtil.e(TAG, "init :--mode :" + mode, isLog);
	}

	public void setImages(String[] paths) {
		// Only the first call builds the array, and later calls keep the original paths. For
		// example, paths {a,b,c} give {null,a,b,c}.
		if (images == null) {
			// slot 0 stays empty so that index 0 shows no image
			images = new String[paths.length + 1];
			images[0] = null;
			for (int i = 1; i < images.length; i++) {
				images[i] = paths[i - 1];
				LogUtil.e(TAG, "setImages :--path :" + paths[i - 1], isLog);
			}
			LogUtil.e(TAG, "setImages :--images :" + paths.length, isLog);
		} else {
			return;
		}
	}

	public void setBtn(String name, View v, String[] paths, String tagids) {
		if (name.equalsIgnoreCase("showPrevious")) {
			setShowPrevious(v);
		} else {
			setShowNext(v);
		}
		setImages(paths);
		this.tagid = tagids;
	}

	public void setShowNext(View v) {
		this.showNext = v;
		showNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				next();
			}
		});
	}

	public void setShowPrevious(View v) {
		this.showPrevious = v;
		showPrevious.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				previous();
			}
		});
	}

	/**
	 * With 3 paths the array length is 4. In mode 1 the index stops at 3 and next is hidden. In
	 * mode 0 the index keeps rising, and setImageShowView wraps it, so 5 shows slot 1.
	 */
	public void next() {
		switch (mode) {
		case 0:
			index += 1;
			break;
		default:
			index += 1;
			if (index >= (images.length - 1)) {
				index = images.length - 1;
				showNext.setVisibility(View.INVISIBLE);
			} else {
				showPrevious.setVisibility(View.VISIBLE);
			}
			break;
		}

		setImageShowView(index);
		LogUtil.e(TAG, "next :" + index + "--mode :" + mode, isLog);
	}

	public void previous() {
		index -= 1;
		// Index 0 is the blank slot, so the previous button is hidden once the view is cleared.
		if (index <= 0) {
			index = 0;

			showPrevious.setVisibility(View.INVISIBLE);
		} else {
			showPrevious.setVisibility(View.VISIBLE);
		}

		setImageShowView(index);
		showNext.setVisibility(View.VISIBLE);
		LogUtil.e(TAG, "previous :" + index + "--mode :" + mode, isLog);
	}

	public void returnBegin() {
		index = 0;
		setImageShowView(index);
		if (mode == 1) {
			showPrevious.setVisibility(View.INVISIBLE);
			showNext.setVisibility(View.VISIBLE);
		}
	}

	public void setImageShowView(int i) {
		// The modulo keeps an unbounded mode-0 index inside the array, and index 0 or any multiple
		// of the length clears the background.
		i = i % images.length;
		String path = images[i];
		if (path == null) {
			showView.setBackgroundDrawable(null);
		} else {
			showView.setBackgroundDrawable(Drawable.createFromPath(path));
		}
		LogUtil.e(TAG, "setImageShowView :" + i + "-- path :" + path, isLog);
	}
}
