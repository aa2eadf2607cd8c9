/*
 * Custom view that keeps a list of lines and text labels and paints them with one shared Paint in
 * onDraw. Callers add items in pixels together with their unit coordinates, then either rescale
 * them after a size change or re-place them from the unit coordinates when the origin moves.
 * Labels can be found by key to change their wording. scaleItems is the one mutator that never
 * requests a redraw itself.
 */
package com.galvoto.kiddocode.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class BaseView extends View
{
	/**
	 * Line items use start, end and both offsets; text items use start, offsetStart, the text
	 * fields and the two sizes, and leave end null.
	 */
	private class Item 
	{
		public Item(ItemType type)
		{
			this.type = type;
		}
		
		public void scale(float factor)
		{
			// update image scaled position
			start.setScaled(scaledStart, factor);
			
			if (ItemType.line == type)
			{
				end.setScaled(scaledEnd, factor);
			}
			else
			{
				// Keeps text proportional to the unit size: addText stores size per unit in
				// scaleFactor, so a 40 px label added at 40 px per unit becomes 60 px when factor
				// is 60.
				textSize = scaleFactor * factor;
			}
		}
		
		/**
		 * Rebuilds pixel positions from the unit offsets: with factor 40, originY 480 and offset
		 * (2, 3), start becomes (80, 360) with the origin at the bottom, or (80, 120) with it at
		 * the top.
		 */
		public void place(float factor, float originY, boolean originBottom)
		{
			// update image scaled position
			start.x = factor * offsetStart.x;
			
			if (originBottom)
				start.y = originY - factor * offsetStart.y;
			else
				start.y = factor * offsetStart.y;
			
			scaledStart.y = start.y / factor;
			
			
			if (ItemType.line == type)
			{
				end.x = factor * offsetEnd.x;
				
				if (originBottom)
					end.y = originY - factor * offsetEnd.y;
				else
					end.y = factor * offsetEnd.y;
				
				scaledEnd.y = end.y / factor;
			}
			else
			{
				textSize = scaleFactor * factor;
			}
		}
		
		public ItemType type;
		public Vec2 start;
		public Vec2 end;
		public Vec2 scaledStart;
		public Vec2 scaledEnd;
		public Vec2 offsetStart;
		public Vec2 offsetEnd;
		public String text;
		public Anchor alignment;
		public int color;
		public float textSize;
		public float scaleFactor;
		public String key;
	}
	
	private static enum ItemType
	{
		line,
		text
	}
	
	/**
	 * Shifts the anchor point so the text's bounds sit on the requested side of it, measuring the
	 * text at the given size with the shared paint. A 100 by 20 px label with 8 px padding moves
	 * 54 px left and 14 px down when centered.
	 */
	private Vec2 computeTextPosition(String text, float textSize, Anchor alignment, Vec2 loc)
	{
		Vec2 pos = new Vec2(loc.x, loc.y);
		Rect b = new Rect();
		
		paint.setTextSize(textSize);
		paint.getTextBounds(text, 0, text.length(), b);
		
		switch (alignment)
		{
			case center:
				pos.x -= 0.5f * (b.width() + padding);
				pos.y += 0.5f * (b.height() + padding);
				break;
			case topleft:
				pos.y += b.height() + padding;
				break;
			case topright:
				pos.x -= b.width() + 2 * padding;
				pos.y += b.height() + padding;
				break;
			// bottomright shifts left and then falls into the default's upward shift of one
			// padding, which is the only shift other alignments get.
			case bottomright:
				pos.x -= b.width() + 2 * padding;
				// falls through
			default:
				pos.y -= padding;
				break;
		}
		
		return pos;
	}
	
	public BaseView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initPaint();
	}
	
	private void initPaint()
	{
		paint = new Paint();
		
		// Smooth out edges of what is drawn
		paint.setAntiAlias(true);
		
		// No fill
		paint.setStyle(Paint.Style.STROKE);
		
		// drawing color and width
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(4);
		
		// item list
		items = new ArrayList<Item>();
	}

	public void clear() 
	{
		items.clear();
		invalidate();
	}
	
	/**
	 * Does not call invalidate, so the new positions show on the next redraw requested elsewhere.
	 */
	public void scaleItems(float factor)
	{
		if (items.size() > 0)
		{
			for (Item item : items)
			{
				item.scale(factor);
			}
		}
	}

	public void scaleItemsAnchored(float factor, float originY, boolean originBottom)
	{
		if (items.size() > 0)
		{
			for (Item item : items)
			{
				item.place(factor, originY, originBottom);
			}
			
			invalidate();
		}
	}
	
	public void addLine(Vec2 start, Vec2 end, int color, float scale, Vec2 start_off, Vec2 end_off) 
	{
		Item item = new Item(ItemType.line);
		item.start = new Vec2(start);
		item.end = new Vec2(end);
		item.color = color;
		// Unit copies of the endpoints, found by dividing the pixel positions by the current
		// pixels per unit.
		item.scaledStart = new Vec2(start.x / scale, start.y / scale);
		item.scaledEnd = new Vec2(end.x / scale, end.y / scale);
		item.offsetStart = new Vec2(start_off);
		item.offsetEnd = new Vec2(end_off);
		
		items.add(item);
		invalidate();
	}
	
	public void updateText(String key, String text)
	{
		if (key != null && text != null)
		{
			for (Item item : items)
			{
				if (item.key != null && item.key.equals(key))
				{
					item.text = text;
					invalidate();
					break;
				}
			}
		}
	}
	
	/**
	 * A non-null key already present makes the call a no-op, so the first label with a key wins
	 * and updateText finds at most one match; null keys are never deduplicated.
	 */
	public void addText(String text, String key, float textSize, Vec2 loc, int color, Anchor alignment, float ppu, Vec2 anchor) 
	{
		if (key != null)
		{
			for (Item item : items)
			{
				if (item.key != null && item.key.equals(key))
				{
					return;
				}
			}
		}
	
		Item item = new Item(ItemType.text);
		item.text = text;
		item.key = key;
		item.textSize = textSize;
		item.scaleFactor = textSize / ppu;
		item.start = loc;
		item.scaledStart = new Vec2(loc.x / ppu, loc.y / ppu);
		item.offsetStart = anchor;
		item.color = color;
		item.alignment = alignment;
		
		items.add(item);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

		// draw items
		for (Item item : items)
		{
			if (ItemType.line == item.type)
			{
				// draw line
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(item.color);
				canvas.drawLine(item.start.x, item.start.y, item.end.x, item.end.y, paint);
			}
			else
			{
				// draw text
				paint.setStyle(Paint.Style.FILL);
				paint.setTextSize(item.textSize);
				paint.setColor(item.color);
				Vec2 pos = computeTextPosition(item.text, item.textSize, item.alignment, item.start);
				canvas.drawText(item.text, pos.x, pos.y, paint);
			}
		}
	}
	
	private final float padding = 8f;
	private Paint paint;
	private List<Item> items;
}
