/*
 * Inflates a toolbar layout into this frame and sends clicks on its six buttons through one
 * handler that reports the current sticker and the clicked button id to an optional listener. The
 * lock button also flips the sticker's lock flag first and redraws the lock icon and label, so the
 * listener sees the new state. setStick supplies the sticker and must come before a lock click,
 * because that path reads the sticker without a null check.
 */
package com.lorrazo.hkep.filpclassroom;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorrazo.hkep.R;

public class FlipImageToolbarView extends FrameLayout
{
    StickerView.ToolbarListener mToolbarListener;
    Context mContext;
    private View mGroupView;
    private Sticker mSticker;

    public FlipImageToolbarView(final Context context)
    {
        super(context);
        this.mContext = context;
        this.initGroupView(context);
    }

    public void setStick(Sticker sticker)
    {
        this.mSticker = sticker;
        // Constructors inflate the layout, so this only skips the view refresh if inflation
        // produced nothing; the sticker is still stored.
        if (this.mGroupView == null)
        {
            return;
        }
        // An unlocked sticker shows the lock drawable and a locked one shows the unlock drawable.
        this.mGroupView.findViewById(R.id.view_lock).setBackgroundResource(!this.mSticker.getIsLock() ? R.drawable.bg_selector_flipimgtoolbar_page_lock : R.drawable.bg_selector_flipimgtoolbar_page_unlock);
        ((TextView) this.mGroupView.findViewById(R.id.tv_lock_statu)).setText(!this.mSticker.getIsLock() ? R.string.flipcr_imagetoolbar_5 : R.string.flipcr_imagetoolbar_7);
    }

    private void initGroupView(Context context)
    {
        this.mGroupView = View.inflate(context, R.layout.group_flip_image_toolbar, this);
        this.mGroupView.findViewById(R.id.group_full_height).setOnClickListener(new OnItemClick());
        this.mGroupView.findViewById(R.id.group_full_width).setOnClickListener(new OnItemClick());
        this.mGroupView.findViewById(R.id.group_rotate_90).setOnClickListener(new OnItemClick());
        this.mGroupView.findViewById(R.id.group_duplicate).setOnClickListener(new OnItemClick());
        this.mGroupView.findViewById(R.id.group_lock).setOnClickListener(new OnItemClick());
        this.mGroupView.findViewById(R.id.group_delete).setOnClickListener(new OnItemClick());
    }

    private void onItemClick(int id)
    {
        // Toggling happens before the listener call so the callback observes the updated lock
        // state.
        if (id == R.id.group_lock)
        {
            if (this.mSticker.getIsLock())
            {
                this.mSticker.setIsLock(false);
            }
            else
            {
                this.mSticker.setIsLock(true);
            }

            if (this.mGroupView != null)
            {
                this.mGroupView.findViewById(R.id.view_lock).setBackgroundResource(!this.mSticker.getIsLock() ? R.drawable.bg_selector_flipimgtoolbar_page_lock : R.drawable.bg_selector_flipimgtoolbar_page_unlock);
                ((TextView) this.mGroupView.findViewById(R.id.tv_lock_statu)).setText(!this.mSticker.getIsLock() ? R.string.flipcr_imagetoolbar_5 : R.string.flipcr_imagetoolbar_7);
            }
        }

        // Every button, lock included, is forwarded here with its view id.
        if (this.mToolbarListener != null)
        {
            this.mToolbarListener.onItemClick(this.mSticker, id);
        }
    }

    public void setToolbarListener(StickerView.ToolbarListener listener)
    {
        this.mToolbarListener = listener;
    }

    /**
     * Each button gets its own instance, which only passes the clicked view's id on.
     */
    class OnItemClick implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            onItemClick(v.getId());
        }
    }
}
