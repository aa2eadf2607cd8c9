package com.galvoto.kiddocode.api;

import com.galvoto.kiddocode.model.FileEntry;

import java.util.List;

/**
 * This interface allows a class to digest events coming from the API
 */
public interface FileListListener extends ApiListener {
    /**
     * withExamples receives the request's includeHidden flag; rootfolder and category echo the
     * request.
     */
    void onFileListLoaded(String rootfolder, String category, List<FileEntry> fileList, boolean withExamples, Object tag);
    void onFileListError(String s, boolean withExamples, Object tag);
}
