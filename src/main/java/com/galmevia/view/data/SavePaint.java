/*
 * Serializable record of one drawn stroke or shape: a type code, color, width, eraser flag and
 * points. getPath turns the points into a Path by type, and createPaint builds the matching stroke
 * Paint. Both are rebuilt from the fields on each call, so a setter affects the next call. Types 0
 * to 2 are smoothed curves, 3 a rectangle, 4 an oval and 5 a triangle. Any other type, or a wrong
 * point count, yields an empty path.
 */
package com.galmevia.view.data;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.lorrazo.hkep.db.bean.PointF;

import java.io.Serializable;
import java.util.ArrayList;

public class SavePaint implements Serializable {
	private static final long serialVersionUID = 1L;
	public int type,color;
	public float size;
	public boolean isEraser;
	public ArrayList<PointF> points;

	public SavePaint() {
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setStrokeWidth(int size) {
		this.size = size;
	}

	public void setIsEraser(boolean isEraser) {
		this.isEraser = isEraser;
	}

	public void setPoints(ArrayList<PointF> points) {
		this.points = points;
	}

	public int getType() {
		return type;
	}

	public Path getPath() {
		ArrayList<PointF> points = this.points;
		 Path path = new Path();
		PointF point = null;
		switch (type) {
		// 平滑曲线
		case 0:
		case 1:
		case 2:
		    // Starts at the first point and ends with a straight line to the last. Each middle
		    // step curves with the carried point as control, ending midway between it and
		    // points[i+1].
		    for (int i = 0; i < points.size(); i++) {
		    	if(i == 0) {
		    		point = points.get(i);
		    		path.moveTo(point.x, point.y);
		    	} else if(i == points.size()-1) {
		    		point = points.get(i);
		    		path.lineTo(point.x, point.y);
		    	} else {
		    		PointF point2 = points.get(i+1);
		    		path.quadTo(point.x, point.y, (point.x+point2.x)/2, (point.y+point2.y)/2);
		    		point = point2;
		    	}
		    }
			break;
		// 矩形
		case 3:
			path.reset();
			// Points 0 and 2 are opposite corners, ordered by min and max; (50,80) and (10,20)
			// give RectF(10,20,50,80).
			if(points.size()==4) {
				PointF startPoint = points.get(0);
				path.moveTo(startPoint.x, startPoint.y);
				PointF PointRECT = points.get(2);
				int minx = Math.min((int)PointRECT.x, (int)startPoint.x);
				int miny = Math.min((int)PointRECT.y, (int)startPoint.y);
				int maxx = Math.max((int)PointRECT.x, (int)startPoint.x);
				int maxy = Math.max((int)PointRECT.y, (int)startPoint.y);
				path.addRect(new RectF(minx,miny,maxx,maxy), Path.Direction.CCW);
			}
			break;

		// 椭圆
		case 4:
			path.reset();
			if(points.size()==4) {
				PointF startPoint = points.get(0);
				path.moveTo(startPoint.x, startPoint.y);

				PointF PointRECT = points.get(2);
				int minx = Math.min((int)PointRECT.x, (int)startPoint.x);
				int miny = Math.min((int)PointRECT.y, (int)startPoint.y);
				int maxx = Math.max((int)PointRECT.x, (int)startPoint.x);
				int maxy = Math.max((int)PointRECT.y, (int)startPoint.y);

				path.addOval(new RectF(minx,miny,maxx,maxy), Path.Direction.CCW);

			}
			break;

		// 三角形
		case 5:
			// Exactly three points make a closed outline back to the first.
			if(points.size()==3) {
				PointF ONEPoint = points.get(0);
				PointF TWOPoint = points.get(1);
				PointF THREEPoint = points.get(2);
				path.moveTo(ONEPoint.x, ONEPoint.y);
				path.lineTo(TWOPoint.x, TWOPoint.y);
				path.lineTo(THREEPoint.x, THREEPoint.y);
				path.lineTo(ONEPoint.x, ONEPoint.y);
			}
			break;
		}
		return path;
	}

	public Paint createPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(color);
		paint.setStrokeWidth(size);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// DST_OUT removes existing pixels wherever the stroke lands, and an opaque color erases
		// them fully.
		if(isEraser) {
			paint.setColor(Color.BLACK);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		} else
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		return paint;
	}
}
