/*
 * Draws a flat list of TreeViewItem entries as an indented e-book catalog tree. For each row,
 * getView works out the indent and text color from the item's level. It shows either a text title
 * or an image loaded from the book's folder, and picks an arrow icon from the item's child and
 * expanded flags. A tap on a row's icon area is reported by position to the IconClickListener
 * given to initIconListener. Rows come only from the list given to setFileList, not from
 * ArrayAdapter's own storage.
 */
package com.priledor.sidebar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrarix.CacheHandler;
import com.model.Defines;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.util.List;

/**
 * Raw ArrayAdapter, so setFileList assigns an unchecked List to mfilelist.
 */
public class TreeViewAdapter extends ArrayAdapter

{
  /**
   * Has to be set before any row whose title ends in .png or .jpg is drawn, because its ebookcode
   * forms the image path.
   */
  EBookBean                 mEbookObj;
  // 定义标题图标
  // 当节点有孩子的时候_收起时，上级图标
  private int               mIconTop         = R.drawable.lp_next_on;
  // 无子节点时的图标
  private int               mIconNull        = R.drawable.lp_next;
  // 当节点有孩子的时候_收起时，下级图标
  private int               mIconCollapse    = R.drawable.lp_next_on;
  // 当节点有孩子的时候_展开时，下级图标
  private int               mIconExpand      = R.drawable.lp_next_on_down;
  /**
   * Kept by reference, so the adapter sees later changes to this list once the list view is
   * redrawn.
   */
  private List<TreeViewItem> mfilelist;
  public int                 mDeepLevel       = 0;
  Context mContext;

  public TreeViewAdapter(Context context, int textViewResourceId)
  {
    super(context, textViewResourceId);
    mContext = context;
  }
  
  public void setEbookObj(EBookBean obj)
  {
    mEbookObj = obj;
  }

  public void setFileList(List objects)
  {
    mfilelist = objects;
  }

  public void setDeepLevel(int count)
  {
    mDeepLevel = count;
  }

  /**
   * 总数
   */
  public int getCount()
  {
    // Treats a list that is null or not yet set as empty.
    if (mfilelist == null || mfilelist.size() == 0){
      return 0;
    }
    return mfilelist.size();
  }

  /**
   * Returns the position itself, not the TreeViewItem; callers use their own list to get the item.
   */
  public Object getItem(int position)
  {
    return position;
  }

  public long getItemId(int position)
  {
    return position;
  }

  @SuppressLint("InflateParams")
  public View getView(final int position, View view, ViewGroup parent)
  {
    // With no context, the passed-in view comes back unchanged, even if it is null.
    if(mContext==null){
      return view;
    }
    if (view == null){
      view = LayoutInflater.from(mContext).inflate(R.layout.listcell_sidebar_catalog, null);
      // Inflated without a parent, so the layout params for the list row are set here by hand.
      view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    // 缩进深度
    int deep = mfilelist.get(position).getLevel();
    // 判断当前项的缩进？ 默认不缩进
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.findViewById(R.id.group_icon).getLayoutParams();
    // The indent is 20dp per level; for example, level 2 gives a 40dp left margin, converted to
    // pixels. Top-level rows are reset to 0 because recycled views may still hold an old margin.
    if(deep>=1){
      params.setMargins(Utils.dipToPixels(mContext, 20*deep), 0, 0, 0);
    }else{
      params.setMargins(0, 0, 0, 0);
    }
    view.findViewById(R.id.group_icon).setLayoutParams(params);
    if(deep == 0){
      ((TextView) view.findViewById(R.id.textview_name)).setTextColor(Color.BLACK);
    }else{
      ((TextView) view.findViewById(R.id.textview_name)).setTextColor(Color.parseColor("#818181"));
    }
    String name = mfilelist.get(position).getOutlineTitle();
    // A title ending in .png or .jpg is taken as a file name and read from bookDir/ebookDir/name,
    // and shown in place of the text.
    if(name.endsWith(".png") || name.endsWith(".jpg")){
      view.findViewById(R.id.textview_name).setVisibility(View.GONE);
      view.findViewById(R.id.imageview).setVisibility(View.VISIBLE);
      String url = CacheHandler.getInstance().getBookDirs(mContext, mEbookObj.ebookcode)
          + "/"
          + Defines.getEbookDirs(mEbookObj.ebookcode) + "/" + name;
      // If decodeFile cannot read the file it returns null. The exception from getWidth is caught,
      // and the image view is not given a new bitmap or width.
      try
      {
        Bitmap pictrueBitmap = BitmapFactory.decodeFile(url);
        LinearLayout.LayoutParams imageviewParams = (LinearLayout.LayoutParams) view.findViewById(R.id.imageview).getLayoutParams();
        // The width keeps the aspect ratio at a fixed 50dp height; for example, a 200x100 bitmap
        // gets 100dp.
        imageviewParams.width = Utils.dipToPixels(mContext, getRealImgWidth(pictrueBitmap.getWidth(), pictrueBitmap.getHeight()));
        view.findViewById(R.id.imageview).setLayoutParams(imageviewParams);
        ((ImageView) view.findViewById(R.id.imageview)).setImageBitmap(pictrueBitmap);
      }
      catch (Exception e)
      {
      }
    }else{
      // Both views' visibility is set on each bind because recycled rows may have shown the other
      // one.
      view.findViewById(R.id.imageview).setVisibility(View.GONE);
      view.findViewById(R.id.textview_name).setVisibility(View.VISIBLE);
      ((TextView) view.findViewById(R.id.textview_name)).setText(name);
    }
    // 判断是否有孩子？
    if (mfilelist.get(position).isMhasChild()){
      // 判断有孩子的时候，是否为展开
      if (!mfilelist.get(position).isExpanded()){
        // 收起时
        if(deep == 0){
          // mIconTop and mIconCollapse are the same drawable, so collapsed rows look alike at
          // every level.
          view.findViewById(R.id.view_icon).setBackgroundResource(mIconTop);
        }else{
          view.findViewById(R.id.view_icon).setBackgroundResource(mIconCollapse);
        }
      }else{
        // 否则为打开
        if(deep == 0){
          // 有孩子时，并打开时的图标
          view.findViewById(R.id.view_icon).setBackgroundResource(mIconExpand);
        }else{
          view.findViewById(R.id.view_icon).setBackgroundResource(mIconExpand);
        }
      }
    }else
    // 如果没有孩子，没有展开，或收起的图标
    if (!mfilelist.get(position).isMhasChild()){
      // Leaf rows get the plain icon. This is the only branch that sets the icon's visibility.
      view.findViewById(R.id.view_icon).setBackgroundResource(mIconNull);
      view.findViewById(R.id.view_icon).setVisibility(View.VISIBLE);
    }
    // The listener is set again on each bind, so a recycled view reports its current position.
    // initIconListener must have been called first, or the tap throws.
    view.findViewById(R.id.group_icon).setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v)
      {
        mIconClickListener.onClick(position);
      }
    });
   return view;
  }
  
  // 定义一个图标点击的接口。
  public static interface IconClickListener
  {
    public void onClick(int position);
  }
  // 保存点击接口
  public IconClickListener mIconClickListener;

  public void initIconListener(IconClickListener listener)
  {
    mIconClickListener = listener;
  }
  
  /**
   * Scales the width for a 50-unit height: 300x150 gives 300 / (150/50) = 100.
   */
  private int getRealImgWidth(int imgwidth,int imgheight)
  {
    return (int)(imgwidth/((double)imgheight/50));
  }
}
