/*
 * Draws a rectangular grid as one Path, rebuilt only when its geometry changes and stroked in
 * onDraw. configure sets size, color and line counts and marks the grid as drawn; updateGrid
 * changes only cell size and origin and rebuilds only while the grid is drawn; clear erases it
 * until the next configure.
 */
package com.galvoto.kiddocode.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class GridView extends View 
{
	private Paint paint;
	private Path path;
	
	private float cellSize = 10f;
	private int columns = 6;
	private int rows = 8;
	private float originY = 0;
	private boolean originTop = false;
	private boolean drawn = false;
	
	public GridView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
				
		// init paint and path
		paint = new Paint();
		path = new Path();
		
		// init paint
		initPaint();
	}
	
	private void initPaint()
	{
		// Smooth out edges of what is drawn
		paint.setAntiAlias(true);
		
		// No fill
		paint.setStyle(Paint.Style.STROKE);
		
		// drawing color and width
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(4);
	}
	
	/**
	 * columns sets how many horizontal lines there are and the grid height, rows the vertical
	 * lines and the width. With cellSize 80, columns 6, rows 8 and originY 480 at the bottom,
	 * lines run at y = 480, 400, down to 0, and at x = 0 up to 640.
	 */
	private void buildPath()
	{
		// clear the path
		path.reset();
		
		float rowLen = rows * cellSize;
		float startY, endY;
		
		if (originTop)
		{
			startY = 0;
			endY = columns * cellSize;
		}
		else
		{
			endY = originY;
			startY = endY - columns * cellSize;
		}

		// draw ticks in Y direction
		for (int x = 0; x <= columns; ++x)
		{
			float y;
			
			if (originTop)
				y = x * cellSize;
			else
				y =  originY - x * cellSize;
			
			path.moveTo(0, y);
			path.lineTo(rowLen, y);
		}

		// draw ticks in X direction
		for (int y = 0; y <= rows; ++y)
		{
			float x = y * cellSize;
			path.moveTo(x, startY);
			path.lineTo(x, endY);
		}
		
		invalidate();
	}

	public void clear() 
	{
		// reset path
		this.drawn = false;
		// Clearing the drawn flag keeps later updateGrid calls from rebuilding the grid until
		// configure runs again.
		path.reset();
		invalidate();
	}

	public void configure(float cellSize, int columns, int rows, int color, boolean originTop, float originY) 
	{
		paint.setColor(color);
		this.cellSize = cellSize;
		this.columns = columns;
		this.rows = rows;
		this.originTop = originTop;
		this.originY = originY;
		this.drawn = true;
		
		buildPath();
	}
	
	public void updateGrid(float cellSize, float originY, boolean originTop)
	{
		this.cellSize = cellSize;
		this.originY = originY;
		this.originTop = originTop;
		
		if (this.drawn)
			buildPath();
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}
}
