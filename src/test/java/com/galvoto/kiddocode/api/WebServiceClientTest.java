/*
 * Runs each job of WebServiceClient end to end against a local HTTP server that StandInData starts
 * on a fresh copy of its data, then checks the replies the client makes on listeners. Each
 * listener is a Recorder proxy that appends {method, args...} to calls. next() idles the
 * Robolectric main looper until a reply lands and takes the oldest one, so assertions read replies
 * in the order the client sent them. Most tests first log in as alice, whose session token
 * SessionManager keeps.
 */
package com.galvoto.kiddocode.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvoto.kiddocode.KiddoCodeApplication;
import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.Recorder;
import com.galvoto.kiddocode.model.Course;
import com.galvoto.kiddocode.model.FileEntry;
import com.galvoto.kiddocode.model.Lesson;
import com.galvoto.kiddocode.session.SessionManager;
import com.galvoto.kiddocode.standin.StandInData;
import com.galvoto.kiddocode.standin.WebServiceStandIn;
import com.galvoto.kiddocode.storage.FileManager;
import com.galvoto.kiddocode.util.KeyValue;
import com.galvoto.kiddocode.util.Md5Util;
import com.galvoto.kiddocode.util.PhotoEdit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** Each job of the web service client, run against the stand-in server on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest {
    private WebServiceStandIn server;
    private Path data;
    private final WebServiceClient client = WebServiceClient.getInstance();
    private final List<Object[]> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // A fresh copy for each test, so files one test saves, renames or deletes are not seen by
        // the next.
        data = StandInData.copy();
        server = StandInData.start(data);
        // Clears any project an earlier test left in the shared SessionManager.
        SessionManager.getInstance().setProject(null);
    }

    @After
    public void stopServer() {
        // Stops this test's server so the next test can start its own.
        server.stop();
    }

    /** A listener of the given types that records each call as {name, args...}. */
    private <T> T listener(Class<T> type, Class<?>... more) {
        return Recorder.listener(calls, type, more);
    }

    /** Runs the main looper until a call arrives, and hands it over. */
    private Object[] next() throws InterruptedException {
        // Waits at most 10 seconds; under Robolectric, work posted to the main looper runs only
        // when the test idles it.
        long end = System.currentTimeMillis() + 10000;
        while (calls.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the client's network work time to finish between idles.
            Thread.sleep(5);
        }
        assertFalse("no reply", calls.isEmpty());
        // Takes the oldest reply, so any later ones stay queued in order for the next call.
        return calls.remove(0);
    }

    private void login() throws InterruptedException {
        // The last argument is echoed in the reply; null here.
        client.loginWithCredentials(listener(ProjectListener.class), "alice", "secret", null);
        assertEquals("onProjectLoaded", next()[0]);
    }

    @Test
    public void logsInWithPasswordThenTokenListsRobotsAndLogsOut() throws Exception {
        // "typed" comes back as the reply's second argument, loaded[2], and the session keeps the
        // token used further down.
        client.loginWithCredentials(listener(ProjectListener.class), "alice", "secret", "typed");
        Object[] loaded = next();
        assertEquals("onProjectLoaded", loaded[0]);
        assertEquals("typed", loaded[2]);
        assertEquals("alice", client.getUserName());
        // A password login grants edit and print rights and leaves demo mode off.
        assertTrue(client.canEdit() && client.canPrint() && !client.isDemoMode());
        String token = SessionManager.getInstance().getTokenId();

        // The reply carries two maps keyed by robot type; for alice's data the first holds
        // Explorer-01 and the second Explorer-99.
        client.addRobotEntry(listener(RobotsListener.class), null, null, "ctx");
        Object[] robots = next();
        assertEquals("onRobotsLoaded", robots[0]);
        assertEquals(Arrays.asList("Explorer-01"), ((Map<?, ?>) robots[1]).get("Explorer"));
        assertEquals(Arrays.asList("Explorer-99"), ((Map<?, ?>) robots[2]).get("Explorer"));

        // Logging in again with the saved token reaches the same user, u1.
        client.loginWithToken(listener(ProjectListener.class), token, "auto");
        assertEquals("onProjectLoaded", next()[0]);
        assertEquals("u1", SessionManager.getInstance().getUserId());

        // After logout the user name is empty and the same token is refused, with "auto" echoed
        // back.
        client.logout(listener(ResultListener2.class));
        assertEquals("onSuccess", next()[0]);
        assertEquals("", client.getUserName());
        client.loginWithToken(listener(ProjectListener.class), token, "auto");
        assertArrayEquals(new Object[] {"onProjectError", "invalidToken", "auto"}, next());
    }

    @Test
    public void badPasswordGivesTheServersError() throws Exception {
        client.loginWithCredentials(listener(ProjectListener.class), "alice", "wrong", null);
        // The server's reason, wrongPassword, is passed through as the error, and download rights
        // stay off.
        assertArrayEquals(new Object[] {"onProjectError", "wrongPassword", null}, next());
        assertFalse(client.canDownload());
    }

    @Test
    public void listsCoursesThenLessonsForTheRobotTypes() throws Exception {
        login();
        // For these two robot types the server's data holds one course, First steps; onDetections
        // is the reply that carries the list.
        client.listCourses(listener(ResultListener3.class), Arrays.asList("JRobot", "Explorer"), "arg");
        Object[] courses = next();
        assertEquals("onDetections", courses[0]);
        List<?> list = (List<?>) courses[1];
        assertEquals(1, list.size());
        assertEquals("First steps", ((Course) list.get(0)).label);

        // Lesson fields come from the server's lesson c1/l1; its info URL is built on the server's
        // actual port, so the expected value is built the same way.
        client.listLessons(listener(LessonsListener.class), "c1", "arg", Arrays.asList("Explorer"));
        Object[] lessons = next();
        assertEquals("onLessonsLoaded", lessons[0]);
        Lesson lesson = (Lesson) ((List<?>) lessons[1]).get(0);
        assertEquals(1, ((List<?>) lessons[1]).size());
        assertEquals("l1", lesson.id);
        assertEquals("Move and turn", lesson.name);
        assertEquals("start.xml", lesson.defaultFile);
        assertEquals(2, lesson.stencils.size());
        assertEquals("http://127.0.0.1:" + server.getListeningPort() + "/demo/c1/l1/info.html", lesson.infoUrl);

        // An unknown course id is reported as unknownCourse, with the caller's "arg" returned.
        client.listLessons(listener(LessonsListener.class), "nope", "arg", Arrays.asList("Explorer"));
        assertArrayEquals(new Object[] {"onLessonsError", "unknownCourse", "arg"}, next());
        // The demo page URL is fetched directly, and its last argument, 100, shows up in the page
        // text.
        try (Scanner page = new Scanner(new URL(client.getDemoWebpageUrl("c1", "l1", "start.xml", "100")).openStream(), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains("Button 100"));
        }
    }

    @Test
    public void savesListsLoadsAndDeletesAProgram() throws Exception {
        login();
        // With the first flag false and the second true the program goes to the server; the reply
        // echoes course, lesson, name, that second flag and the tag "cb".
        client.saveBlocksFile(listener(UploadListener.class), "c1", "l1", "mine.xml", "<xml>1</xml>", false, true, "cb");
        assertArrayEquals(new Object[] {"onUploadSuccess", "c1", "l1", "mine.xml", true, "cb"}, next());

        // The saved programs arrive as the fourth reply value, list[3].
        client.loadBlocksFileList(listener(FileListListener.class), "c1", "l1", true, "reload");
        Object[] list = next();
        assertEquals("onFileListLoaded", list[0]);
        assertEquals("mine.xml", ((FileEntry) ((List<?>) list[3]).get(0)).name);

        client.loadBlocksFile(listener(FileContentListener.class), "c1", "l1", "mine.xml", true, false, null);
        assertArrayEquals(new Object[] {"onFileContentLoaded", "c1", "l1", "mine.xml", "<xml>1</xml>", true, false, null}, next());
        // start.xml is the lesson's default program, held by the server, and contains a
        // robot_play_motion block.
        client.loadBlocksFile(listener(FileContentListener.class), "c1", "l1", "start.xml", true, false, null);
        assertTrue(((String) next()[4]).contains("robot_play_motion"));

        // Removal replies with the file name; loading that name afterwards fails with
        // fileNotFound.
        client.removeBlocksFile(listener(TaggedListener2.class), "c1", "l1", "mine.xml", true, null);
        assertArrayEquals(new Object[] {"onSuccess", "mine.xml", null}, next());
        client.loadBlocksFile(listener(FileContentListener.class), "c1", "l1", "mine.xml", true, false, null);
        assertArrayEquals(new Object[] {"onFileContentError", "mine.xml", "fileNotFound"}, next());
    }

    @Test
    public void failedServerSaveOffersTheDeviceWhichThenSavesWithoutAskingAgain() throws Exception {
        // Without a login the server refuses the token; the failure's fifth value, true, offers
        // saving on the device instead, and its last value is the server's reason.
        client.saveBlocksFile(listener(UploadListener.class), "c1", "l1", "mine.xml", "<xml/>", false, true, "cb");
        Object[] failed = next();
        assertEquals("onUploadFailed", failed[0]);
        assertEquals(true, failed[4]);
        assertEquals("invalidToken", failed[7]);

        // The same call with the second flag false writes to the device's user files, which
        // readUserFile then returns, and nothing is asked.
        client.saveBlocksFile(listener(UploadListener.class), "c1", "l1", "mine.xml", "<xml/>", false, false, "cb");
        assertArrayEquals(new Object[] {"onUploadSuccess", "c1", "l1", "mine.xml", false, "cb"}, next());
        assertEquals("<xml/>", FileManager.getInstance().readUserFile("mine.xml").trim());
        // A name that leads out of the user folder with .. fails on the device as well, and this
        // failure carries false, so no further offer is made.
        client.saveBlocksFile(listener(UploadListener.class), "c1", "l1", "../../mine.xml", "<xml/>", false, false, "cb");
        Object[] deviceFailed = next();
        assertEquals("onUploadFailed", deviceFailed[0]);
        assertEquals(false, deviceFailed[4]);
    }

    @Test
    public void decodesAQrCodeToASharedProgram() throws Exception {
        login();
        // A blank course and lesson with the first flag true save a shared program, whose name
        // lists the share id, course and lesson, separated by commas.
        client.saveBlocksFile(listener(UploadListener.class), "", "", "s1,c1,l1", "<xml>shared</xml>", true, true, null);
        assertEquals("onUploadSuccess", next()[0]);
        // The code's last path segment names the shared program, and the reply gives its course,
        // lesson and name; s2 was never saved, so that code fails with fileNotFound through
        // onError4.
        client.decodeQRCode(listener(FileUploadListener.class), "https://share.example/programs/s1,c1,l1");
        assertArrayEquals(new Object[] {"onSuccess", "c1", "l1", "s1,c1,l1", true}, next());
        client.decodeQRCode(listener(FileUploadListener.class), "https://share.example/programs/s2,c1,l1");
        assertArrayEquals(new Object[] {"onError4", "fileNotFound"}, next());
    }

    @Test
    public void loadsStencilsWithProgressAndRejectsADamagedOne() throws Exception {
        login();
        client.listLessons(listener(LessonsListener.class), "c1", null, Arrays.asList("Explorer"));
        Lesson lesson = (Lesson) ((List<?>) next()[1]).get(0);
        new File(FileManager.getInstance().getScratchDir()).mkdirs(); // as the page's assets copy does
        // With two stencils, progress moves in steps of 100 / 2 = 50; the final call lists the
        // stored files joined by commas.
        client.loadStencils(listener(ProgressListener.class), lesson.stencils);
        assertArrayEquals(new Object[] {"onProgress", 50}, next());
        assertArrayEquals(new Object[] {"onProgress", 100}, next());
        assertEquals("basic.xml,explorer.json", next()[1]);
        assertTrue(FileManager.getInstance().readScratchFile("explorer.json").contains("robot_play_motion"));

        // With "0" as its second field, the second stencil fails after the first has reached 50,
        // and loading ends in onError.
        lesson.stencils.set(1, new com.galvoto.kiddocode.model.BlockDefinition(lesson.stencils.get(1).url, "0"));
        client.loadStencils(listener(ProgressListener.class), lesson.stencils);
        assertArrayEquals(new Object[] {"onProgress", 50}, next());
        assertEquals("onError", next()[0]);
    }

    @Test
    public void downloadsFirmwareOnlyWhenItsMd5Matches() throws Exception {
        login();
        // The reply's 1, 2 and 12 match the version in the image text, KCFW-Explorer-1.2.12.
        client.getFirmwareInfo(listener(FirmwareListener.class), "Explorer");
        Object[] info = next();
        assertArrayEquals(new Object[] {"onFirmwareLoaded", "Explorer", 1, 2, 12}, Arrays.copyOf(info, 5));
        // The sixth and seventh reply values are passed back unchanged; putting "0123" in place of
        // the seventh gives the app's firmwareMD5Error text and the robot type instead of the
        // bytes.
        client.submitReport(listener(FirmwareListener2.class), "Explorer", 1, 2, 12, (String) info[5], (String) info[6]);
        Object[] image = next();
        assertEquals("onSuccess", image[0]);
        assertEquals("KCFW-Explorer-1.2.12\n", new String((byte[]) image[1], "UTF-8"));

        client.submitReport(listener(FirmwareListener2.class), "Explorer", 1, 2, 12, (String) info[5], "0123");
        String damaged = KiddoCodeApplication.getAppContext().getString(R.string.firmwareMD5Error);
        assertArrayEquals(new Object[] {"onError", damaged, "Explorer"}, next());
    }

    @Test
    public void pagesMediaAndReadsASpriteSheet() throws Exception {
        login();
        // The reply echoes the media type and the 2 passed, adds 3 and holds the single path
        // tree.png.
        client.listMediaRepo(listener(PagingListener.class), "image", 2, 2);
        assertArrayEquals(new Object[] {"onSuccess", "image", 2, 3, Arrays.asList("/media/image/tree.png")}, next());
        // The reply echoes the key, "ui" and the path ahead of the bytes.
        client.fetchWebResource(listener(FileBytesListener2.class), "/media/image/tree.png", "key", "ui");
        Object[] bytes = next();
        assertArrayEquals(new Object[] {"onSuccess", "key", "ui", "/media/image/tree.png"}, Arrays.copyOf(bytes, 4));
        // For the sprite sheet, the reply adds 1 and 4, read from walker.png, after the echoed
        // path.
        client.downloadFile(listener(SpriteSheetListener.class), "/media/sprite/walker.png", "ui");
        assertArrayEquals(new Object[] {"onSuccess", "/media/sprite/walker.png", "ui", "/media/sprite/walker.png", 1, 4}, next());
    }

    @Test
    public void listsPhotosByMd5AndFetchesThem() throws Exception {
        login();
        // Photos are keyed by the MD5 of their bytes, each with a KeyValue of file name and URL.
        client.listPhotos(listener(FilesListener.class));
        Map<?, ?> photos = (Map<?, ?>) next()[1];
        assertEquals(1, photos.size());
        String md5 = (String) photos.keySet().iterator().next();
        KeyValue photo = (KeyValue) photos.get(md5);
        assertEquals("IMG0.jpg", photo.getKey());
        // The fetched bytes hash back to the map key, which shows the right photo came back.
        client.fetchUrlContent(listener(FileBytesListener.class), photo.getValue(), md5, "IMG0");
        Object[] fetched = next();
        assertEquals("onSuccess", fetched[0]);
        assertEquals(md5, Md5Util.md5Hex((byte[]) fetched[1]));
        assertEquals("IMG0", fetched[3]);

        PhotoEdit rename = new PhotoEdit();
        // The rename gives a name without extension; the listing below shows the server keeps
        // .jpg.
        rename.setAction(PhotoEdit.Action.RENAME);
        rename.setSavedPath("Cat");
        client.editPhoto(listener(FileOperationListener.class), md5, rename);
        assertArrayEquals(new Object[] {"onRenamed", md5}, next());
        File picture = new File(data.toFile(), "dog.jpg");
        Files.write(picture.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 7});
        PhotoEdit save = new PhotoEdit();
        save.setAction(PhotoEdit.Action.SAVE);
        // A SAVE reads the file at the title path and stores it under "Dog"; its id "new" is
        // echoed back.
        save.setTitle(picture.getPath());
        save.setSavedPath("Dog");
        client.editPhoto(listener(FileOperationListener.class), "new", save);
        assertArrayEquals(new Object[] {"onSaved", "new"}, next());
        client.listPhotos(listener(FilesListener.class));
        Map<?, ?> after = (Map<?, ?>) next()[1];
        assertEquals("Cat.jpg", ((KeyValue) after.get(md5)).getKey());
        // The new photo is keyed by the MD5 of the three bytes written above.
        assertEquals("Dog.jpg", ((KeyValue) after.get(Md5Util.md5Hex(Files.readAllBytes(picture.toPath())))).getKey());
        PhotoEdit remove = new PhotoEdit();
        remove.setAction(PhotoEdit.Action.REMOVE);
        // Removing an unknown digest fails with fileNotFound and echoes the digest.
        client.editPhoto(listener(FileOperationListener.class), "0123", remove);
        assertArrayEquals(new Object[] {"onSaveFailed", "fileNotFound", "0123"}, next());
    }

    @Test
    public void loadsMlLabelsAndNamesTheModelsUrl() throws Exception {
        login();
        // The labels file sits next to the model in the user's folder, one label per line.
        Files.write(data.resolve("users/u1/shapes.labels"), "circle\nsquare\n".getBytes("UTF-8"));
        Files.write(data.resolve("users/u1/shapes.tflite"), new byte[] {1, 2, 3});
        client.loadConfig(listener(LabelsListener.class), "shapes");
        // The reply gives the user id, the model file name and the labels in file order.
        assertArrayEquals(new Object[] {"onSuccess", "u1", "shapes.tflite", Arrays.asList("circle", "square")}, next());
        try (InputStream in = new URL(client.buildUserDataUrl("u1", "shapes.tflite")).openStream()) {
            // The user data URL serves the model's 3 bytes.
            assertEquals(3, in.read(new byte[8]));
        }
        // With no files for "faces", the reply is noModel.
        client.loadConfig(listener(LabelsListener.class), "faces");
        assertArrayEquals(new Object[] {"onError", "noModel"}, next());
    }

    @Test
    public void sendsAPageMessageToTheServer() throws Exception {
        login();
        // The server appends a line made of the user name and the message text to
        // messages/c1_l1.csv; the reply echoes the tag "code" and gives "1".
        client.sendMessage(listener(TaggedListener.class), "code", "hello,1", "c1", "l1", "csv", null);
        assertArrayEquals(new Object[] {"onTaggedSuccess", "code", null, "1"}, next());
        assertEquals(Arrays.asList("alice,hello,1"), Files.readAllLines(data.resolve("messages/c1_l1.csv")));
    }
}
