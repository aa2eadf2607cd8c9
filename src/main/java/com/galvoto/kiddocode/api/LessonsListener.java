package com.galvoto.kiddocode.api;

import com.galvoto.kiddocode.model.Lesson;

import java.util.ArrayList;

/**
 * This interface allows a class to digest events coming from the API
 */
public interface LessonsListener extends ApiListener {
    /**
     * The tag is the one given to LessonsRequest, returned unchanged.
     */
    void onLessonsLoaded(ArrayList<Lesson> lessons, Object tag);
    void onLessonsError(String error, Object tag);
}
