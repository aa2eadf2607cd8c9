/*
 * Builds Lesson objects from the lessons endpoint's JSON reply and delivers the whole list to each
 * LessonsListener with the tag given at construction. Each lesson mixes required fields, whose
 * absence aborts parsing, with optional ones that fall back to null or 0. Stencil entries become
 * BlockDefinition objects, and the comma-separated grammar text becomes a trimmed, lower-case
 * list. A failure, a non-"success" result or a transport error reaches onLessonsError instead.
 * Listeners therefore never receive a partial list.
 */
package com.galvoto.kiddocode.api;

import android.webkit.URLUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvoto.kiddocode.model.BlockDefinition;
import com.galvoto.kiddocode.model.Lesson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request handler to get all available lessons
 */
public class LessonsRequest extends CallbackBase implements Response.ErrorListener, Response.Listener<JSONObject> {

    public LessonsRequest(Object tag) {
        this.tag = tag;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        for (ApiListener l : listeners) {
            if (l instanceof LessonsListener) {
                LessonsListener listener = (LessonsListener) l;
                listener.onLessonsError(error.toString(), tag);
            }
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            String result = response.getString("result");
            if (result.equals("success")) {
                JSONArray lessons = response.getJSONArray("lessons");
                ArrayList<Lesson> lessonList = new ArrayList<>();
                if (lessons != null) {
                    for (int i = 0; i < lessons.length(); i++) {
                        JSONObject lesson = lessons.getJSONObject(i);
                        // lessonId, lessonName, robotType, maxRobots, stencilUrls and grammarSRE
                        // are required. A missing one throws and fails the whole reply, not just
                        // this lesson.
                        String lessonId = lesson.getString("lessonId");
                        String lessonName = lesson.getString("lessonName");
                        String description = null;
                        if (lesson.has("description")) {
                            description = lesson.getString("description");
                        }
                        String descriptionUrl = null;
                        if (lesson.has("descriptionUrl")) {
                            String url = lesson.getString("descriptionUrl");
                            // A descriptionUrl that URLUtil rejects is silently dropped and left
                            // null rather than failing the lesson.
                            if (URLUtil.isValidUrl(url)) {
                                descriptionUrl = url;
                            }
                        }
                        String robotType = lesson.getString("robotType");
                        // maxRobots arrives as text and is parsed, so "4" gives 4. A non-numeric
                        // value throws NumberFormatException, which is caught below as an error
                        // for the whole list.
                        int maxRobots = Integer.parseInt(lesson.getString("maxRobots"));
                        String virtualWorldUrl = null;
                        if (lesson.has("virtualWorldUrl")) {
                            virtualWorldUrl = lesson.getString("virtualWorldUrl");
                            // An empty string and the literal text "null" both count as no virtual
                            // world.
                            if (virtualWorldUrl.length() == 0 || virtualWorldUrl.equals("null")) {
                                virtualWorldUrl = null;
                            }
                        }
                        String virtualWorldViewMode = null;
                        if (lesson.has("virtualWorldViewMode")) {
                            virtualWorldViewMode = lesson.getString("virtualWorldViewMode");
                        }
                        String defaultProject = null;
                        if (lesson.has("defaultProject")) {
                            defaultProject = lesson.getString("defaultProject");
                        }
                        // Width and height default to 0 when absent; when present they are parsed
                        // from text the same way as maxRobots.
                        int virtualWorldViewW = 0;
                        if (lesson.has("virtualWorldViewW")) {
                            virtualWorldViewW = Integer.parseInt(lesson.getString("virtualWorldViewW"));
                        }
                        int virtualWorldViewH = 0;
                        if (lesson.has("virtualWorldViewH")) {
                            virtualWorldViewH = Integer.parseInt(lesson.getString("virtualWorldViewH"));
                        }
                        JSONArray stencils = lesson.getJSONArray("stencilUrls");
                        List<BlockDefinition> blockDefinitions = new ArrayList<>();
                        // Every stencil entry needs both url and md5. An empty stencilUrls array
                        // gives an empty definition list.
                        for (int j = 0; j < stencils.length(); j++) {
                            JSONObject blockDefinition = stencils.getJSONObject(j);
                            String url = blockDefinition.getString("url");
                            String md5 = blockDefinition.getString("md5");

                            blockDefinitions.add(
                                new BlockDefinition(url, md5)
                            );
                        }
                        List<String> grammarSpeech = null;
                        String spokenGrammars = lesson.getString("grammarSRE");
                        if (spokenGrammars != null) {
                            // Splits on commas, then trims and lower-cases each part in place, so
                            // " Forward, TURN left" gives ["forward", "turn left"]. An empty
                            // string gives a one-element list holding "".
                            grammarSpeech = new ArrayList<>(Arrays.asList(spokenGrammars.split(",")));
                            for (int j = 0; j < grammarSpeech.size(); j++) {
                                grammarSpeech.set(j, grammarSpeech.get(j).trim().toLowerCase());
                            }
                        }
                        lessonList.add(
                            new Lesson(lessonId, lessonName, description, descriptionUrl, robotType, maxRobots, virtualWorldUrl, virtualWorldViewMode, defaultProject, virtualWorldViewW, virtualWorldViewH, blockDefinitions, grammarSpeech)
                        );
                    }
                }
                for (ApiListener l : listeners) {
                    if (l instanceof LessonsListener) {
                        LessonsListener listener = (LessonsListener) l;
                        listener.onLessonsLoaded(lessonList, tag);
                    }
                }
            } else {
                for (ApiListener l : listeners) {
                    if (l instanceof LessonsListener) {
                        LessonsListener listener = (LessonsListener) l;
                        listener.onLessonsError(result, tag);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            for (ApiListener l : listeners) {
                if (l instanceof LessonsListener) {
                    LessonsListener listener = (LessonsListener) l;
                    listener.onLessonsError(e.getLocalizedMessage(), tag);
                }
            }
        }
    }
}
