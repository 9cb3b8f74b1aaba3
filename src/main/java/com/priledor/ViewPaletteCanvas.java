/*
 * Draws one small black stroked preview figure chosen by mPosition and scaled by mSize: a curve, a
 * straight diagonal, a dashed diagonal or an arrow. Every constructor sets up the paint, and
 * setShape changes the figure and size. onDraw stores its canvas in myCanvas, and the draw helpers
 * all paint through that field, so they only work during a draw pass. Each helper ends with
 * invalidate(), so every draw requests another frame.
 */
package com.priledor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.util.Utils;

public class ViewPaletteCanvas extends View{

	/**
	 * Valid only during onDraw; any helper called at another time would use a stale or null
	 * canvas.
	 */
	private Canvas myCanvas;
	private Paint myPaint = new Paint();
	private int mPosition = 0;
	private int mSize = 0;
	
	/**
	 * position chooses the figure in onDraw (0 to 3; other values draw nothing), and size is the
	 * side in pixels of the square the figure spans.
	 */
	public ViewPaletteCanvas(Context context, int position, int size) {
		super(context);
		setPaintDefaultStyle();
		mPosition = position;
		mSize = size;
	}
	
	/**
	 * The XML constructors also apply setPaintDefaultStyle.
	 */
	public ViewPaletteCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPaintDefaultStyle();
	}
	
	public ViewPaletteCanvas(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setPaintDefaultStyle();
	}
	
	public void setShape(int position, int size) {
		mPosition = position;
		mSize = size;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		myCanvas = canvas;
		
		// Figures run from bottom-left (0, mSize) to top-right (mSize, 0); with mSize 40 the line
		// goes from (0,40) to (40,0).
		switch (mPosition) {
		case 0:
			drawZ(mSize);
			break;
		case 1:
			drawLine(0, mSize, mSize, 0);
			break;
		case 2:
			drawEffectLine(0, mSize, mSize, 0);
			break;
		case 3:
			drawAL(0, mSize, mSize, 0);
			break;
		default:
			break;
		}
		
	}
	
	public void setPaintDefaultStyle() {
		myPaint.setAntiAlias(true); 
		myPaint.setColor(Color.BLACK); 
		myPaint.setStyle(Paint.Style.STROKE); 
		myPaint.setStrokeWidth(3); 
		// setFlags replaces all flags, leaving anti-aliasing as the only one set.
		myPaint.setFlags(Paint.ANTI_ALIAS_FLAG); 
	}

	/*绘制 Z*/
	public void drawZ(float size) {
		Path path = new Path();
		// Starts 1dp from the left at mid-height and curves toward a control point near the top
		// right. It ends 1dp above the bottom centre, then runs straight to mid-height 3dp from
		// the right.
		path.moveTo(Utils.dipToPixels(getContext(), 1), size / 2);
		path.quadTo(size - Utils.dipToPixels(getContext(), 5), size / 6, size / 2, size - Utils.dipToPixels(getContext(), 1));
		path.lineTo(size - Utils.dipToPixels(getContext(), 3), size / 2);
		path.moveTo(size - Utils.dipToPixels(getContext(), 3), size / 2);
		myCanvas.drawPath(path, myPaint);
		invalidate();
	}
	
	/*绘制圆*/
	public void drawCircle(float x, float y, float r) {
		// The radius is reduced by one pixel.
		myCanvas.drawCircle(x, y, r - 1, myPaint);
		invalidate();
	}
	
	/*绘制直线 */
	public void drawLine(float x0, float y0, float x, float y) {
		Path path = new Path();
		path.moveTo(x0, y0);
		path.lineTo(x, y);
		path.close();
		myCanvas.drawPath(path, myPaint);
		
		invalidate();
	}
	
	/*绘制虚线 */
	public void drawEffectLine(float x0, float y0, float x, float y) {
		Path path = new Path();
		path.moveTo(0, y0);
		path.lineTo(x, 0);
		path.close();
		
		// Dashes and gaps are each 5 pixels, and the pattern is shifted by phase 1.
		DashPathEffect pathEffect = new DashPathEffect(new float[]{5,5,5,5}, 1);
		// The dash effect is removed from myPaint after this path is drawn.
		myPaint.setPathEffect(pathEffect);
		myCanvas.drawPath(path, myPaint);
		myPaint.setPathEffect(null);
		
		invalidate();
	}
	
	/*绘制有向线段*/
	public void drawAL(int sx,int sy, int ex, int ey) {
		double H=8;  //箭头高度    
        double L=3.5; //底边的一半    
        int x3 = 0;    
        int y3 = 0;    
        int x4 = 0;    
        int y4 = 0;    
        // With H 8 and L 3.5 the half-angle of the head is atan(0.4375), about 23.6 degrees, and
        // each side is sqrt(76.25), about 8.73 pixels.
        double awrad=Math.atan(L/H); //箭头角度   
        double arraow_len=Math.sqrt(L*L+H*H); //箭头的长度   
        
        // The shaft vector is rotated both ways by that angle and rescaled to the side length;
        // subtracting each result from the tip gives the two base corners of the head.
        double[] arrXY1 = rotateVec(ex-sx, ey-sy, awrad,true,arraow_len);   
        double[] arrXY2 = rotateVec(ex-sx, ey-sy, -awrad,true,arraow_len);   
        double x_3=ex-arrXY1[0]; //(x3,y3)是第一端点   
        double y_3=ey-arrXY1[1];   
        double x_4=ex-arrXY2[0]; //(x4,y4)是第二端点   
        double y_4=ey-arrXY2[1];       
        // The corner coordinates are truncated toward zero before the head path is built.
        Double X3=new Double(x_3);    
        x3=X3.intValue();    
        Double Y3=new Double(y_3);    
        y3=Y3.intValue();    
        Double X4=new Double(x_4);    
        x4=X4.intValue();    
        Double Y4=new Double(y_4);    
        y4=Y4.intValue(); 
        
		myCanvas.drawLine(sx, sy, ex, ey, myPaint);

		//画箭头
		Path path3 = new Path();
		path3.moveTo(ex, ey);
		path3.lineTo(x3, y3);
		path3.lineTo(x4, y4);
		path3.close();
		myCanvas.drawPath(path3, myPaint);
		invalidate();
	}
    
    //此函数返回将（px,py）旋转ang角度后的向量，isChLen为true时长度为newLen，否则返回零向量
    public double[] rotateVec(int px, int py, double ang, boolean isChLen,double newLen){   
        double mathstr[] = new double[2];   
        //矢量旋转函数，参数含义分别是x分量、y分量、旋转角、是否改变长度、新长度   
        double vx = px * Math.cos(ang) - py * Math.sin(ang);   
        double vy = px * Math.sin(ang) + py * Math.cos(ang);   
        if(isChLen){    
            // A zero input vector makes d zero, so the result components become NaN.
            double d = Math.sqrt(vx*vx + vy*vy);   
            vx = vx / d * newLen;   
            vy = vy / d * newLen;   
            mathstr[0] = vx;   
            mathstr[1] = vy;   
        }   
        return mathstr;   
    }   

	/*绘制矩形 */
	public void drawRect(float x0, float y0, float x, float y) {
		// The rectangle is inset by 2 pixels horizontally and 1 vertically.
		myCanvas.drawRect(x0 + 2, y0 + 1, x - 2, y - 1, myPaint);
		invalidate();
	}
	
	public void drawTriangle(float x0, float y0, float x, float y) {
		Path path = new Path();
		// y0 sets both ends of the base and x only the apex: the base runs from (2, y0-2) to
		// (y0-2, y0-2), and the apex is at (x/2, 2).
		path.moveTo(2, y0 - 2);
		path.lineTo(y0 - 2, y0 - 2);
		path.lineTo(x / 2, 2);
		path.close();
		myCanvas.drawPath(path, myPaint);
		invalidate();
	}
}
