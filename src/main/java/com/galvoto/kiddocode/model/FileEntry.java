/*
 * Immutable pair of a file name and its formatted modification time, as built by
 * FileManager.listUserFiles.
 */
package com.galvoto.kiddocode.model;

public class FileEntry
{
    public final String name;
    public final String date;

    public FileEntry(String name, String date) {
        this.name = name;
        this.date = date;
    }
}
