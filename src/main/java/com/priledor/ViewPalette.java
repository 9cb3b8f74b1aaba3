/*
 * Builds a palette panel for one toolbox item from a single inflated layout holding a shape grid,
 * a color grid, a stroke-size grid, a vertical transparency seek bar and a round preview swatch.
 * setPaletteStyle chooses the mode: it hides sections and decides which fields of mToolboxItem the
 * seek bar and grids read and write, and styles 2 and 3 cast the item to ToolboxItemWB. Each grid
 * adapter borders the cell whose position equals the index the item currently stores. A click
 * calls the item's setter and redraws only when that setter returns true. Color clicks, and seek
 * bar moves in styles 2 and 3, send MessageManager codes 5 to 8 and recolor the swatch.
 * setPaletteStyle needs mToolboxItem, which only the ToolboxBase constructor sets.
 */
package com.priledor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.model.MessageManager;
import com.model.data.WbPaletteBrushItem;
import com.model.data.toolbox.ToolboxBase;
import com.model.data.toolbox.ToolboxItemWB;
import com.util.ContentAdapter;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.R;

public class ViewPalette extends LinearLayout {

	private final static boolean ISLOG = true;
	private static final String TAG = "ViewPalette";

	Context mContext;
	View mConvertView;
	com.util.StaticGridView mGridviewColor;
	com.util.StaticGridView mGridviewStroke;
	com.util.StaticGridView mGridviewShape;

	ContentAdapter mPaletteColorAdapter;
	ContentAdapter mPaletteShapeAdapter;
	ContentAdapter mPaletteStrokeAdapter;

	WbPaletteBrushItem mWbPaletteBrushItem;
	/**
	 * Holds the palette state that every grid and seek bar handler reads and changes; the
	 * AttributeSet constructor leaves it unset.
	 */
	private ToolboxBase mToolboxItem;

	public ViewPalette(Context context, ToolboxBase paramToolboxItem) {
		super(context);
		mToolboxItem = paramToolboxItem;
		initConvertView(context);
	}

	public ViewPalette(Context context, AttributeSet attrs) {
		super(context, attrs);

		initConvertView(context);
	}

	@SuppressLint("Recycle")
	private void initConvertView(Context context) {
		mContext = context;
		// Inflating with no parent means the XML root's layout params are not applied; the palette
		// is then added as this LinearLayout's child.
		mConvertView = ViewGroup
				.inflate(context, R.layout.view_palette, null);
		addView(mConvertView);
	}

	/**
	 * Takes a color int that callers have already combined with the current transparency;
	 * postInvalidate queues the swatch redraw.
	 */
	private void setCircleViewColor(int color) {
		CircleView circleView = (CircleView) mConvertView
				.findViewById(R.id.view_round);
		circleView.setBackgroundColor(color);
		mConvertView.findViewById(R.id.view_round).postInvalidate();
	}

	@SuppressLint({ "HandlerLeak", "Recycle" })
	public void setPaletteStyle(Context context, int style) {
		switch (style) {
		case 0:
			mGridviewShape = (com.util.StaticGridView) mConvertView
					.findViewById(R.id.gridview_shape);
			// The adapter also acts as the grid's click listener, and ContentAdapter's own
			// onItemClick runs before the shape is set.
			mPaletteShapeAdapter = new ContentAdapter() {

				@Override
				public int getCount() {
					return mToolboxItem.mShapeImageList.length();
				}

				@Override
				public View getView(int position, View v, ViewGroup parent) {
					// New cells are inflated only when there is no recycled view, and get a fixed
					// 40dp square; drawable and border are rebound on every call because a
					// recycled cell still shows its old position.
					if (v == null) {
						v = ViewGroup.inflate(mContext,
								R.layout.view_palette_gridshapecell, null);
						v.setLayoutParams(new AbsListView.LayoutParams(Utils
								.dipToPixels(mContext, 40), Utils
								.dipToPixels(mContext, 40)));
					}
					v.findViewById(R.id.view_shape)
							.setBackgroundDrawable(
									mToolboxItem.getShapeImage(position));
					// shape holds the selected index, so with shape 2 only cell 2 shows
					// view_border.
					v.findViewById(R.id.view_border).setVisibility(
							position == mToolboxItem.shape ? View.VISIBLE
									: View.GONE);
					return v;
				}

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					super.onItemClick(parent, view, position, id);
					// Redraws only when setShape returns true, so borders move only after the item
					// accepts the new index.
					if (mToolboxItem.setShape(position)) {
						if (mPaletteShapeAdapter != null)
							mPaletteShapeAdapter.notifyDataSetChanged();
					}
				}
			};
			mGridviewShape.setAdapter(mPaletteShapeAdapter);
			mGridviewShape.setOnItemClickListener(mPaletteShapeAdapter);

			// 画笔透明度
			ViewPaletteSeekBar seekbar0 = (ViewPaletteSeekBar) mConvertView
					.findViewById(R.id.vertical_seekbar);
			// msg.obj carries an Integer event code and msg.what the value; only code 1 stores
			// msg.what, but the swatch is recolored for every message.
			seekbar0.setHandler(new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch ((Integer) msg.obj) {
					case 1:
						mToolboxItem.setBrushTransparency(msg.what);
						break;
					default:
						break;
					}
					setCircleViewColor(mToolboxItem
							.getColorBrushByTransparency());
				}
			});
			seekbar0.setStyle(0);
			seekbar0.setMaxValue(100);
			// Starts at 100 minus the stored transparency, so transparency 30 puts the bar at 70
			// of 100.
			seekbar0.setProgress(100 - mToolboxItem.getBrushTransparency());
			// Colors the swatch now so it matches before any seek bar event arrives.
			setCircleViewColor(mToolboxItem.getColorBrushByTransparency());
			break;
		case 1:
			// Highlight mode hides the first line, the shape grid and group_transparency.
			mConvertView.findViewById(R.id.lines_first).setVisibility(View.GONE);
			mConvertView.findViewById(R.id.gridview_shape).setVisibility(View.GONE);
			mConvertView.findViewById(R.id.group_transparency).setVisibility(View.GONE);

			// 荧光笔透明度
			ViewPaletteSeekBar seekbar1 = (ViewPaletteSeekBar) mConvertView
					.findViewById(R.id.vertical_seekbar);
			seekbar1.setHandler(new Handler() {
				public void handleMessage(android.os.Message msg) {
					super.handleMessage(msg);
					switch ((Integer) msg.obj) {
					case 1:
						// Unlike styles 2 and 3, a transparency change here sends no
						// MessageManager message.
						mToolboxItem.setHighlightTransparency(msg.what);
						break;
					default:
						break;
					}
					setCircleViewColor(mToolboxItem
							.getColorHighlightByTransparency());
				};
			});
			seekbar1.setStyle(0);
			seekbar1.setMaxValue(100);
			seekbar1.setProgress(100 - mToolboxItem.getHighlightTransparency());
			setCircleViewColor(mToolboxItem.getColorHighlightByTransparency());
			break;
		case 2:
			if (ISLOG)
				LogUtil.e(TAG, "Defines.WbBg", true);
			// Background mode hides both the shape and stroke sections; the stroke adapter built
			// below has no case for style 2.
			mConvertView.findViewById(R.id.lines_first).setVisibility(View.GONE);
			mConvertView.findViewById(R.id.line_2).setVisibility(View.GONE);
			mConvertView.findViewById(R.id.gridview_shape).setVisibility(View.GONE);
			mConvertView.findViewById(R.id.gridview_stroke).setVisibility(View.GONE);

			// 背景透明度
			ViewPaletteSeekBar seekbar2 = (ViewPaletteSeekBar) mConvertView
					.findViewById(R.id.vertical_seekbar);
			seekbar2.setStyle(0);
			seekbar2.setMaxValue(100);
			seekbar2.setHandler(new Handler() {
				public void handleMessage(android.os.Message msg) {
					super.handleMessage(msg);
					switch ((Integer) msg.obj) {
					case 1:
						((ToolboxItemWB) mToolboxItem).setBgTransparency(msg.what);
						// Code 7 is also what the color grid sends when the background color
						// changes.
						MessageManager.getInstance().sendMessage(7,
								new Object());
						break;
					default:
						break;
					}
					setCircleViewColor(((ToolboxItemWB) mToolboxItem)
							.getBgColorByTransparency());
				}
			});
			// Reads the field directly; bgTransparency 0 starts the bar at 100.
			seekbar2.setProgress(100 - ((ToolboxItemWB) mToolboxItem).bgTransparency);
			setCircleViewColor(((ToolboxItemWB) mToolboxItem).getBgColorByTransparency());
			break;
		case 3:
			if (ISLOG)
				LogUtil.e(TAG, "Defines.WbPaletteBrush", true);
			// Same grid as style 0, but counted through the ToolboxItemWB cast; clicks go to a
			// separate listener that does not call ContentAdapter.onItemClick.
			mGridviewShape = (com.util.StaticGridView) mConvertView
					.findViewById(R.id.gridview_shape);
			mPaletteShapeAdapter = new ContentAdapter() {

				@Override
				public int getCount() {
					return ((ToolboxItemWB) mToolboxItem).mShapeImageList
							.length();
				}

				@Override
				public View getView(int position, View v, ViewGroup parent) {
					if (v == null) {
						v = ViewGroup.inflate(mContext,
								R.layout.view_palette_gridshapecell, null);
						v.setLayoutParams(new AbsListView.LayoutParams(Utils
								.dipToPixels(mContext, 40), Utils
								.dipToPixels(mContext, 40)));
					}
					v.findViewById(R.id.view_shape)
							.setBackgroundDrawable(
									mToolboxItem.getShapeImage(position));
					v.findViewById(R.id.view_border).setVisibility(
							position == mToolboxItem.shape ? View.VISIBLE
									: View.GONE);
					return v;
				}
			};
			mGridviewShape.setAdapter(mPaletteShapeAdapter);
			mGridviewShape.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (((ToolboxItemWB) mToolboxItem).setShape(position)) {
						if (mPaletteShapeAdapter != null)
							mPaletteShapeAdapter.notifyDataSetChanged();
					}
				}
			});

			// 画笔透明度
			ViewPaletteSeekBar seekbar3 = (ViewPaletteSeekBar) mConvertView
					.findViewById(R.id.vertical_seekbar);
			seekbar3.setStyle(0);
			seekbar3.setMaxValue(100);
			seekbar3.setHandler(new Handler() {

				@Override
				public void handleMessage(android.os.Message msg) {
					super.handleMessage(msg);
					switch ((Integer) msg.obj) {
					case 1:
						((ToolboxItemWB) mToolboxItem).setBrushTransparency(msg.what);
						// Code 8 matches what the color grid sends in style 3.
						MessageManager.getInstance().sendMessage(8,
								new Object());
						break;
					default:
						break;
					}
					setCircleViewColor(((ToolboxItemWB) mToolboxItem)
							.getColorBrushByTransparency());
				}
			});
			seekbar3.setProgress(100 - ((ToolboxItemWB) mToolboxItem).brushTransparency);
			setCircleViewColor(((ToolboxItemWB) mToolboxItem).getColorBrushByTransparency());
			break;
		default:
			break;
		}

		// Color and stroke grids are built for every style; their adapters capture style to pick
		// which toolbox field they show and change.
		mGridviewColor = (com.util.StaticGridView) mConvertView
				.findViewById(R.id.gridview_color);
		mGridviewStroke = (com.util.StaticGridView) mConvertView
				.findViewById(R.id.gridview_stroke);
		mPaletteColorAdapter = new ContentAdapter() {
			@Override
			public int getCount() {
				return mToolboxItem.mColorImageList.length();
			}

			@Override
			public View getView(int position, View v, ViewGroup parent) {
				if (v == null) {
					v = ViewGroup.inflate(mContext,
							R.layout.view_palette_gridcolorcell, null);
					v.setLayoutParams(new AbsListView.LayoutParams(Utils
							.dipToPixels(mContext, 40), Utils.dipToPixels(
							mContext, 40)));
				}
				v.findViewById(R.id.view_color).setBackgroundDrawable(
						mToolboxItem.getColorBgImage(position));
				// The selected color is stored as an index and compared with the cell position,
				// since the setters receive positions: colorBrush 4 borders the fifth cell.
				int color = 0;
				switch (style) {
				case 0:
					color = mToolboxItem.colorBrush;
					break;
				case 1:
					color = mToolboxItem.colorHighlight;
					break;
				case 2:
					color = ((ToolboxItemWB) mToolboxItem).bgColor;
					break;
				case 3:
					color = ((ToolboxItemWB) mToolboxItem).colorBrush;
					break;
				default:
					break;
				}
				v.findViewById(R.id.view_border).setVisibility(
						position == color ? View.VISIBLE : View.GONE);
				return v;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				super.onItemClick(parent, view, position, id);
				// Each style calls its own setter; on true it recolors the swatch and sends its
				// code (5, 6, 7 or 8), while false returns before the grid redraw.
				switch (style) {
				case 0:
					if (mToolboxItem.setColorBrush(position)) {
						setCircleViewColor(mToolboxItem
								.getColorBrushByTransparency());
						MessageManager.getInstance().sendMessage(5,
								new Object());
					} else {
						return;
					}
					break;
				case 1:
					if (mToolboxItem.setColorHighlight(position)) {
						setCircleViewColor(mToolboxItem
								.getColorHighlightByTransparency());
						MessageManager.getInstance().sendMessage(6,
								new Object());
					} else {
						return;
					}
					break;
				case 2:
					if (((ToolboxItemWB) mToolboxItem).setBgColor(position)) {
						setCircleViewColor(((ToolboxItemWB) mToolboxItem)
								.getBgColorByTransparency());
						MessageManager.getInstance().sendMessage(7,
								new Object());
					} else {
						return;
					}
					break;
				case 3:
					if (((ToolboxItemWB) mToolboxItem).setColorBrush(position)) {
						setCircleViewColor(mToolboxItem
								.getColorBrushByTransparency());
						MessageManager.getInstance().sendMessage(8,
								new Object());
					} else {
						return;
					}
					break;
				default:
					break;
				}
				if (mPaletteColorAdapter != null)
					mPaletteColorAdapter.notifyDataSetChanged();
			}
		};
		mGridviewColor.setAdapter(mPaletteColorAdapter);

		mPaletteStrokeAdapter = new ContentAdapter() {
			@Override
			public int getCount() {
				return mToolboxItem.mPaletteSizeList.size();
			}

			@Override
			public View getView(int position, View v, ViewGroup parent) {
				if (v == null) {
					v = ViewGroup.inflate(mContext, R.layout.view_palette_gridstrokecell, null);
					v.setLayoutParams(new AbsListView.LayoutParams(Utils.dipToPixels(mContext, 40), Utils
							.dipToPixels(mContext, 40)));
				}

				// The dot grows with both the listed size and the position: size 4 at position 2
				// gives 4 + 2*2 + 6 = 14dp, then converted to pixels.
				int i = Utils.dipToPixels(mContext, mToolboxItem.mPaletteSizeList.get(position).intValue()+position*2+6);
				
				// The cast requires view_stroke to sit in a FrameLayout; the changed params are
				// set back so the dot lays out again.
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.findViewById(R.id.view_stroke).getLayoutParams();
				layoutParams.height=i;
				layoutParams.width=i;
				v.findViewById(R.id.view_stroke).setLayoutParams(layoutParams);

				// Style 2 has no size field, so size stays 0 and cell 0 keeps the border.
				int size = 0;
				switch (style) {
				case 0:
					size = mToolboxItem.sizeBrush;
					break;
				case 1:
					size = mToolboxItem.sizeHighlight;
					break;
				case 3:
					size = ((ToolboxItemWB) mToolboxItem).sizeBrush;
					break;
				default:
					break;
				}
				v.findViewById(R.id.view_border).setVisibility(
						position == size ? View.VISIBLE : View.GONE);
				return v;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				super.onItemClick(parent, view, position, id);
				// A false setter return skips the redraw; style 2 and unknown styles reach the
				// redraw without changing anything.
				switch (style) {
				case 0:
					if (!mToolboxItem.setSizeBrush(position))
						return;
					break;
				case 1:
					if (!mToolboxItem.setSizeHighlight(position))
						return;
					break;
				case 3:
					if (!((ToolboxItemWB) mToolboxItem).setSizeBrush(position))
						return;
					break;
				default:
					break;
				}
				if (mPaletteStrokeAdapter != null)
					mPaletteStrokeAdapter.notifyDataSetChanged();
			}
		};
		mGridviewStroke.setAdapter(mPaletteStrokeAdapter);
		mGridviewStroke.setOnItemClickListener(mPaletteStrokeAdapter);
		// The color grid's listener is attached last; its adapter handles clicks through its own
		// onItemClick.
		mGridviewColor.setOnItemClickListener(mPaletteColorAdapter);
	}
}
