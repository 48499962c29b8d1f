/*
 * Shows a bitmap stretched to fill the view and lets the user draw freehand lines, ovals and
 * arrows on it in a chosen color, then saves the result as JPEG files. Touch events pass from
 * onTouchEvent to touch_start, touch_move and touch_up, which build the shape in progress in mPath
 * or mOval and, on release, append it as a Drawing to pathList. onDraw paints the stored shapes
 * onto the screen and, through mCanvas, into mBitmap, so save writes them along with the image.
 * setUpCanvas rebuilds mBitmap from origBitmap at view size, and undo relies on that.
 */
package com.fennovan.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.fennovan.NVContext;
import com.fennovan.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

public class DrawingView extends AppCompatImageView {
	

    Context context;

    /**
     * A move shorter than 4 pixels on both axes from the last accepted point is ignored, so small
     * jitters add no segments.
     */
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * Last accepted touch point. Lines grow from it and arrows start at it.
     */
    private float mX, mY;
    private Path mPath;
    private Paint mPaint;
    private Paint mBitmapPaint;
    /**
     * save reads the keys existingNote, time, fileId, pkName and existing from this map, unboxing
     * each as an Integer.
     */
    private Map data;

    /**
     * Finished shapes in drawing order. undo removes from the end.
     */
    private ArrayList<Drawing> pathList = new ArrayList<Drawing>();
    public int currentColor;
    private PenTypes currentPentype; 
    /**
     * Public, non-final codes that save compares with values from data. EXISTING_PHOTO and
     * EXISTING_NOTE are both 1; NEW_PHOTO and NEW_NOTE are both 0.
     */
    public static int NEW_PHOTO = 0, EXISTING_PHOTO = 1, EXISTING_NOTE = 1, NEW_NOTE = 0;
    
    /**
     * The working copy at view size that strokes are baked into. origBitmap stays unmarked and is
     * the source every rebuild scales from.
     */
    private Bitmap mBitmap;
    private Bitmap origBitmap;
    private RectF mOval;
    /**
     * First corner of the oval being dragged, set on touch-down.
     */
    private float oX_start;
    private float oX_end;
    private float oY_start;
    private float oY_end;
    private Uri uri;
    /**
     * Blue 4-pixel outline used for the 30-pixel-radius marker at the tip of a line being drawn.
     */
    private Paint circlePaint;
    private Path circlePath;
    public int width;
    public int height;
    private Canvas mCanvas;
    
    public enum PenTypes{
    	LINE,
    	OVAL,
    	ARROW,
    }
    
    public DrawingView(Context c) {
        super(c);
        init(c);
    }
    
    public DrawingView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c);
    }
    
    public DrawingView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);   
        init(c);
    }
    
    /**
     * Only this constructor sets origBitmap and data. setUpCanvas reads origBitmap and save reads
     * data, and the other constructors set neither.
     */
    public DrawingView(Context c, Bitmap bitmap, Map _data) {
        super(c);
        mBitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight());
        origBitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight());
        data = _data;
        init(c);
    }
    
    /**
     * Setup shared by every constructor: red pen, LINE mode, an empty shape list and a
     * round-capped stroke paint. onDraw resets the paint's width for each shape.
     */
    private void init(Context c) {
    	context = c;
        mPath = new Path();
        mOval = new RectF();
        currentColor = Color.RED;
        pathList = new ArrayList<>();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);			
        currentPentype = PenTypes.LINE;
		
		circlePaint = new Paint();
		circlePath = new Path();
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(Color.BLUE);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeJoin(Paint.Join.MITER);
		circlePaint.setStrokeWidth(4f);
        
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(currentColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);        
        width = w;
        height = h;
        setUpCanvas();
    }
        
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mBitmap != null){
        	canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        	mCanvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        	for( int i = 0; i < pathList.size(); i ++){
	       		// The color is set per shape because a single Paint is shared by all of them.
	       		mPaint.setColor(pathList.get(i).color);  
	       		Drawing drawing = pathList.get(i);
	    		switch (drawing.type){
	    		case LINE:
	    			mPaint.setStrokeWidth(12);
	    			canvas.drawPath((Path) drawing.path, mPaint);
	    			mCanvas.drawPath((Path) drawing.path, mPaint);
	    			break;
				case OVAL:
					mPaint.setStrokeWidth(12);
	    			canvas.drawOval((RectF) drawing.path, mPaint);
		        	mCanvas.drawOval((RectF) drawing.path, mPaint);
					break;
				case ARROW:
					mPaint.setStrokeWidth(20);
					canvas.drawPath((Path) drawing.path, mPaint);
	    			mCanvas.drawPath((Path) drawing.path, mPaint);
				default:
					break;
	    		}    		    		
        	}        	
        	// Restores the pen color, since the loop left the last stored shape's color in mPaint.
        	mPaint.setColor(currentColor);
    		switch (currentPentype){
			case LINE:
				mPaint.setStrokeWidth(12);
				canvas.drawPath(mPath, mPaint);
				// Only a line in progress is also painted into mCanvas; its blue tip marker goes
				// to the screen only. Ovals and arrows in progress reach mBitmap only after
				// touch_up stores them.
				mCanvas.drawPath(mPath, mPaint);
				canvas.drawPath(circlePath, circlePaint);
				break;
			case OVAL:
				mPaint.setStrokeWidth(12);
				canvas.drawOval(mOval, mPaint);
				break;
			case ARROW: 
				mPaint.setStrokeWidth(20);
				canvas.drawPath(mPath, mPaint);
				break;
			default:
				break;
    		}
        	// Requests another frame from inside onDraw, so the view keeps redrawing while mBitmap
        	// is set.
        	postInvalidate();
        }
    }
    
    /**
     * LINE and ARROW start a fresh path at the touch point and remember that point in mX, mY. OVAL
     * only records the first corner.
     */
    private void touch_start(float x, float y) {
    	switch (currentPentype){
		case LINE:
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
			break;
		case OVAL:
			oX_start = x;
			oY_start = y;
			break;
		case ARROW:
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
		default:
			break;
		}
        invalidate();
        
    }
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        switch (currentPentype){
		case LINE:
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
	        	 // Adds a quadratic segment that uses the previous point as control and the
	        	 // midpoint as end, which smooths the stroke. For example, from (10,10) moving to
	        	 // (20,30) adds a curve ending at (15,20).
	        	 mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
	             mX = x;
	             mY = y;
	             circlePath.reset();
	             // Moves the tip marker to the newly accepted point.
	             circlePath.addCircle(mX, mY, 30, Path.Direction.CW);
	         }      
	         invalidate();
			break;
		case OVAL:
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// Orders the corners so the RectF is valid for any drag direction. Start (100,50)
				// dragged to (40,80) gives left 40, top 50, right 100, bottom 80.
				float left = oX_start > x ? x: oX_start;
				float right =oX_start > x ? oX_start: x;
				float top = oY_start > y ? y: oY_start;
				float bottom = oY_start > y ? oY_start: y;
	        	mOval = new RectF(left, top, right, bottom);
			}  
			break;
		case ARROW:
			if(dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE){
				// Replaces the path on each move with a fresh arrow from the touch-down point. mX,
				// mY are not advanced for arrows.
				mPath = drawArrow(mPath, mX, mY, x, y);
			}
		default:
			break;
        }   	
    }
    
    private void touch_up(float x, float y) {
    	switch (currentPentype){
		case LINE:
			// Ends the line at the last accepted point; the lift-off position itself is not added.
			mPath.lineTo(mX, mY);
			circlePath.reset();
			Drawing drawing = new Drawing(currentPentype, mPath, currentColor);
			pathList.add(drawing);
			// A new Path is made so the stored one is not changed by the next stroke. The same
			// reason applies to the new RectF and Path below.
			mPath = new Path();
			break;
		case OVAL:
			oX_end = x;
			oY_end = y;
			float left = oX_start > x ? x: oX_start;
			float right =oX_start > x ? oX_start: x;
			float top = oY_start > y ? y: oY_start;
			float bottom = oY_start > y ? oY_start: y;
        	mOval = new RectF(left, top, right, bottom);
			Drawing ovalDrawing = new Drawing(currentPentype, mOval, currentColor);
			pathList.add(ovalDrawing);
			mOval = new RectF();
	        break;
		case ARROW:
			mPath = drawArrow(mPath, mX, mY, x, y);
			Drawing arrowDrawing = new Drawing(currentPentype, mPath, currentColor);
			pathList.add(arrowDrawing);
			mPath = new Path();
	        break;
		default:
			break;
    	}
        invalidate();
    }

    @Override 
    public boolean onTouchEvent(MotionEvent event) { 
        float x = event.getX();
        float y = event.getY();
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                break;
            case MotionEvent.ACTION_UP:
                touch_up(x, y);
                break;
        }
        return true; 
    }
   
    /**
     * Writes mBitmap, which is the image at view size plus the baked strokes, as a quality-100
     * JPEG, then a second copy with the same name in a tmp subfolder. It then passes the first
     * file's path, the bitmap's size and values from data to Util.store. Any exception returns
     * false, including the null unboxing caused by a missing key in data.
     */
    public boolean save(){

        FileOutputStream fileStream = null;
        try {
        	// If the Fennovan folder cannot be created, the file is written to Pictures itself.
        	// Names are millisecond timestamps.
        	File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Fennovan");
        	if(!file.exists()){
        		if(!file.mkdirs()){
        			file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        		}
        	}
        	file = new File(file, System.currentTimeMillis()+ ".jpg");
        	fileStream = new FileOutputStream(file);
        	mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
        	fileStream.close();
        	
        	// Any value other than 1 counts as not an existing note.
        	boolean existNote = (Integer) data.get("existingNote") == EXISTING_NOTE;
        	File output = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Fennovan/tmp");
        	if(!output.exists()){
        		if(!output.mkdirs()){
        			output = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        		}
        	}
        	// Takes the first file's name so both copies match.
        	output = new File(output, file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf('/')));
        	fileStream = new FileOutputStream(output);
        	mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
        	fileStream.close();
        	Util.store(file.getAbsolutePath(), Note.TYPE_IMAGE, 
        					mBitmap.getWidth(), mBitmap.getHeight(), 
        					(Integer) data.get("time"), (Integer)data.get("fileId"), (Integer)data.get("pkName"), null , existNote);
        	
        	// store in gallery, if storeInGallery is set and capture by app
        	if((Integer)data.get("existing") == NEW_PHOTO){
		        if("2".equals(NVContext.storeInGallery())){
		        	MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null,
		        		new MediaScannerConnection.OnScanCompletedListener() {
		        		public void onScanCompleted(String path, Uri uri) {	
		        		}
		        	});
		        }
           	}
         } catch (Exception e) {
        	// Any failure returns false. Files written before the failure stay on disk; the stream
        	// open at the failure is closed.
        	try {
        		if (fileStream != null)
        			fileStream.close();
        	} catch (Exception ignore) {
        	}
        	return false;
         }
        return true;
    } 
    
   
    /**
     * Drops the newest shape and rebuilds mBitmap from origBitmap, clearing the strokes baked into
     * it; onDraw then paints what remains. Does nothing when the list is empty.
     */
    public void undo(){
    	if(pathList.size() > 0){
	    	pathList.remove(pathList.size() - 1);
	    	setUpCanvas();
	    	invalidate();
    	}
    }
    
    /**
     * Scales origBitmap to the view size on each axis separately, so the aspect ratio is not kept.
     * A 1000x500 image in a 500x500 view gets sx 0.5 and sy 1.0 and becomes 500x500.
     */
    private void setUpCanvas(){
    	int bmpWidth = origBitmap.getWidth();
        int bmpHeight = origBitmap.getHeight();

        float sx = (float) width / bmpWidth;
        float sy = (float) height / bmpHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(sx, sy);
        mBitmap = Bitmap.createBitmap(origBitmap, 0, 0, bmpWidth, bmpHeight, matrix, false);
    	    	
    	// Canvas needs a mutable bitmap, hence the mutable ARGB_8888 copy.
    	mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true); 
    	
        mCanvas = new Canvas(mBitmap);
    }
    
    /**
     * Builds a new path from mX, mY (which callers also pass as x0, y0) to (x1,y1), plus two barbs
     * ending at 90% of the shaft and offset sideways by 10% of its length. From (0,0) to (100,0),
     * the barbs end at (90,-10) and (90,10).
     */
    private Path drawArrow(Path path, float x0, float y0, float x1, float y1){
    	float xDiff = x1-x0;
    	float yDiff = y1-y0;
    	Path arrow = new Path();

    	float arrowX0 = 0.0f + xDiff*0.9f + yDiff*0.1f;
    	float arrowY0 = 0.0f + yDiff*0.9f - xDiff*0.1f;
    	float arrowX1 = 0.0f + xDiff*0.9f - yDiff*0.1f;
    	float arrowY1 = 0.0f + yDiff*0.9f + xDiff*0.1f;
    	arrow.moveTo(mX, mY);
    	arrow.lineTo(x1, y1); 
    	arrow.lineTo(x0 + arrowX0, y0 + arrowY0);
    	arrow.lineTo(x1, y1);
    	arrow.lineTo(x0 + arrowX1, y0+arrowY1);
    	
    	return arrow;
    }
    
    /**
     * Affects the shape in progress at the next redraw and every later shape. Stored shapes keep
     * their own color.
     */
    public void changeColor(int color){
    	currentColor = color;
    }
    
    public void changePenType(PenTypes penType){
    	currentPentype = penType;
    }
    
	/**
	 * One finished shape. path holds a Path for LINE and ARROW or a RectF for OVAL, and onDraw
	 * casts it by type, so the two must match.
	 */
	private class Drawing{
		PenTypes type;
		Object path;
		int color;
		
		Drawing(PenTypes _type, Object _path, int _color){
			type = _type;
			path = _path;
			color = _color;
		}
	}

}
