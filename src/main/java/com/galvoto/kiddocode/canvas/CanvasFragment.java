/*
 * Turns canvas commands given in abstract units into pixels and dispatches them to three stacked
 * layers: a GridView, a BaseView for lines and labels, and a FrameLayout holding one view per
 * stamp or image. pixelsPerUnit, bottomY, originOffset and the two origin flags are the shared
 * state every conversion reads, so each change of size, cell size, grid or scope recomputes them
 * first and then re-places or rescales what is already drawn. setSize must run before positions
 * mean anything, since bottomY starts at 0.
 */
package com.galvoto.kiddocode.canvas;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.media.MediaManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CanvasFragment extends Fragment implements CanvasController 
{
	// dimensions
	private float initialWidth;
	private float initialHeight;
	private float canvasWidth;
	private float canvasHeight;
	private float viewWidth;
	private float viewHeight;
	private final float refWidth = 320f;
	private final float refHeight = 240f;
	private float widthRatio;
	/**
	 * unitScale is cell size over the 240 reference height, and pixelsPerUnit is height times
	 * unitScale: a 480 px tall view with cell size 40 gives 80 px per unit, so six units fill the
	 * height.
	 */
	private float unitScale;
	private float pixelsPerUnit = 40f;
	/**
	 * Pixel y of the grid edge opposite the origin: with the origin at the bottom it is bottomY
	 * minus cellCount units, e.g. 480 - 6 * 80 = 0; with the origin at the top it is cellCount
	 * units down.
	 */
	private float originOffset;
	private float lastHeight = refHeight;
	private float bottomY = 0;
	private boolean screenMode = false;
	private boolean originBottom = true;
	private float elevation;


	// grid
	private GridView gridView;
	
	// base
	private BaseView baseView;
	
	// shapes and images
	private FrameLayout imageLayer;

	// stamps table
	private Map<String, List<ShapeView>> stampsByPosition;
	
	// most recently used values
	private float cellCount = 6f;
	private float cellSize = 40f;
	private int gridColor = Color.BLACK;
	private int baseColor = Color.BLACK;
	private int shapeColor = Color.BLACK;
	private int backgroundColor = Color.TRANSPARENT;
	private float textScale = 1f;
	
	private float toPixels(float units)
	{
		return pixelsPerUnit * units;
	}
	
	/**
	 * Only images pass originAdjusted, and only they honour screenMode: in screen mode y runs up
	 * from bottomY or from originOffset, otherwise down from originOffset or from the top.
	 * Unadjusted points flip y only when the origin is at the bottom, so (2, 1) at 80 px per unit
	 * with bottomY 480 maps to (160, 400).
	 */
	private Vec2 toCanvasPoint(Vec2 loc, boolean originAdjusted)
	{
		float pix_y;
		
		if (originAdjusted)
		{
			if (!screenMode)
			{
				if (originBottom)
					pix_y = originOffset + pixelsPerUnit * loc.y;
				else 
					pix_y = pixelsPerUnit * loc.y;
			}
			else
			{
				if (originBottom)
					pix_y = bottomY - pixelsPerUnit * loc.y;
				else 
					pix_y = originOffset - pixelsPerUnit * loc.y;
			}
		}
		else
		{
			if (originBottom)
			{
				pix_y = bottomY - pixelsPerUnit * loc.y;
			}
			else
			{
				pix_y = pixelsPerUnit * loc.y;
			}
		}
		
		return new Vec2(pixelsPerUnit * loc.x, pix_y);
	}
	
	// maps a stamp name to its shape code, 0 for none
	private int parseShape(String stampType)
	{
		// Matching is exact and case sensitive; null and unknown names share code 0, so
		// removeStamps with one unknown name also removes stamps added under any other unknown
		// name.
		int shape= 0;
		
		if (stampType == null)
		{
			shape= 0;
		}
		else if (stampType.equals("cross"))
		{
			shape = 1;
		}
		else if (stampType.equals("heart"))
		{
			shape = 2;
		}
		else if (stampType.equals("square"))
		{
			shape = 3;
		}
		else if (stampType.equals("disc"))
		{
			shape = 4;
		}
		
		return shape;
	}
	
	/**
	 * Re-places every layer from its stored unit coordinates, so callers update the scale, origin
	 * fields and flags before calling it.
	 */
	private void refreshLayout()
	{
		gridView.updateGrid(pixelsPerUnit, viewHeight, !originBottom);
		baseView.scaleItemsAnchored(pixelsPerUnit, bottomY, originBottom);
		layoutAllStamps();
		layoutAllImages();
	}
	
	private void layoutStamps(String key, List<ShapeView> sv)
	{
		if (sv.size() > 0)
		{
			for (ShapeView shape : sv)
			{
				shape.setPosition(pixelsPerUnit, bottomY, originBottom);
			}
		}
	}
	
	private void layoutImage(String key, SpriteView sv)
	{
		sv.translateBy(pixelsPerUnit, originOffset, bottomY, screenMode, originBottom);
	}
	
	private void layoutAllImages()
	{
		// Map.forEach needs API level 24; below it, this and the other forEach helpers leave
		// stamps and images untouched.
		if (imagesByName.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) 
		{
			imagesByName.forEach(this::layoutImage);
		}
	}
	
	private void layoutAllStamps()
	{
		if (stampsByPosition.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			stampsByPosition.forEach(this::layoutStamps);
		}
	}	
	
	private void scaleAllStamps()
	{
		if (stampsByPosition.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			stampsByPosition.forEach(this::scaleStamps);
		}
	}
	
	private void scaleImage(String key, SpriteView sv)
	{
		sv.scale(pixelsPerUnit);
	}
	
	private void scaleAllImages()
	{
		if (imagesByName.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			imagesByName.forEach(this::scaleImage);
		}
	}
	
	private void scaleStamps(String key, List<ShapeView> sv)
	{
		if (sv.size() > 0)
		{
			for (ShapeView shape : sv)
			{
				shape.setScale(pixelsPerUnit);
			}
		}
	}
	
	/**
	 * Empties the list but keeps its position key in the map, so a later stamp at the same spot
	 * reuses it.
	 */
	private void removeStamps(String key, List<ShapeView> sv)
	{
		if (sv.size() > 0)
		{
			for (ShapeView shape : sv)
			{
				imageLayer.removeView(shape);
			}
			
			sv.clear();
		}
	}
	
	private void removeImage(String name, SpriteView sv)
	{
		imageLayer.removeView(sv);
	}
	
	private void removeAllStamps()
	{
		if (stampsByPosition.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			stampsByPosition.forEach(this::removeStamps);
		}
	}
	
	private void removeAllImages()
	{
		if (imagesByName.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			imagesByName.forEach(this::removeImage);
			// Unlike stamps, image entries leave the map, which frees their names for reuse.
			imagesByName.clear();
		}
	}
	
	
	public CanvasFragment()
	{
		stampsByPosition = new HashMap<String, List<ShapeView>>();
		imagesByName = new HashMap<String, SpriteView>();
		sized = false;
		elevation = -1f;
		imageCounter = 0;
	}
	
	// implementation of the CanvasController interface
	@Override
	public void reset() 
	{
		// Recomputes scale from the last height given to setSize and restores the bottom origin
		// before wiping every layer.
		cellSize = 40f;
		unitScale = cellSize / refHeight;
		pixelsPerUnit = canvasHeight * unitScale;
		screenMode = false;
		originBottom = true;
		originOffset = bottomY - pixelsPerUnit * cellCount;
		gridColor = Color.BLACK;
		baseColor = Color.BLACK;
		shapeColor = Color.BLACK;
		backgroundColor = Color.TRANSPARENT;
		textScale = 1f;
		elevation = -1f;
		imageCounter = 0;
		clearAll();
	}

	@Override
	public void setElevation(float height)
	{
		// Non-positive heights are ignored; -1 is the off value that addImage checks before
		// calling setZ.
		if (height > 0f)
			elevation = height;
	}
	
	@Override
	public void resetElevation()
	{
		elevation = -1f;
	}
	
	@Override
	public void clearGrid() 
	{
		gridView.clear();
	}

	@Override
	public void clearDrawings() 
	{
		baseView.clear();
		removeAllStamps();
	}
	
	@Override
	public void clearAll() 
	{
		clearGrid();
		clearDrawings();
		removeAllImages();
	}
	
	@Override
	public void setCellSize(int cellSize)
	{
		// Only a positive size different from the current one rescales; the new unitScale also
		// governs later setSize calls.
		if (cellSize > 0 && this.cellSize != cellSize)
		{
			this.cellSize = cellSize;
			unitScale = this.cellSize / refHeight;
			pixelsPerUnit = viewHeight * unitScale;
			originOffset = originBottom ? bottomY - pixelsPerUnit * cellCount : pixelsPerUnit * cellCount;
			gridView.updateGrid(pixelsPerUnit, viewHeight, !originBottom);
			refreshLayout();
		}
	}

	@Override
	public void setGridDimensions(int cx, int cy) 
	{
		if (cx > 0 && cy > 0)
		{
			// cx becomes cellCount, the grid height in units that originOffset measures, and is
			// GridView's columns, drawn as horizontal lines; cy becomes the rows, drawn as
			// vertical lines.
			cellCount = cx;
			originOffset = originBottom ? bottomY - pixelsPerUnit * cellCount : pixelsPerUnit * cellCount;
			gridView.configure(pixelsPerUnit, cx, cy, gridColor, !originBottom, viewHeight);
			layoutAllImages();
		}
	}

	@Override
	public void setGridColor(int color) 
	{
		// Color setters only store the value for items added later: gridColor also colours lines,
		// baseColor labels, shapeColor stamps and backgroundColor images.
		gridColor = color;
	}

	@Override
	public void setBaseColor(int color) 
	{
		baseColor = color;
	}

	@Override
	public void setShapeColor(int color)
	{
		shapeColor = color;
	}
	
	@Override
	public void setBackgroundColor(int color)
	{
		backgroundColor = color;
	}
	
	@Override
	public void setTextScale(float scale)
	{
		if (scale > 0f)
		{
			textScale = scale;
		}
	}

	@Override
	public void setScope(String scope, String origin) 
	{
		// Scope "screen" puts the origin at the top with screenMode off; any other scope puts it
		// at the bottom with screenMode on; every layer is then re-placed.
		if (origin.equals("all"))
		{
			if (scope.equals("screen"))
			{
				screenMode = false;
				originBottom = false;
			}
			else
			{
				screenMode = true;
				originBottom = true;
			}
			
			originOffset = originBottom ? bottomY - pixelsPerUnit * cellCount : pixelsPerUnit * cellCount;
			refreshLayout();
		}
		else
		{
			// Only images read screenMode, so only they are re-placed here.
			if (scope.equals("screen"))
			{
				screenMode = false;
			}
			else
			{
				screenMode = true;
			}
				
			layoutAllImages();
		}
	}

	@Override
	public void addLine(Vec2 start, Vec2 end) 
	{
		// The unit points go along so BaseView can re-place the line when the origin moves.
		Vec2 s = toCanvasPoint(start, false);
		Vec2 e = toCanvasPoint(end, false);
		baseView.addLine(s, e, gridColor, pixelsPerUnit, start, end);
	}

	@Override
	public void addLabel(String text, String key, Vec2 position, Anchor alignment) 
	{
		Vec2 loc = toCanvasPoint(position, false);
		// Text size is textScale units, so scale 1 at 80 px per unit gives 80 px text.
		float textSize = toPixels(textScale);
		baseView.addText(text, key, textSize, loc, baseColor, alignment, pixelsPerUnit, position);
	}

	@Override
	public void updateLabel(String key, String value) 
	{
		if (key != null && value != null)
		{
			baseView.updateText(key, value);
		}
	}
	
	@Override
	public void addStamp(String stampType, Vec2 location, float radius) 
	{
		if (radius > 0)
		{
			// Stamps are grouped by their unit position as text, so (1.5, 2) keys as "1.5|2.0" and
			// only exactly equal floats share a group.
			String posKey = Float.toString(location.x) + "|" + Float.toString(location.y);
			List<ShapeView> sv = stampsByPosition.get(posKey);
	
			if (sv == null)
			{
				sv = new ArrayList<ShapeView>();
				stampsByPosition.put(posKey, sv);
			}
			
			Vec2 loc = toCanvasPoint(location, false);
			float canvasRadius = toPixels(radius);
	
			int shape = parseShape(stampType);
	
			ShapeView shapeView = new ShapeView(getContext(), shape, loc, canvasRadius, shapeColor, pixelsPerUnit, location);
			sv.add(shapeView);
	
			// A square view whose side in pixels equals the radius: 0.5 units at 80 px per unit
			// gives 40 px.
			FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams((int)canvasRadius, (int)canvasRadius);
	
			imageLayer.addView(shapeView, rlp);
			shapeView.updateLayout();
		}
	}
	
	@Override
	public void removeStamps(String stampType, Vec2 location) 
	{
		if (stampType != null)
		{
			String posKey = Float.toString(location.x) + "|" + Float.toString(location.y);
			List<ShapeView> sv = stampsByPosition.get(posKey);
	
			if (sv != null)
			{
				if (stampType.equals("all"))
				{
					for (ShapeView shapeView : sv)
					{
						imageLayer.removeView(shapeView);
					}
					
					sv.clear();
				}
				else
				{
					int shape = parseShape(stampType);
					
					// Removing through the iterator lets matches leave the list mid-loop without a
					// ConcurrentModificationException.
					Iterator<ShapeView> it = sv.iterator();
					while (it.hasNext())
					{
						ShapeView shapeView = it.next();
						if (shape == shapeView.shape)
						{
							imageLayer.removeView(shapeView);
							it.remove();
						}
					}
				}
			}
		}
	}

	private Map<String, SpriteView> imagesByName;
	private int imageCounter;
	
	@Override
	public void addImage(String key, String name, Vec2 position, Vec2 size, Anchor alignment, ScaleType scale) 
	{
		// A second image under an existing name is ignored rather than replacing the first.
		if (name != null && imagesByName.containsKey(name))
			return;

		Vec2 loc = toCanvasPoint(position, true);
		float w = toPixels(size.x);
		float h = toPixels(size.y);
		Vec2 csize = new Vec2(w, h);

		SpriteView sv = null;
		MediaManager mm = MediaManager.getInstance();
		MediaManager.SpriteInfo si = mm.getSprite(key);
		
		// Without sprite info or a hash, a key containing the marker is passed on after dropping
		// its first seven characters, the marker's length when it leads the key; any other key
		// builds no view, so nothing is added and no name is used.
		if (si == null || si.md5 == null)
		{
			if (key.indexOf("mlPImg,") != -1)
			{
				key = key.substring(7);
				sv = new SpriteView(getContext(), true, key, 1, 1, alignment, scale, loc, position, csize, size, pixelsPerUnit);
			}
		}
		else
		{
			// Plain images pass 1 and 1 where sprite sheets pass the sprite info's width and
			// height.
			if (si.isImage())
			{
				sv = new SpriteView(getContext(), true, si.md5, 1, 1, alignment, scale, loc, position, csize, size, pixelsPerUnit);
			}
			else
			{
				sv = new SpriteView(getContext(), false, si.md5, si.width, si.height, alignment, scale, loc, position, csize, size, pixelsPerUnit);
			}			
		}
		
		if (sv != null)
		{
			if (name == null)
			{
				// Unnamed images get skImg~0, skImg~1 and so on; reset restarts the counter.
				name = String.format("skImg~%d", imageCounter);
				imageCounter += 1;
			}
			
			imagesByName.put(name, sv);
			
			FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams((int)csize.x, (int)csize.y);
			sv.setBackgroundColor(backgroundColor);
			imageLayer.addView(sv, rlp);
			sv.refreshLayout();
			
			if (elevation > 0f)
				sv.setZ(elevation);
		}
	}
	
	
	
	
	@Override
	public void playSprite(String name, int duration, int repeatCount) 
	{
		if (name != null && imagesByName.containsKey(name))
		{
			SpriteView sv = imagesByName.get(name);
			sv.startFrameAnimation(duration, repeatCount);
		}
	}
	
	
	@Override
	public void updateImage(String name, String key) 
	{
		if (name != null && imagesByName.containsKey(name))
		{
			SpriteView sv = imagesByName.get(name);
			MediaManager mm = MediaManager.getInstance();
			MediaManager.SpriteInfo si = mm.getSprite(key);

			if (si == null || si.md5 == null)
			{
				if (key.indexOf("mlPImg,") != -1)
				{
					key = key.substring(7);
					sv.setImage(key);
				}
			}
			else
			{
				if (si.isImage())
				{
					sv.setImage(si.md5);
				}
				else
				{
					sv.setSpriteSheet(si.md5, si.width, si.height);
				}
			}
		}
	}
	
	@Override
	public void moveImage(String name, Vec2 position, int duration, String animationLabel)
	{
		if (name != null && imagesByName.containsKey(name))
		{
			Vec2 loc = toCanvasPoint(position, true);
			// The target converted back to units from the canvas top-left, stored with the pixel
			// and given positions for later re-placing.
			Vec2 pos = new Vec2(loc.x / pixelsPerUnit, loc.y / pixelsPerUnit);
			SpriteView sv = imagesByName.get(name);
			sv.animateTo(loc, duration, animationLabel);
			sv.setPositions(loc, pos, position);
		}
	}
	
	private boolean sized = false;
	
	public void setSize(int width, int height)
	{
		// Equal sizes are ignored, so a layout pass that keeps the size changes nothing.
		if (viewWidth != width || viewHeight != height)
		{
			viewWidth = width;
			viewHeight = height;
			canvasWidth = viewWidth;
			canvasHeight = viewHeight;
			
			// initialize once
			if (!sized)
			{
				// The first call fixes unitScale and puts the origin at the bottom: a 480 px tall
				// view gives 80 px per unit, bottomY 480 and originOffset 0.
				sized = true;
				widthRatio = cellSize / refWidth;
				unitScale = cellSize / refHeight;
				initialWidth = canvasWidth;
				initialHeight = canvasHeight;
				pixelsPerUnit = initialHeight * unitScale;
				bottomY = initialHeight;
				lastHeight = bottomY;
				originOffset = bottomY - pixelsPerUnit * cellCount;
			}
			else
			{
				// scale grid to match
				pixelsPerUnit = canvasHeight * unitScale;
				// Later sizes keep unitScale, so content grows with the height: 600 px gives 100
				// px per unit and bottomY 600, and lines and labels are rescaled rather than
				// re-placed.
				bottomY = viewHeight;
				originOffset = originBottom ? bottomY - pixelsPerUnit * cellCount : pixelsPerUnit * cellCount;
				gridView.updateGrid(pixelsPerUnit, viewHeight, !originBottom);
				baseView.scaleItems(pixelsPerUnit);
				scaleAllStamps();
				scaleAllImages();
			}
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, 
    		ViewGroup container,
            Bundle savedInstanceState) 
    {		
        // create view
        View rootView = inflater.inflate(R.layout.fragment_canvas, container, false);
        
        // pull up objects
        gridView = (GridView)rootView.findViewById(R.id.canvasGrid);
        // The three layer fields are null until this runs, so any command touching a layer needs
        // the view created first.
        baseView = (BaseView)rootView.findViewById(R.id.canvasBase);
        imageLayer = (FrameLayout)rootView.findViewById(R.id.canvasImg);

        return rootView;
    }
}
