package com.galvoto.kiddocode.api;

import com.galvoto.kiddocode.model.Project;

/**
 * This interface allows a class to digest events coming from the API
 */
public interface ProjectListener extends ApiListener {
    /**
     * Both callbacks carry the caller's tag to identify the request.
     */
    void onProjectLoaded(Project project, Object tag);
    void onProjectError(String errorMsg, Object tag);
}
