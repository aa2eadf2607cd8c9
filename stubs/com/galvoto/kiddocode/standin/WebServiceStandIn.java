// Stand-in for the KiddoCode web service, which can't be had here: a small HTTP server on this
// machine that does the work behind each request of api.WebServiceClient from a data folder
// (users.json, courses.json, programs/, stencils/, firmware/, media/, demo/, users/<userId>/, shared/).
// Start: WebServiceStandIn.main(port, dataDir), or new WebServiceStandIn(port, dir).start() in a test.
package com.galvoto.kiddocode.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public class WebServiceStandIn extends NanoHTTPD {
    private final File data;

    public WebServiceStandIn(int port, File dataDir) {
        super("127.0.0.1", port);
        data = dataDir;
    }

    public static void main(String[] args) throws Exception {
        WebServiceStandIn server = new WebServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/server-data"));
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("web service stand-in on http://127.0.0.1:" + server.getListeningPort());
        Thread.currentThread().join();
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        try {
            if (session.getMethod() == Method.POST)
                session.parseBody(files);
            String uri = session.getUri();
            Map<String, String> p = session.getParms();
            if (session.getMethod() == Method.GET)
                return uri.equals("/userdata") ? file(new File(new File(data, "users"), p.get("userId")), p.get("file"))
                        : file(data, uri);
            synchronized (this) {
                JSONObject users = read("users.json", "{}");
                if (uri.equals("/login"))
                    return json(login(users, p));
                String name = read("tokens.json", "{}").optString(String.valueOf(p.get("tokenId")), null);
                JSONObject user = name == null ? null : users.optJSONObject(name);
                if (user == null)
                    return json(fail("invalidToken"));
                return json(call(uri, p, files, users, name, user, "http://" + session.getHeaders().get("host")));
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
    }

    private JSONObject login(JSONObject users, Map<String, String> p) throws Exception {
        JSONObject tokens = read("tokens.json", "{}");
        String token = p.get("tokenId");
        String name = token != null ? tokens.optString(token, null) : p.get("username");
        JSONObject user = name == null ? null : users.optJSONObject(name);
        if (user == null)
            return fail(token != null ? "invalidToken" : "unknownUser");
        if (token == null) {
            if (!user.getString("password").equals(p.get("password")))
                return fail("wrongPassword");
            token = UUID.randomUUID().toString();
            write("tokens.json", tokens.put(token, name).toString());
        }
        JSONObject reply = ok().put("tokenId", token).put("userId", user.getString("userId")).put("username", name)
                .put("userDisplayName", user.getString("displayName")).put("role", user.getString("role"))
                .put("lang", user.optString("lang", "en"));
        JSONObject rights = user.optJSONObject("rights");
        for (Iterator<String> it = rights == null ? new ArrayList<String>().iterator() : rights.keys(); it.hasNext(); ) {
            String key = it.next();
            reply.put(key, rights.getString(key));
        }
        return reply;
    }

    private JSONObject call(String uri, Map<String, String> p, Map<String, String> files, JSONObject users,
                            String name, JSONObject user, String base) throws Exception {
        File home = new File(new File(data, "users"), user.getString("userId"));
        // Programs are kept per user, course and lesson; a shared one ("x,courseId,lessonId") in shared/.
        File dir = new File(home, "programs/" + p.get("courseId") + "/" + p.get("lessonId"));
        String filename = p.get("filename");
        File program = filename == null ? null
                : filename.split(",", -1).length == 3 ? inside(new File(data, "shared"), filename) : inside(dir, filename);
        switch (uri) {
            case "/logout": {
                JSONObject tokens = read("tokens.json", "{}");
                tokens.remove(p.get("tokenId"));
                write("tokens.json", tokens.toString());
                return ok();
            }
            case "/robots": {
                if (p.get("robotType") != null && p.get("robotName") != null) {
                    JSONObject allowed = user.optJSONObject("allowedRobots");
                    if (allowed == null)
                        user.put("allowedRobots", allowed = new JSONObject());
                    if (!allowed.has(p.get("robotType")))
                        allowed.put(p.get("robotType"), new JSONArray());
                    allowed.getJSONArray(p.get("robotType")).put(p.get("robotName"));
                    write("users.json", users.toString(2));
                }
                return ok().put("allowedRobots", user.optJSONObject("allowedRobots") != null ? user.getJSONObject("allowedRobots") : new JSONObject())
                        .put("disabledRobots", user.optJSONObject("disabledRobots") != null ? user.getJSONObject("disabledRobots") : new JSONObject());
            }
            case "/courses": {
                JSONArray list = new JSONArray();
                JSONArray courses = read("courses.json", "{}").getJSONArray("courses");
                for (int i = 0; i < courses.length(); i++) {
                    JSONObject course = courses.getJSONObject(i);
                    if (lessons(course, p.get("robotTypes"), base).length() > 0)
                        list.put(new JSONObject().put("courseId", course.getString("courseId"))
                                .put("courseName", course.getString("courseName")).put("description", course.getString("description")));
                }
                return ok().put("courses", list);
            }
            case "/lessons": {
                JSONArray courses = read("courses.json", "{}").getJSONArray("courses");
                for (int i = 0; i < courses.length(); i++) {
                    if (courses.getJSONObject(i).getString("courseId").equals(p.get("courseId")))
                        return ok().put("lessons", lessons(courses.getJSONObject(i), p.get("robotTypes"), base));
                }
                return fail("unknownCourse");
            }
            case "/files": {
                JSONArray list = new JSONArray();
                File[] entries = dir.listFiles();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                for (File f : entries == null ? new File[0] : sorted(entries))
                    list.put(new JSONObject().put("filename", f.getName()).put("lastModifiedTimestamp", format.format(new Date(f.lastModified()))));
                return list.length() == 0 ? fail("noFile") : ok().put("files", list);
            }
            case "/files/load":
                // A lesson's own programs (its default one) are read when the user has none of that name.
                if (!program.isFile())
                    program = inside(new File(data, "programs/" + p.get("courseId") + "/" + p.get("lessonId")), filename);
                return program.isFile() ? ok().put("fileContent", new String(Files.readAllBytes(program.toPath()), StandardCharsets.UTF_8))
                        : fail("fileNotFound");
            case "/files/save":
                program.getParentFile().mkdirs();
                Files.write(program.toPath(), p.get("content").getBytes(StandardCharsets.UTF_8));
                return ok();
            case "/files/remove":
                return program.delete() ? ok() : fail("fileNotFound");
            case "/qrcode": {
                String code = p.get("code");
                String shared = code.substring(code.lastIndexOf('/') + 1);
                String[] parts = shared.split(",", -1);
                if (parts.length != 3 || !inside(new File(data, "shared"), shared).isFile())
                    return fail("failure").put("errorReason", "fileNotFound");
                return ok().put("courseId", parts[1]).put("lessonId", parts[2]).put("filename", shared).put("private", "false");
            }
            case "/firmware": {
                File[] images = new File(data, "firmware/" + p.get("robotType")).listFiles();
                if (images == null || images.length == 0)
                    return fail("noFirmware");
                File image = sorted(images)[images.length - 1];
                String[] version = image.getName().split("\\.");
                return ok().put("majorVer", version[0]).put("minorVer", version[1]).put("buildNum", version[2])
                        .put("firmwareUrl", "/firmware/" + p.get("robotType") + "/" + image.getName()).put("firmwareMd5", md5(image));
            }
            case "/media": {
                File[] all = new File(data, "media/" + p.get("type")).listFiles();
                all = all == null ? new File[0] : sorted(all);
                int limit = Integer.parseInt(p.get("limit"));
                int page = Integer.parseInt(p.get("page"));
                JSONArray list = new JSONArray();
                for (int i = (page - 1) * limit; i >= 0 && i < Math.min(all.length, page * limit); i++)
                    list.put(new JSONObject().put("url", "/media/" + p.get("type") + "/" + all[i].getName()));
                return ok().put("paging", new JSONObject().put("page", String.valueOf(page)).put("total", String.valueOf(all.length)))
                        .put("files", list);
            }
            case "/sprite": {
                File sheet = inside(new File(data, "media/sprite"), p.get("url").replaceFirst("^/media/sprite/", ""));
                if (!sheet.isFile())
                    return fail("fileNotFound");
                // A sheet is one row of square frames: the PNG header gives width and height.
                try (RandomAccessFile png = new RandomAccessFile(sheet, "r")) {
                    png.seek(16);
                    int width = png.readInt();
                    int height = png.readInt();
                    return ok().put("spriteSheet", new JSONObject().put("row", "1").put("column", String.valueOf(width / height))
                            .put("url", p.get("url")));
                }
            }
            case "/photos": {
                JSONArray list = new JSONArray();
                File[] photos = new File(home, "photos").listFiles();
                for (File f : photos == null ? new File[0] : sorted(photos))
                    list.put(new JSONObject().put("md5", md5(f)).put("filename", f.getName()).put("url", "/userdata?userId="
                            + URLEncoder.encode(user.getString("userId"), "UTF-8") + "&file=" + URLEncoder.encode("photos/" + f.getName(), "UTF-8")));
                return ok().put("files", list);
            }
            case "/photos/save":
            case "/photos/crop":
            case "/photos/rename":
            case "/photos/remove": {
                File target = inside(new File(home, "photos"), p.get("name") + ".jpg");
                File photo = uri.equals("/photos/save") ? null : photo(home, p.get("md5"));
                if (!uri.equals("/photos/save") && photo == null)
                    return fail("fileNotFound");
                target.getParentFile().mkdirs();
                if (uri.equals("/photos/remove"))
                    photo.delete();
                else if (uri.equals("/photos/rename"))
                    Files.move(photo.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                else {
                    if (photo != null)
                        photo.delete();
                    Files.copy(new File(files.get("file")).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return ok();
            }
            case "/ml/config": {
                File labels = inside(home, p.get("slot") + ".labels");
                if (!labels.isFile() || !inside(home, p.get("slot") + ".tflite").isFile())
                    return fail("noModel");
                JSONArray list = new JSONArray();
                for (String line : Files.readAllLines(labels.toPath(), StandardCharsets.UTF_8))
                    if (line.trim().length() > 0)
                        list.put(line.trim());
                return ok().put("labels", list).put("model", p.get("slot") + ".tflite");
            }
            case "/message": {
                File log = inside(new File(data, "messages"), p.get("channelId") + "_" + p.get("channelName") + "." + p.get("format"));
                log.getParentFile().mkdirs();
                Files.write(log.toPath(), (name + "," + p.get("content") + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return ok().put("response", String.valueOf(Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).size()));
            }
            default:
                return fail("unknownRequest");
        }
    }

    /**
     * The course's lessons for the given robot types, each with its stencils' urls and MD5s and its
     * info page, when it has one here, as a full URL.
     */
    private JSONArray lessons(JSONObject course, String robotTypes, String base) throws Exception {
        List<String> types = Arrays.asList(String.valueOf(robotTypes).split(","));
        JSONArray all = course.getJSONArray("lessons");
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject lesson = new JSONObject(all.getJSONObject(i).toString());
            if (!types.contains(lesson.getString("robotType")))
                continue;
            if (lesson.optString("descriptionUrl").startsWith("/"))
                lesson.put("descriptionUrl", base + lesson.getString("descriptionUrl"));
            JSONArray stencils = (JSONArray) lesson.remove("stencils");
            JSONArray urls = new JSONArray();
            for (int j = 0; stencils != null && j < stencils.length(); j++)
                urls.put(new JSONObject().put("url", "/stencils/" + stencils.getString(j))
                        .put("md5", md5(new File(data, "stencils/" + stencils.getString(j)))));
            list.put(lesson.put("stencilUrls", urls));
        }
        return list;
    }

    private File photo(File home, String md5) throws Exception {
        File[] photos = new File(home, "photos").listFiles();
        for (File f : photos == null ? new File[0] : photos)
            if (md5(f).equals(md5))
                return f;
        return null;
    }

    private Response file(File root, String path) throws IOException {
        File f = inside(root, String.valueOf(path));
        String top = path == null ? "" : path.replaceFirst("^/", "").split("/")[0];
        if (root == data && !Arrays.asList("stencils", "firmware", "media", "demo").contains(top) || !f.isFile())
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found: " + path);
        return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(f.getName()), new FileInputStream(f), f.length());
    }

    /** The file under root, or a name that is never there when the path leaves root. */
    private static File inside(File root, String path) throws IOException {
        File f = new File(root, path);
        return f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) ? f : new File(root, "\0");
    }

    private static File[] sorted(File[] files) {
        Arrays.sort(files);
        return files;
    }

    private static String md5(File f) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private JSONObject read(String name, String empty) throws Exception {
        File f = new File(data, name);
        String text = f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : empty;
        return new JSONObject(text);
    }

    private void write(String name, String text) throws IOException {
        Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("result", "success");
    }

    private static JSONObject fail(String reason) throws Exception {
        return new JSONObject().put("result", reason);
    }

    private Response json(JSONObject reply) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", reply.toString());
    }
}
