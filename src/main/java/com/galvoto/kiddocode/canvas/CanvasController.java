/*
 * Drawing commands for a unit-based canvas with a grid, lines, labels, shape stamps and images;
 * CanvasFragment implements them by converting unit positions to pixels and routing each command
 * to the matching layer.
 */
package com.galvoto.kiddocode.canvas;

public interface CanvasController 
{
	// commands
	public void reset();
	public void setElevation(float height);
	public void resetElevation();
	public void setGridDimensions(int cx, int cy);
	public void setCellSize(int cellSize);
	public void setGridColor(int color);
	public void setBaseColor(int color);
	public void setShapeColor(int color);
	public void setBackgroundColor(int color);
	public void setTextScale(float scale);
	/**
	 * CanvasFragment tests scope against "screen" and origin against "all", where "all" also moves
	 * the origin instead of only switching image placement.
	 */
	public void setScope(String scope, String origin);
	public void clearAll();
	public void clearGrid();
	public void clearDrawings();
	public void addLine(Vec2 start, Vec2 end);
	public void addLabel(String text, String key, Vec2 position, Anchor alignment);
	public void updateLabel(String key, String text);
	public void addStamp(String stampType, Vec2 position, float radius);
	public void removeStamps(String stampType, Vec2 position);
	public void addImage(String key, String name, Vec2 position, Vec2 size, Anchor alignment, ScaleType scale);
	public void playSprite(String name, int duration, int repeatCount);
	public void updateImage(String name, String key);
	public void moveImage(String name, Vec2 position, int duration, String animationLabel);
}
