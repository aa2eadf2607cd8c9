/*
 * Turns the courses endpoint's JSON reply into Course objects and hands them to every registered
 * listener that is a ResultListener3. A result of "success" delivers the list through
 * onDetections. Any other result text, a transport error or a parse failure goes to onResult as a
 * message. Every callback carries the tag given at construction.
 */
package com.galvoto.kiddocode.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvoto.kiddocode.model.Course;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request handler to get all available courses
 */
public class CoursesRequest extends CallbackBase implements Response.ErrorListener, Response.Listener<JSONObject> {

    public CoursesRequest(Object tag) {
        this.tag = tag;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Transport failures are passed on as the error's toString text, not as a structured
        // error.
        for (ApiListener l : listeners) {
            if (l instanceof ResultListener3) {
                ResultListener3 listener = (ResultListener3) l;
                listener.onResult(error.toString(), tag);
            }
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            String result = response.getString("result");
            // Only the exact text "success" counts; a reply such as "error" is forwarded unchanged
            // through onResult.
            if (result.equals("success")) {
                JSONArray courses = response.getJSONArray("courses");
                ArrayList<Course> courseList = new ArrayList<>();
                if (courses != null) {
                    for (int i = 0; i < courses.length(); i++) {
                        // Each course needs courseId, courseName and description. If one is
                        // missing, the JSONException aborts the whole list, so no course is
                        // delivered.
                        JSONObject course = courses.getJSONObject(i);
                        String courseId = course.getString("courseId");
                        String courseName = course.getString("courseName");
                        String description = course.getString("description");

                        courseList.add(new Course(courseId, courseName, description));
                    }
                }
                for (ApiListener l : listeners) {
                    if (l instanceof ResultListener3) {
                        ResultListener3 listener = (ResultListener3) l;
                        listener.onDetections(courseList, tag);
                    }
                }
            } else {
                for (ApiListener l : listeners) {
                    if (l instanceof ResultListener3) {
                        ResultListener3 listener = (ResultListener3) l;
                        listener.onResult(result, tag);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            for (ApiListener l : listeners) {
                if (l instanceof ResultListener3) {
                    ResultListener3 listener = (ResultListener3) l;
                    listener.onResult(e.getLocalizedMessage(), tag);
                }
            }
        }
    }
}
