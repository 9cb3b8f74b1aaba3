/*
 * Top bar for the two-window reader. It reads the "config" object of each window's JSON to decide
 * whether the pinyin, hanzi and language toggles appear, then hooks those toggles to the reading
 * state held by MainActivity. A pinyin or hanzi click flips that state in MainActivity, unless
 * karaoke playback is running. It then updates the bar's indicator and pushes the new state to
 * each PDFView child of the layout given to setMainLayout. The hosting Context must be a
 * MainActivity, since every state read and write goes through a cast to it.
 */
package com.lorrazo.hkep;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lorrarix.BilingualismHandler;
import com.util.Utils;

import org.json.JSONObject;

public class ReaderDoubleWindowTopbarView extends FrameLayout {
	protected static final String TAG = "ReaderDoubleWindowTopbarView";
	private boolean ISLOG = true;
	Context mContext;
	/** group */
	View mGroupView;
	/** mainLayout */
	FrameLayout mMainLayout;
	/**
	 * Two language codes split from a comma-separated config value; setLanguageRes picks the first
	 * or the second for the icon.
	 */
	String mLanguageFirst;
	String mLanguageSecond;

	/**
	 * setViewStatu recomputes these each call; a feature counts as present when either window's
	 * config enables it.
	 */
	boolean mHasPinyin = false;
	boolean mHasHanzi = false;
	boolean mHasDoubleLanguage = false;

	public ReaderDoubleWindowTopbarView(Context context) {
		super(context);
		initViews(context);
	}

	public ReaderDoubleWindowTopbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	@SuppressWarnings("ResourceType")
	private void initViews(Context context) {
		this.mContext = context;
		mGroupView = ViewGroup.inflate(context, R.layout.readerpage_doublewindow_topbarview, null);
		// The bar height is fixed at 55dp, converted to pixels for the screen density.
		addView(mGroupView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dipToPixels(context, 55.0F)));

	}

	public void setMainLayout(FrameLayout layout) {
		mMainLayout = layout;
	}

	/**
	 * Shows or removes the "on" underline of the hanzi toggle; GONE also frees its space.
	 */
	public void setHanziShow(boolean isShow) {
		mGroupView.findViewById(R.id.view_downbg_hanzi).setVisibility(isShow ? VISIBLE : GONE);
	}

	public void setPinyinShow(boolean isShow) {
		mGroupView.findViewById(R.id.view_downbg_pinyin).setVisibility(isShow ? VISIBLE : GONE);
	}

	/**
	 * Depends on mLanguageFirst and mLanguageSecond, which only a setViewStatu call with a
	 * two-code language value sets.
	 */
	public void setLanguageRes(boolean isFirst) {
		mGroupView.findViewById(R.id.view_language).setBackgroundResource(
				BilingualismHandler.getLanguageRes(isFirst ? mLanguageFirst : mLanguageSecond));
	}

	/**
	 * Rebuilds the bar from the two windows' JSON. When both are null, it hides the pinyin and
	 * hanzi groups and returns early, leaving the language group and the click listeners as they
	 * were.
	 */
	public void setViewStatu(JSONObject leftJson, JSONObject rightJson) {
		if (leftJson == null && rightJson == null) {
			mGroupView.findViewById(R.id.group_pinyin).setVisibility(GONE);
			mGroupView.findViewById(R.id.group_hanzi).setVisibility(GONE);
			return;
		}
		mHasPinyin = false;
		mHasHanzi = false;
		mHasDoubleLanguage = false;
		// The indicators copy MainActivity's current toggles before the configs are read.
		setHanziShow(((MainActivity) mContext).mIsHanziShow);
		setPinyinShow(((MainActivity) mContext).mIsPinyinShow);
		mGroupView.findViewById(R.id.group_pinyin).setVisibility(GONE);
		mGroupView.findViewById(R.id.group_hanzi).setVisibility(GONE);
		/** 左配置 */
		JSONObject json1 = null;
		/** 右配置 */
		JSONObject json2 = null;
		/** 分割语言 */
		String language = null;

		if (leftJson != null) {
			json1 = leftJson.optJSONObject("config");
		}
		if (rightJson != null) {
			json2 = rightJson.optJSONObject("config");
		}
		// The left window decides first. A flag is set only when its key holds "1", compared
		// without regard to case.
		if (json1 != null) {
			if (json1.has("pinyin") && json1.optString("pinyin").equalsIgnoreCase("1")) {/** 拼音 */
				mHasPinyin = true;
			} else {
				mHasPinyin = false;
			}
			if (json1.has("hanzi") && json1.optString("hanzi").equalsIgnoreCase("1")) {/** 汉字 */
				mHasHanzi = true;
			} else {
				mHasHanzi = false;
			}
			language = json1.optString("language");
			if (!Utils.isTextEmpty(language) && language.contains(",")) {/** 是否双语 */
				mHasDoubleLanguage = true;
			} else {
				mHasDoubleLanguage = false;
			}
		}
		// The right config can only switch on what the left left off. For example, left pinyin "0"
		// with right pinyin "1" still shows pinyin.
		if (json2 != null) {
			if (!mHasPinyin && json2.has("pinyin") && json2.optString("pinyin").equalsIgnoreCase("1")) {/** 拼音 */
				mHasPinyin = true;
			}
			if (!mHasHanzi && json2.has("hanzi") && json2.optString("hanzi").equalsIgnoreCase("1")) {/** 汉字 */
				mHasHanzi = true;
			}
			// language is replaced by the right window's value only when the left gave no pair, so
			// the split below uses whichever window supplied the comma list.
			if (!mHasDoubleLanguage) {/** 是否双语 */
				language = json2.optString("language");
				if (!Utils.isTextEmpty(language) && language.contains(",")) {
					mHasDoubleLanguage = true;
				}
				if (!language.contains(",")) {
					mHasDoubleLanguage = false;
				}
			}
		}
		if (ISLOG) {
			Log.e("", "Double TopBar->mHasPinyin" + mHasPinyin + "->mHasHanzi" + mHasHanzi);
		}
		if (mHasPinyin) {/** 拼音 */
			mGroupView.findViewById(R.id.group_pinyin).setVisibility(VISIBLE);
		} else {
			mGroupView.findViewById(R.id.group_pinyin).setVisibility(GONE);
		}

		if (mHasHanzi) {/** 汉字 */
			mGroupView.findViewById(R.id.group_hanzi).setVisibility(VISIBLE);
		} else {
			mGroupView.findViewById(R.id.group_hanzi).setVisibility(GONE);
		}
		if (mHasDoubleLanguage) {/** 是否双语 */
			// "zh,en" gives two codes. A split of any other length leaves the group's visibility
			// and the stored codes unchanged, but the icon is still set.
			String[] str = language.split(",");
			if (str != null && str.length == 2) {
				mGroupView.findViewById(R.id.group_language).setVisibility(VISIBLE);
				/** 语言1设置的图标 */
				mLanguageFirst = str[0];
				/** 语言2设置的图标 */
				mLanguageSecond = str[1];
			}
			// The icon follows MainActivity's current choice between the first and second
			// language.
			setLanguageRes(((MainActivity) mContext).isLanguageDefault);
		} else {
			mGroupView.findViewById(R.id.group_language).setVisibility(GONE);
		}

		/** 拼音点击事件 */
		mGroupView.findViewById(R.id.group_pinyin).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are ignored while karaoke playback is running, so the display does not
				// change mid-playback.
				if (((MainActivity) mContext).mKaraokePageWordHandler.isPlaying) {
					return;
				}
				// changePinyinState returns the new state for the indicator. onItemClick then
				// reads mIsPinyinShow, so both must agree.
				setPinyinShow(((MainActivity) mContext).changePinyinState());
				onItemClick(R.id.group_pinyin);
			}
		});
		/** 汉字点击事件 */
		mGroupView.findViewById(R.id.group_hanzi).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (((MainActivity) mContext).mKaraokePageWordHandler.isPlaying) {
					return;
				}
				setHanziShow(((MainActivity) mContext).changeHanziState());
				onItemClick(R.id.group_hanzi);
			}
		});
		/** 语言点击事件 */
		mGroupView.findViewById(R.id.group_language).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				/** 重新设置语言图标 */
				setLanguageRes(((MainActivity) mContext).changeLanguageState());
				onItemClick(R.id.group_language);
			}
		});

	}

	/**
	 * 功能 - 拼音 / 汉字 / 语言的切换方法
	 */
	private void onItemClick(int id) {
		// Without a layout from setMainLayout, a toggle only changes the bar, not the pages.
		if (mMainLayout == null) {
			return;
		}
		// Only direct PDFView children get the new state; other children and nested views are
		// skipped.
		for (int i = 0; i < mMainLayout.getChildCount(); i++) {
			View view = mMainLayout.getChildAt(i);
			if (view instanceof PDFView) {
				switch (id) {
				case R.id.group_pinyin:
					((PDFView) view).pinyinClick(((MainActivity) mContext).mIsPinyinShow);
					break;
				case R.id.group_hanzi:
					((PDFView) view).hanziClick(((MainActivity) mContext).mIsHanziShow);
					break;

				case R.id.group_language:

					break;
				default:
					break;
				}
			}
		}
	}

}
