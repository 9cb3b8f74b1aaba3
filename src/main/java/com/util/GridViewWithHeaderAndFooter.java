/*
 * Lays headers and footers into a GridView by wrapping the caller's adapter in
 * HeaderFooterAdapter. The wrapper maps each grid cell to a header row, an item, a blank cell or a
 * footer row. Only the first cell of a header or footer row gets the real view, held in a
 * FullWidthLayout measured across the grid; the other cells of that row are PlaceholderViews. All
 * cell arithmetic depends on mNumColumns, so every change to columns, headers or footers calls
 * notifyDataSetChanged on the wrapper.
 */
package com.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header and footer rows, each spanning the full width. The adapter given to
 * setAdapter is wrapped: every header takes one row of cells before the items, the last item row
 * is padded with blank cells, and every footer takes one row after it. Item clicks report the
 * position in the caller's adapter, header cells taken out.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    /**
     * One header or footer: its view, the object getItem returns for its row, and whether its row
     * can be enabled.
     */
    private static class FixedViewInfo {
        View view;
        Object data;
        boolean isSelectable;
    }

    /**
     * Kept in order of adding; index i is the i-th header row from the top.
     */
    private ArrayList<FixedViewInfo> mHeaderViewInfos = new ArrayList<FixedViewInfo>();
    private ArrayList<FixedViewInfo> mFooterViewInfos = new ArrayList<FixedViewInfo>();
    // Columns the cells are laid out for; set from setNumColumns (also during the super
    // constructor, so no initializer) and from the measured grid when the columns auto-fit.
    private int mNumColumns;
    /**
     * The wrapper last handed to super.setAdapter, or null; changes to the layout notify it.
     */
    private HeaderFooterAdapter mWrapAdapter;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View v, Object data, boolean isSelectable) {
        mHeaderViewInfos.add(createInfo(v, data, isSelectable));
        if (mWrapAdapter != null) {
            mWrapAdapter.notifyDataSetChanged();
        }
    }

    public void addFooterView(View v, Object data, boolean isSelectable) {
        mFooterViewInfos.add(createInfo(v, data, isSelectable));
        if (mWrapAdapter != null) {
            mWrapAdapter.notifyDataSetChanged();
        }
    }

    private FixedViewInfo createInfo(View v, Object data, boolean isSelectable) {
        FixedViewInfo info = new FixedViewInfo();
        info.view = v;
        info.data = data;
        info.isSelectable = isSelectable;
        return info;
    }

    /**
     * Falls back to one column before any count is known, so the divisions and modulos below never
     * see zero.
     */
    private int getColumns() {
        return mNumColumns > 0 ? mNumColumns : 1;
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // GridView.AUTO_FIT is negative, so that case is picked up in onMeasure instead.
        if (numColumns > 0 && numColumns != mNumColumns) {
            mNumColumns = numColumns;
            if (mWrapAdapter != null) {
                mWrapAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With auto-fit columns the count is known only now.
        int columns = getNumColumns();
        if (columns > 0 && columns != mNumColumns) {
            mNumColumns = columns;
            if (mWrapAdapter != null) {
                mWrapAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old wrapper stops listening to its adapter, so that adapter's changes no longer
        // refresh this grid.
        if (mWrapAdapter != null) {
            mWrapAdapter.release();
        }
        mWrapAdapter = adapter != null ? new HeaderFooterAdapter(adapter) : null;
        super.setAdapter(mWrapAdapter);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        // Null is passed straight through rather than wrapped.
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mWrapAdapter == null) {
                    return;
                }
                // E.g. one header row in 4 columns: cell 4 is item 0.
                int adapterPosition = position - mWrapAdapter.getHeaderCellCount();
                // Headers, footers and blank cells fall outside this range and never reach the
                // caller's listener, even when a header was added as selectable.
                if (adapterPosition >= 0 && adapterPosition < mWrapAdapter.mWrapped.getCount()) {
                    listener.onItemClick(parent, view, adapterPosition, id);
                }
            }
        });
    }

    /** Holds a header or footer view and measures it across the whole grid, not one column. */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // This is the grid's own measured width less its padding. Before the grid is measured
            // it is 0, and the given spec is kept.
            int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
                    - GridViewWithHeaderAndFooter.this.getPaddingLeft()
                    - GridViewWithHeaderAndFooter.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * A blank cell. GridView places the next row below the last cell of a row, so a blank cell
     * takes the height of the cell to its left (the header, or the last item of the row).
     */
    private static class PlaceholderView extends View {

        PlaceholderView(Context context) {
            super(context);
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The previous child is the last real cell of this row; a placeholder that is the
            // first child gets height 0.
            int height = 0;
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                int index = group.indexOfChild(this);
                if (index > 0) {
                    height = group.getChildAt(index - 1).getMeasuredHeight();
                }
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    private class HeaderFooterAdapter extends BaseAdapter implements WrapperListAdapter {

        final ListAdapter mWrapped;

        /**
         * Forwards the caller's changes so the grid recounts its cells when items come or go.
         */
        private DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        HeaderFooterAdapter(ListAdapter adapter) {
            mWrapped = adapter;
            mWrapped.registerDataSetObserver(mObserver);
        }

        /**
         * Must run before the wrapper is dropped, or the caller's adapter goes on notifying it.
         */
        void release() {
            mWrapped.unregisterDataSetObserver(mObserver);
        }

        int getHeaderCellCount() {
            // Each header fills a whole row; e.g. 2 headers in 3 columns take cells 0 to 5.
            return mHeaderViewInfos.size() * getColumns();
        }

        private int getFooterStart() {
            int count = mWrapped.getCount();
            int rest = count % getColumns();
            // E.g. 2 headers, 7 items and 3 columns give 6 + 7 + (3 - 1) = 15, so cells 13 and 14
            // are blank and footers begin at 15.
            return getHeaderCellCount() + count + (rest == 0 ? 0 : getColumns() - rest);
        }

        /** The header or footer whose row holds position, or null for an item or padding cell. */
        private FixedViewInfo getFixedInfo(int position) {
            int headerCells = getHeaderCellCount();
            if (position < headerCells) {
                // E.g. with 3 columns, cells 3 to 5 belong to the second header.
                return mHeaderViewInfos.get(position / getColumns());
            }
            int footerStart = getFooterStart();
            if (position >= footerStart) {
                return mFooterViewInfos.get((position - footerStart) / getColumns());
            }
            return null;
        }

        private boolean isFirstCell(int position) {
            int headerCells = getHeaderCellCount();
            if (position < headerCells) {
                return position % getColumns() == 0;
            }
            // Only reached for header or footer cells, because callers first check that
            // getFixedInfo found one.
            return (position - getFooterStart()) % getColumns() == 0;
        }

        private boolean isItem(int position) {
            int adapterPosition = position - getHeaderCellCount();
            return adapterPosition >= 0 && adapterPosition < mWrapped.getCount();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mWrapped;
        }

        @Override
        public int getCount() {
            // E.g. the case above with 1 footer gives 15 + 3 = 18 cells.
            return getFooterStart() + mFooterViewInfos.size() * getColumns();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Any header, footer or blank padding cell adds a cell that is not enabled, so this
            // holds only for a plain grid whose items fill the last row.
            return mHeaderViewInfos.isEmpty() && mFooterViewInfos.isEmpty()
                    && mWrapped.getCount() % getColumns() == 0 && mWrapped.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            if (isItem(position)) {
                return mWrapped.isEnabled(position - getHeaderCellCount());
            }
            FixedViewInfo info = getFixedInfo(position);
            // Only the first cell of a selectable row is enabled; the rest of that row stays
            // inert.
            return info != null && info.isSelectable && isFirstCell(position);
        }

        @Override
        public Object getItem(int position) {
            if (isItem(position)) {
                return mWrapped.getItem(position - getHeaderCellCount());
            }
            FixedViewInfo info = getFixedInfo(position);
            return info != null && isFirstCell(position) ? info.data : null;
        }

        @Override
        public long getItemId(int position) {
            if (isItem(position)) {
                return mWrapped.getItemId(position - getHeaderCellCount());
            }
            // -1 for every header, footer and blank cell.
            return -1;
        }

        @Override
        public boolean hasStableIds() {
            return mWrapped.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            // The caller's types, then one for header/footer holders and one for blank cells.
            return mWrapped.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (isItem(position)) {
                return mWrapped.getItemViewType(position - getHeaderCellCount());
            }
            if (getFixedInfo(position) != null && isFirstCell(position)) {
                // The type right after the caller's types marks header/footer holders, and the
                // next one marks blank cells, so GridView never recycles an item view into them.
                return mWrapped.getViewTypeCount();
            }
            return mWrapped.getViewTypeCount() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (isItem(position)) {
                return mWrapped.getView(position - getHeaderCellCount(), convertView, parent);
            }
            FixedViewInfo info = getFixedInfo(position);
            if (info != null && isFirstCell(position)) {
                FullWidthLayout holder = convertView instanceof FullWidthLayout
                        ? (FullWidthLayout) convertView : new FullWidthLayout(parent.getContext());
                // A view can have only one parent, so it is taken from wherever it sits before
                // being added. A holder that already holds it is returned as is.
                if (info.view.getParent() != holder) {
                    if (info.view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) info.view.getParent()).removeView(info.view);
                    }
                    holder.removeAllViews();
                    holder.addView(info.view);
                }
                return holder;
            }
            // Blank cells hold no data, so any recycled one is reused.
            return convertView instanceof PlaceholderView ? convertView : new PlaceholderView(parent.getContext());
        }
    }
}
