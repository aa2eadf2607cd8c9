/*
 * Receives saved, removed, renamed or cropped names, or a failure status with the name.
 */
package com.galvoto.kiddocode.api;

public interface FileOperationListener extends ApiListener {
	abstract void onSaved(String name);
	abstract void onSaveFailed(String status, String name);
	abstract void onRemoved(String name);
	abstract void onRenamed(String newName);
	abstract void onCropped(String newName);
}
