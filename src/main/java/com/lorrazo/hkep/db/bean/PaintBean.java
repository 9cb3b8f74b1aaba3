/*
 * Maps one drawn stroke or shape to the paint table and rebuilds it for drawing. The points list
 * holds the geometry and has no database annotation, so this mapping does not save it. getPath
 * turns points into an android Path according to type. createPaint builds a stroke Paint from
 * color and size, and it clears pixels instead of drawing when isEraser is set.
 */
package com.lorrazo.hkep.db.bean;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

@DatabaseTable(tableName = "paint")
public class PaintBean extends ToolboxBaseBean {
	public static final String COLUMNNAME_TYPE = "type";
	public static final String COLUMNNAME_COLOR = "color";
	public static final String COLUMNNAME_SIZE = "size";
	public static final String COLUMNNAME_ISERASER = "eraser";
	
	/**
	 * Not a mapped column, so a bean loaded from the database has null points until setPoints or
	 * getPoints fills it.
	 */
	public ArrayList<PointF> points;
	@DatabaseField(columnName = COLUMNNAME_TYPE,dataType=DataType.INTEGER,useGetSet=true)
	public int type;
	@DatabaseField(columnName = COLUMNNAME_COLOR, dataType = DataType.INTEGER,useGetSet=true)
	public int color;
	@DatabaseField(columnName = COLUMNNAME_SIZE, dataType = DataType.FLOAT,useGetSet=true)
	public float size;
	@DatabaseField(columnName = COLUMNNAME_ISERASER, dataType = DataType.BOOLEAN)
	public boolean isEraser;
	
	/**
	 * Each call replaces points with a fresh copy, or with a new empty list if it was null. A list
	 * returned by an earlier call is then no longer the bean's own list.
	 */
	public ArrayList<PointF> getPoints() {
		if (points != null) {
			points = new ArrayList<PointF>(points);
		} else if (points == null) {
			points = new ArrayList<PointF>();
		}
		return points;
	}
	public void setPoints(ArrayList<PointF> points) {
		this.points = points;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public float getSize() {
		return size;
	}
	public void setSize(float size) {
		this.size = size;
	}
	public boolean isEraser() {
		return isEraser;
	}
	public void setEraser(boolean isEraser) {
		this.isEraser = isEraser;
	}
	
	/**
	 * Copies points directly, so points must be non-null; calling getPoints first makes sure of
	 * that. Any type not handled below, or a point count a case does not expect, gives an empty
	 * path.
	 */
	public Path getPath(){
		ArrayList<PointF> tmpList=new ArrayList<PointF>(points);
		Path tmpPath=new Path();
		switch (type) {
		// Types 0 to 2 share the smoothed-line branch. For (0,0),(10,0),(20,10),(30,10) the calls
		// are moveTo(0,0), quadTo(0,0, 10,5), quadTo(20,10, 25,10), lineTo(30,10). One point gives
		// only a moveTo.
		case 0:
		case 1:
		case 2:
			{
			PointF mPointFA=null;
			for(int i=0;i<tmpList.size();i++){
				if(i==0){
					mPointFA=tmpList.get(i);
					tmpPath.moveTo(mPointFA.x,mPointFA.y);
				}else if(i==tmpList.size()-1){
					mPointFA=tmpList.get(i);
					tmpPath.lineTo(mPointFA.x,mPointFA.y);
				}else{
					PointF mPointFB=tmpList.get(i+1);
					tmpPath.quadTo(mPointFA.x, mPointFA.y, (mPointFA.x+mPointFB.x)/2, (mPointFA.y+mPointFB.y)/2);
					mPointFA=mPointFB;
				}
			}
			break;
			}
		// Needs exactly four points and uses indices 0 and 2 as opposite corners, cut to int. For
		// (50.7,20) and (10,80) the result is RectF(10,20,50,80) whatever order the corners come
		// in.
		case 3:
			tmpPath.reset();
			if(tmpList.size()==4){
				PointF mPointFA=tmpList.get(0);
				tmpPath.moveTo(mPointFA.x, mPointFA.y);
				mPointFA=tmpList.get(2);
				int left=Math.min((int) mPointFA.x, (int) tmpList.get(0).x);
				int top=Math.min((int) mPointFA.y, (int) tmpList.get(0).y);
				int right=Math.max((int) mPointFA.x, (int) tmpList.get(0).x);
				int bottom=Math.max((int) mPointFA.y, (int) tmpList.get(0).y);
				tmpPath.addRect(new RectF(left, top, right, bottom), Path.Direction.CCW);
			}
			break;
		// Same corner rule as type 3, but draws an oval inside the rectangle.
		case 4:
			tmpPath.reset();
			if(tmpList.size()==4){
				PointF mPointFA=tmpList.get(0);
				tmpPath.moveTo(mPointFA.x, mPointFA.y);
				mPointFA=tmpList.get(2);
				int left=Math.min((int) mPointFA.x, (int) tmpList.get(0).x);
				int top=Math.min((int) mPointFA.y, (int) tmpList.get(0).y);
				int right=Math.max((int) mPointFA.x, (int) tmpList.get(0).x);
				int bottom=Math.max((int) mPointFA.y, (int) tmpList.get(0).y);
				tmpPath.addOval(new RectF(left, top, right, bottom), Path.Direction.CCW);
			}
			break;
		// Needs exactly three points, and draws a closed triangle by a final line back to the
		// first point.
		case 5:
			if(tmpList.size()==3){
				PointF mPointFA=tmpList.get(0);
				PointF mPointFB=tmpList.get(1);
				PointF  mPointFC=tmpList.get(2);
				tmpPath.moveTo(mPointFA.x, mPointFA.y);
				tmpPath.lineTo(mPointFB.x, mPointFB.y);
				tmpPath.lineTo(mPointFC.x, mPointFC.y);
				tmpPath.lineTo(mPointFA.x, mPointFA.y);
			}
			break;
		default:
			break;
		}
		return tmpPath;
	}
	public Paint createPaint() {
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(color);
		paint.setStrokeWidth(size);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND); // 设置外边缘
		paint.setStrokeCap(Paint.Cap.ROUND); // 形状
		// DST_OUT scales each destination pixel by one minus the source alpha. The fully opaque
		// black therefore erases completely wherever the stroke covers, and the stored color is
		// ignored.
		if(isEraser){
			paint.setColor(Color.BLACK);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		}else{
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		}
		return paint;
	}
}
