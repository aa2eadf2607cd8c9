/*
 * Receives a sprite sheet's URL and grid size, or an error for a file name.
 */
package com.galvoto.kiddocode.api;

public interface SpriteSheetListener extends ApiListener {
	abstract void onSuccess (String fileName, String url, String courseId, int row, int column);
	abstract void onError (String fileName, String error);
}
