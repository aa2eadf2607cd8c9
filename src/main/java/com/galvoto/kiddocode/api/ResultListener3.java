/*
 * Receives an API call's string result or its Course detections, each with a tag.
 */
package com.galvoto.kiddocode.api;

import com.galvoto.kiddocode.model.Course;

import java.util.ArrayList;

public interface ResultListener3 extends ApiListener {
    void onResult(String result, Object tag);
    void onDetections(ArrayList<Course> courses, Object tag);
}
