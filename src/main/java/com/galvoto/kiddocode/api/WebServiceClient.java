/*
 * Builds every request the app sends to its web service and to robots, queues it on one shared
 * Volley queue, and routes the reply to a handler object that relays it to the caller's listener.
 * Most server calls build form fields with params(), which adds the session token, then go through
 * post or postJson, which resolve the path against the base URL. postJson parses the body as a
 * JSON object and sends a parse failure down the same error path as a network failure. File
 * downloads go through get, which passes one handler as both its success and its error listener.
 * Session state lives in SessionManager; a login clears it first and registers sessionListener on
 * the login handler ahead of the caller's listener.
 */
package com.galvoto.kiddocode.api;

import android.content.Context;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.galvoto.kiddocode.KiddoCodeApplication;
import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.model.BlockDefinition;
import com.galvoto.kiddocode.model.Project;
import com.galvoto.kiddocode.network.CommandHandler;
import com.galvoto.kiddocode.session.SessionManager;
import com.galvoto.kiddocode.storage.FileManager;
import com.galvoto.kiddocode.util.AppPreferences;
import com.galvoto.kiddocode.util.ListJoiner;
import com.galvoto.kiddocode.util.PhotoEdit;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything the app asks of its web service. Each call builds a Volley request whose replies go
 * to one of the handlers here, which report to the listener the caller passed. Server calls are
 * form POSTs to the base URL (the "serverBaseUrl" preference, else R.string.serverBaseUrl) with
 * the signed-in user's token; files are plain GETs.
 */
public class WebServiceClient implements CommandHandler {
    /**
     * Created lazily by getInstance, so every caller shares this object and its single request
     * queue.
     */
    private static WebServiceClient instance;

    private RequestQueue queue;

    /**
     * Synchronized so that two threads calling this for the first time at once still end up with
     * the same instance.
     */
    public static synchronized WebServiceClient getInstance() {
        if (instance == null)
            instance = new WebServiceClient();
        return instance;
    }

    /** Keeps the session up to date before the caller hears of a login. */
    private final ProjectListener sessionListener = new ProjectListener() {
        @Override
        public void onProjectLoaded(Project project, Object tag) {
            // Storing the project here is what makes params() send its token on later calls and
            // lets the can* checks read its flags.
            SessionManager.getInstance().setProject(project);
        }

        @Override
        public void onProjectError(String errorMsg, Object tag) {
        }
    };

    private Project getProject() {
        return SessionManager.getInstance().getProject();
    }

    /**
     * Read on every call, so a change to the preference applies to the next request; an unset or
     * empty preference falls back to the string resource.
     */
    private String getBaseUrl() {
        String url = AppPreferences.getInstance().getPreference("serverBaseUrl");
        if (url == null || url.length() == 0)
            url = KiddoCodeApplication.getAppContext().getString(R.string.serverBaseUrl);
        return url;
    }

    /** Paths on the server are resolved against the base URL; full URLs are kept. */
    private String resolve(String url) {
        if (url.startsWith("http://") || url.startsWith("https://"))
            return url;
        return getBaseUrl() + (url.startsWith("/") ? "" : "/") + url;
    }

    /**
     * Built on first use from the application context rather than an activity, so the queue is not
     * tied to any one screen; synchronized for the same reason as getInstance.
     */
    private synchronized RequestQueue getQueue() {
        if (queue == null) {
            Context context = KiddoCodeApplication.getAppContext();
            queue = Volley.newRequestQueue(context);
        }
        return queue;
    }

    /** Pairs of keys and values, plus the token of the signed-in user when there is one. */
    private Map<String, String> params(String... keyValues) {
        // A new map for each request, because post's request object keeps this map and reads it
        // later.
        Map<String, String> map = new HashMap<>();
        String token = SessionManager.getInstance().getTokenId();
        // With no one signed in there is no token, so calls made then, such as a credentials
        // login, send no tokenId.
        if (token != null)
            map.put("tokenId", token);
        // Keys and values alternate. The i + 1 bound drops a trailing key that has no value, and a
        // pair whose value is null is skipped, so callers can pass optional fields as null.
        // Example: ("a", "1", "b", null, "c") gives only a=1 besides the token. A "tokenId" pair
        // given here overwrites the session token, since it is put later.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null)
                map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Volley calls getParams when it builds the body, and StringRequest form-encodes the returned
     * map for a POST.
     */
    private void post(String path, final Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        getQueue().add(new StringRequest(Request.Method.POST, resolve(path), listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }

    private void postJson(String path, Map<String, String> params, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        post(path, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject json;
                try {
                    // The reply must be a JSON object; a plain string or array throws here.
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    // Turning a bad body into a ParseError lets each handler deal with format
                    // errors and network errors in one place, and the success listener is then
                    // skipped.
                    errorListener.onErrorResponse(new ParseError(e));
                    return;
                }
                listener.onResponse(json);
            }
        }, errorListener);
    }

    /**
     * The bound on T requires one object to be both the success and the error listener, which
     * every download handler here is. The request goes out with an empty header map.
     */
    private <T extends Response.Listener<byte[]> & Response.ErrorListener> void get(String url, T handler) {
        getQueue().add(new HeaderedRequest(Request.Method.GET, resolve(url), handler, handler, new HashMap<String, String>()));
    }

    // ---- session ----

    public String getUserName() {
        Project project = getProject();
        // Returns an empty string rather than null when signed out or when the name is missing, so
        // callers can show it directly.
        return project == null || project.userName == null ? "" : project.userName;
    }

    public String getLanguage() {
        Project project = getProject();
        // Falls back to "en" only when no one is signed in; a project whose lang is null still
        // returns null.
        return project == null ? "en" : project.lang;
    }

    public void loginWithCredentials(ProjectListener listener, String username, String password, Object tag) {
        login(listener, tag, "username", username, "password", password);
    }

    public void loginWithToken(ProjectListener listener, String tokenId, Object tag) {
        login(listener, tag, "tokenId", tokenId);
    }

    /** A login replaces the session: the old token is not sent, and a failure leaves none. */
    private void login(ProjectListener listener, Object tag, String... keyValues) {
        // This must run before params(keyValues) is evaluated below, which is what keeps the
        // previous user's token out of the login request.
        SessionManager.getInstance().setProject(null);
        LoginHandler handler = new LoginHandler(tag);
        // Registered before the caller's listener, so the session is filled from the same reply
        // the caller receives.
        handler.addListener(sessionListener);
        handler.addListener(listener);
        postJson("/login", params(keyValues), handler, handler);
    }

    /**
     * Reports the robots the user may and may not use; a robot type and name, when given, are
     * added to the user's robots first.
     */
    public void addRobotEntry(RobotsListener listener, String robotType, String robotName, Object tag) {
        RobotsRequest handler = new RobotsRequest(tag);
        handler.addListener(listener);
        // Passing a null type and name leaves both out of the form, so the call only asks for the
        // lists. It uses post rather than postJson, so the handler gets the raw reply text.
        post("/robots", params("robotType", robotType, "robotName", robotName), handler, handler);
    }

    public void logout(ResultListener2 listener) {
        ResultHandler handler = new ResultHandler();
        handler.addListener(listener);
        // The token is taken before the session is cleared on the next line; in the other order,
        // the logout would go out with no token.
        Map<String, String> params = params();
        // The local session is dropped at once, whatever the server later replies.
        SessionManager.getInstance().setProject(null);
        postJson("/logout", params, handler, handler);
    }

    public boolean canDownload() {
        // Each can* check is false when no one is signed in and otherwise reads one flag of the
        // login reply; the flag names differ from the method names, e.g. canDownload reads
        // enableRobot and canPrint reads enableShowBlocksFileAsQRCode.
        return getProject() != null && getProject().enableRobot;
    }

    public boolean canEdit() {
        return getProject() != null && getProject().enableOpenBlocksFile;
    }

    public boolean canView() {
        return getProject() != null && getProject().enableOpenBlocksFileFromQRCode;
    }

    public boolean canShare() {
        return getProject() != null && getProject().enableSaveBlocksFile;
    }

    public boolean canPrint() {
        return getProject() != null && getProject().enableShowBlocksFileAsQRCode;
    }

    public boolean isDemoMode() {
        // Exact, case-sensitive match; a null role gives false.
        return getProject() != null && "demo".equals(getProject().role);
    }

    // ---- courses and lessons ----

    public void listCourses(ResultListener3 listener, List<String> robotTypes, Object tag) {
        CoursesRequest handler = new CoursesRequest(tag);
        handler.addListener(listener);
        // The list of robot types travels as a single form field joined by ListJoiner.
        postJson("/courses", params("robotTypes", ListJoiner.join(robotTypes)), handler, handler);
    }

    public void listLessons(LessonsListener listener, String courseId, Object tag, List<String> robotTypes) {
        LessonsRequest handler = new LessonsRequest(tag);
        handler.addListener(listener);
        postJson("/lessons", params("courseId", courseId, "robotTypes", ListJoiner.join(robotTypes)), handler, handler);
    }

    /** Fetches each stencil in turn into the page's scratch folder, checking its MD5. */
    public void loadStencils(ProgressListener listener, List<BlockDefinition> stencils) {
        // Only starts the chain: each successful save calls next() again, so stencils are fetched
        // one after another in list order, never in parallel.
        new StencilLoader(listener, stencils).next();
    }

    /**
     * One instance serves one loadStencils call; index is the cursor into the list and names
     * collects the file names saved so far.
     */
    private class StencilLoader implements FileBytesListener {
        private final ProgressListener listener;
        private final List<BlockDefinition> stencils;
        private final StringBuilder names = new StringBuilder();
        /**
         * Counts stencils already saved; it also drives the progress percentage.
         */
        private int index = 0;

        StencilLoader(ProgressListener listener, List<BlockDefinition> stencils) {
            this.listener = listener;
            this.stencils = stencils;
        }

        void next() {
            // An empty list reports at once with an empty name string and no progress call.
            if (index == stencils.size()) {
                listener.onResult(names.toString(), FileManager.getInstance().getScratchDirName());
                return;
            }
            BlockDefinition stencil = stencils.get(index);
            // The scratch file name is the URL's last path segment, e.g. ".../set/motion.xml"
            // saves as "motion.xml"; a URL with no slash keeps its whole text because lastIndexOf
            // returns -1.
            Md5FileHandler handler = new Md5FileHandler(stencil.md5, stencil.url.substring(stencil.url.lastIndexOf('/') + 1));
            handler.addListener(this);
            get(stencil.url, handler);
        }

        @Override
        public void onSuccess(byte[] bytes, String md5, String path) {
            try {
                FileManager.getInstance().saveScratchFile(path, bytes);
            } catch (IOException e) {
                // A save failure ends the chain: index is not advanced and next() is not called,
                // so later stencils are never fetched.
                listener.onError(e.getLocalizedMessage());
                return;
            }
            // Produces a comma-separated list such as "a.xml,b.xml" with no leading comma.
            names.append(names.length() == 0 ? "" : ",").append(path);
            index++;
            // Integer percent done, multiplied before dividing so it does not truncate to 0: with
            // 3 stencils the steps are 33, 66 and 100.
            listener.onProgress(100 * index / stencils.size());
            next();
        }

        @Override
        public void onError(String status, String md5) {
            // A failed download also ends the chain, since next() is not called again.
            listener.onError(status);
        }
    }

    public String getDemoWebpageUrl(String courseId, String lessonId, String program, String buttonId) {
        try {
            // Each segment is encoded separately, and the program query is added only when one is
            // given. Example: course "c 1", lesson "L", button "b" and no program give the base
            // plus "/demo/c+1/L/b.html".
            return resolve("/demo/" + URLEncoder.encode(courseId, "UTF-8") + "/" + URLEncoder.encode(lessonId, "UTF-8")
                    + "/" + URLEncoder.encode(buttonId, "UTF-8") + ".html"
                    + (program == null ? "" : "?program=" + URLEncoder.encode(program, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            // Java requires UTF-8 to be supported, so this branch is not reached in practice.
            return null;
        }
    }

    // ---- programs ----

    public void loadBlocksFileList(FileListListener listener, String courseId, String lessonId, boolean includeHidden, Object tag) {
        // includeHidden and the tag go only to the handler; the server is sent only the course and
        // lesson.
        FileListRequest handler = new FileListRequest(courseId, lessonId, includeHidden, tag);
        handler.addListener(listener);
        postJson("/files", params("courseId", courseId, "lessonId", lessonId), handler, handler);
    }

    public void loadBlocksFile(FileContentListener listener, String courseId, String lessonId, String fileName, boolean useCache, boolean forceRefresh, Object tag) {
        // useCache and forceRefresh go only to the handler; the request itself goes to the server
        // on every call.
        FileContentRequest handler = new FileContentRequest(courseId, lessonId, fileName, useCache, forceRefresh, tag);
        handler.addListener(listener);
        postJson("/files/load", params("courseId", courseId, "lessonId", lessonId, "filename", fileName), handler, handler);
    }

    /**
     * Saves a program on the server; with toServer false it is saved on the device instead. The
     * handler reports either outcome with toServer, so only a failed server save offers the device.
     */
    public void saveBlocksFile(UploadListener listener, String courseId, String lessonId, String fileName, String content, boolean showErrorDialog, boolean toServer, Object tag) {
        UploadRequest handler = new UploadRequest(courseId, lessonId, fileName, content, toServer, tag);
        handler.addListener(listener);
        if (toServer) {
            // Uses post, so the handler receives the raw reply text; the whole program travels as
            // one form field.
            post("/files/save", params("courseId", courseId, "lessonId", lessonId, "filename", fileName, "content", content), handler, handler);
            return;
        }
        try {
            FileManager.getInstance().saveUserFile(fileName, content);
            // The device save builds a reply like the server's, {"result":"success"}, so the
            // handler treats both paths alike.
            handler.onResponse(new JSONObject().put("result", "success").toString());
        } catch (IOException | JSONException e) {
            // A file or JSON failure is wrapped as a VolleyError so it reaches the listener the
            // same way as a network failure.
            handler.onErrorResponse(new VolleyError(e.getLocalizedMessage(), e));
        }
    }

    public void removeBlocksFile(TaggedListener2 listener, String courseId, String lessonId, String fileName, boolean forceRefresh, Object tag) {
        TaggedHandler handler = new TaggedHandler(fileName, tag);
        handler.addListener(listener);
        postJson("/files/remove", params("courseId", courseId, "lessonId", lessonId, "filename", fileName), handler, handler);
    }

    /** Asks the server which shared program a scanned code stands for. */
    public void decodeQRCode(FileUploadListener listener, String code) {
        FileUploadHandler handler = new FileUploadHandler();
        handler.addListener(listener);
        postJson("/qrcode", params("code", code), handler, handler);
    }

    // ---- firmware and robots ----

    public void getFirmwareInfo(FirmwareListener listener, String robotType) {
        FirmwareRequest handler = new FirmwareRequest(robotType);
        handler.addListener(listener);
        // The robot type is sent with the session token.
        postJson("/firmware", params("robotType", robotType), handler, handler);
    }

    /** Downloads the firmware; the listener gets it only when its MD5 matches. */
    public void submitReport(FirmwareListener2 listener, String label, int major, int minor, int build, String url, String md5) {
        // Only url and md5 decide what is fetched and accepted; the label and version numbers are
        // just handed to the handler.
        FirmwareHandler handler = new FirmwareHandler(label, major, minor, build, md5);
        handler.addListener(listener);
        get(url, handler);
    }

    /** Posts bytes as one multipart file field to a robot's own web server. */
    public void uploadFile(ResultListener listener, String url, String fieldName, byte[] bytes) {
        ResultRequest handler = new ResultRequest();
        handler.addListener(listener);
        Map<String, FilePart> files = new HashMap<>();
        // The part's file name is the field name plus ".bin", e.g. a field "fw" uploads "fw.bin".
        // The URL is not resolved against the base URL, and no form fields are sent (null).
        files.put(fieldName, new FilePart(fieldName + ".bin", bytes, "application/octet-stream"));
        getQueue().add(new MultipartStringRequest(url, handler, handler, null, files));
    }

    // ---- media ----

    public void listMediaRepo(PagingListener listener, String mediaType, int page, int limit) {
        PagingHandler handler = new PagingHandler(mediaType);
        handler.addListener(listener);
        // Page and limit are sent as decimal strings.
        postJson("/media", params("type", mediaType, "page", String.valueOf(page), "limit", String.valueOf(limit)), handler, handler);
    }

    /** Fetches the bytes of a resource; the listener gets them with the key and tag given. */
    public void fetchWebResource(FileBytesListener2 listener, String resource, String key, String tag) {
        // Both the resource and the key go to the handler, and the resource is also the address
        // fetched.
        FileBytesHandler handler = new FileBytesHandler(resource, key, tag);
        handler.addListener(listener);
        get(resource, handler);
    }

    /** Asks for the grid of a sprite sheet. */
    public void downloadFile(SpriteSheetListener listener, String url, String tag) {
        SpriteSheetHandler handler = new SpriteSheetHandler(url, url, tag);
        handler.addListener(listener);
        postJson("/sprite", params("url", url), handler, handler);
    }

    /** Fetches bytes that must have the given MD5; the listener gets them with the name. */
    public void fetchUrlContent(FileBytesListener listener, String url, String md5, String name) {
        Md5FileHandler handler = new Md5FileHandler(md5, name);
        handler.addListener(listener);
        get(url, handler);
    }

    // ---- photos ----

    public void listPhotos(FilesListener listener) {
        FilesRequest handler = new FilesRequest();
        handler.addListener(listener);
        postJson("/photos", params(), handler, handler);
    }

    /**
     * Sends one of PhotoStore's pending edits, keyed by the photo's MD5: a new photo or a crop
     * uploads the file the edit names; a rename and a removal name the photo.
     */
    public void editPhoto(FileOperationListener listener, String id, PhotoEdit edit) {
        FileOperationHandler handler = new FileOperationHandler(id, edit.getAction(), true);
        handler.addListener(listener);
        // The saved path is sent as the photo's name for every action and is also the stem of the
        // uploaded file name.
        Map<String, String> params = params("md5", id, "name", edit.getSavedPath());
        switch (edit.getAction()) {
            case SAVE:
            case CROP:
                Map<String, FilePart> files = new HashMap<>();
                // The file read is the one whose path is the edit's title, not its saved path.
                File file = new File(edit.getTitle());
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    // The array is sized from the file's length; if the file is shorter when read,
                    // readFully throws EOFException, which the catch below handles.
                    byte[] bytes = new byte[(int) file.length()];
                    in.readFully(bytes);
                    files.put("file", new FilePart(edit.getSavedPath() + ".jpg", bytes, "image/jpeg"));
                } catch (IOException e) {
                    // A read failure reaches the listener through the handler, and nothing is
                    // sent.
                    handler.onErrorResponse(new VolleyError(e));
                    return;
                }
                String path = edit.getAction() == PhotoEdit.Action.SAVE ? "/photos/save" : "/photos/crop";
                // Unlike uploadFile, this URL is resolved against the base URL, and the md5, name
                // and token fields go along with the file.
                getQueue().add(new MultipartJsonRequest(resolve(path), handler, handler, params, files));
                break;
            default:
                // Every action other than SAVE, CROP and RENAME is sent as a removal.
                postJson(edit.getAction() == PhotoEdit.Action.RENAME ? "/photos/rename" : "/photos/remove", params, handler, handler);
                break;
        }
    }

    // ---- machine learning ----

    public void loadConfig(LabelsListener listener, String slot) throws UnsupportedEncodingException {
        String userId = SessionManager.getInstance().getUserId();
        // The user id is read when the call is made; with no one signed in it is null.
        LabelsHandler handler = new LabelsHandler(userId);
        handler.addListener(listener);
        // The slot goes in the query string and the token in the form body; a null slot makes
        // URLEncoder throw before any request is queued.
        postJson("/ml/config?slot=" + URLEncoder.encode(slot, "UTF-8"), params(), handler, handler);
    }

    public String buildUserDataUrl(String userId, String fileName) throws UnsupportedEncodingException {
        // Only builds the address; nothing is fetched. Both values are encoded, e.g. a file "my
        // pic.png" becomes "my+pic.png".
        return resolve("/userdata?userId=" + URLEncoder.encode(userId, "UTF-8") + "&file=" + URLEncoder.encode(fileName, "UTF-8"));
    }

    // ---- messages ----

    public void sendMessage(TaggedListener listener, String requestTag, String content, String channelId, String channelName, String format, Object tag) {
        TaggedRequest handler = new TaggedRequest(requestTag, tag);
        handler.addListener(listener);
        // A null channel field or format is left out of the form by params.
        post("/message", params("content", content, "channelId", channelId, "channelName", channelName, "format", format), handler, handler);
    }

    /** The page's in-app web server asks here for the signed-in user's name. */
    @Override
    public String handle(String[] fragments, Map<String, String> parameters) {
        // The path "/page/devGetUserName" splits into "", "page", "devGetUserName", so index 2
        // holds the operation. Any other operation returns null, so the server tries its next
        // handler or serves a file.
        if (fragments[2].equals("devGetUserName"))
            return getUserName();
        return null;
    }
}
