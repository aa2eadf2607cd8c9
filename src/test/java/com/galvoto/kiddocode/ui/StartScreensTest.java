/*
 * Drives the app's opening flow under Robolectric on a wide landscape screen unless a test sets
 * its own qualifiers. The flow is: launch the splash, follow its started intent to the login
 * screen, type the credentials, then start whatever activity login started next. Each test builds
 * a fresh AppRunner beforehand and stops that runner's server afterwards. Helpers turn a ListView
 * into a comma-joined label string and read the latest alert dialog's message. Tests cover the
 * course and lesson lists, scanned QR codes, login errors, sign-in from a saved token, logout,
 * registration and lesson info dialogs.
 */
package com.galvoto.kiddocode.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.Recorder;
import com.galvoto.kiddocode.api.UploadListener;
import com.galvoto.kiddocode.api.WebServiceClient;
import com.galvoto.kiddocode.model.Lesson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The start of the app, from its launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
public class StartScreensTest {
    /**
     * Kept only so its server can be stopped after each test; the flow helpers call AppRunner's
     * static methods.
     */
    private AppRunner runner;

    @Before
    public void startServer() throws Exception {
        runner = new AppRunner();
    }

    @After
    public void stopServer() {
        runner.server.stop();
    }

    /**
     * Fails the test at once if the splash starts anything other than LoginActivity, so later
     * steps always work on a real login screen.
     */
    private static LoginActivity loginScreen() {
        Activity splash = AppRunner.launch();
        Intent next = AppRunner.nextStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return (LoginActivity) AppRunner.start(next);
    }

    /**
     * The click handler is called directly with a null view. The login activity is returned so
     * callers can read the intent it started next, or wait for its error dialog.
     */
    private static Activity logIn(String user, String password) {
        LoginActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.usernameEdit)).setText(user);
        ((EditText) login.findViewById(R.id.passwordEdit)).setText(password);
        login.onLoginBtnClick(null);
        return login;
    }

    /**
     * Joins row labels with commas and no trailing comma, so the rows "First steps" and "Virtual
     * world" give "First steps,Virtual world", and an empty list gives "".
     */
    private static String labels(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            text.append(i == 0 ? "" : ",").append(((com.galvoto.kiddocode.model.ListItem) list.getItemAtPosition(i)).label);
        return text.toString();
    }

    /** The message of the dialog shown last, once one with a message shows. */
    private static String errorShown() {
        // One-element array so the lambda can hand the message out; the wait ends only once the
        // latest dialog is a showing AlertDialog whose message text is not empty.
        String[] message = new String[1];
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && (message[0] = String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())).length() > 0);
        // Dismissing it means a later errorShown call in the same test finds this dialog no longer
        // showing, so it waits for the next one.
        ShadowDialog.getLatestDialog().dismiss();
        return message[0];
    }

    @Test
    public void loginOpensCoursesThenLessons() {
        Activity courses = AppRunner.start(AppRunner.nextStarted(logIn("alice", "secret")));
        ListView list = courses.findViewById(R.id.courseList);
        // Called before reading the labels, so the list is checked after this row lookup; its
        // result is a row position, as click uses it below.
        AppRunner.row(courses, R.id.courseList, "First steps");
        assertEquals("First steps,Virtual world", labels(list));

        // Clicking the first course refills the same ListView with that course's lessons.
        AppRunner.click(courses, R.id.courseList, 0);
        AppRunner.row(courses, R.id.courseList, "Move and turn");
        assertEquals("Move and turn,Walk like JRobot,Teach the robot to see", labels(list));

        AppRunner.click(courses, R.id.courseList, 0);
        Intent lesson = AppRunner.nextStarted(courses);
        assertEquals(BlocklyActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals("l1", ((Lesson) lesson.getParcelableExtra("lesson")).id);
        // The lesson list holds all three lessons of the chosen course, not just the one opened.
        assertEquals(3, lesson.getParcelableArrayListExtra("lessonList").size());
    }

    @Test
    public void aScannedCodeOpensItsLessonWithItsCoursesLessons() {
        CourseSelectionActivity courses = (CourseSelectionActivity) AppRunner.start(AppRunner.nextStarted(logIn("alice", "secret")));
        AppRunner.click(courses, R.id.courseList, AppRunner.row(courses, R.id.courseList, "Virtual world"));
        AppRunner.row(courses, R.id.courseList, "Rover on Mars");
        // Collects each UploadListener call that Recorder records, so the test can wait until both
        // saves have answered.
        List<Object[]> saved = new ArrayList<>();
        for (String shared : new String[] {"s1,c1,l1", "s2,,l1"})
            WebServiceClient.getInstance().saveBlocksFile(Recorder.listener(saved, UploadListener.class), "", "", shared, "<xml/>", true, true, null);
        AppRunner.waitFor(() -> saved.size() == 2);

        // The code with the empty middle field is rejected with the invalidQRCode message, and no
        // progress dialog is left set.
        courses.onCodeScanned("http://127.0.0.1/qr/s2,,l1");
        assertEquals(courses.getString(R.string.invalidQRCode), errorShown());
        assertNull(courses.progressDialog);

        courses.onCodeScanned("http://127.0.0.1/qr/s1,c1,l1");
        Intent lesson = AppRunner.nextStarted(courses);
        assertEquals("l1", ((Lesson) lesson.getParcelableExtra("lesson")).id);
        assertEquals(3, lesson.getParcelableArrayListExtra("lessonList").size());
    }

    @Test
    public void loginErrorsShowTheServersMessage() {
        // The server's own message is shown as-is; a wrong password and an empty user name get
        // different texts.
        logIn("alice", "nope");
        assertEquals("Wrong password", errorShown());
        logIn("", "secret");
        assertEquals("Unknown user name", errorShown());
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-port")
    public void savedTokenSignsInAndReopensTheLessonOnANarrowScreen() {
        // Without MiP, which narrow screens don't offer, one course is left and its lessons show.
        Activity courses = AppRunner.start(AppRunner.nextStarted(logIn("alice", "secret")));
        // On this screen "Walk like JRobot" opens RobotControlActivity.
        AppRunner.click(courses, R.id.courseList, AppRunner.row(courses, R.id.courseList, "Walk like JRobot"));
        assertEquals(RobotControlActivity.class.getName(), AppRunner.nextStarted(courses).getComponent().getClassName());

        // A second launch reaches login again, but login starts the next screen without any
        // credentials typed.
        LoginActivity login = loginScreen();
        Activity signedIn = AppRunner.start(AppRunner.nextStarted(login));
        // The signed-in screen goes straight on to the lesson opened before, l2.
        Intent lesson = AppRunner.nextStarted(signedIn);
        assertEquals(RobotControlActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals("l2", ((Lesson) lesson.getParcelableExtra("lesson")).id);
    }

    @Test
    public void logoutReturnsToLogin() {
        BaseMenuActivity courses = (BaseMenuActivity) AppRunner.start(AppRunner.nextStarted(logIn("alice", "secret")));
        AppRunner.row(courses, R.id.courseList, "First steps");
        ((CourseSelectionActivity) courses).onMenuBtnClick(courses.findViewById(R.id.courseList));
        ListView menu = courses.popupWindow.getContentView().findViewById(R.id.menuList);
        menu.performItemClick(null, menu.getCount() - 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), AppRunner.nextStarted(courses).getComponent().getClassName());
    }

    @Test
    public void registerOpensTheBrowser() {
        LoginActivity login = loginScreen();
        login.onRegisterBtnClick(null);
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getData().toString().contains("register"));
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-port")
    public void lessonInfoOpensItsPageOrItsText() {
        Activity courses = AppRunner.start(AppRunner.nextStarted(logIn("alice", "secret")));
        ListView list = courses.findViewById(R.id.courseList);
        AppRunner.row(courses, R.id.courseList, "Move and turn");
        // Idling lets the list create its rows so getChildAt below returns views.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Taps the info buttons of the first two lessons; the asserts expect one URL dialog and
        // one text dialog, each found by its tag.
        list.getChildAt(0).findViewById(R.id.infoBtn).performClick();
        list.getChildAt(1).findViewById(R.id.infoBtn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.support.v4.app.FragmentManager fm = ((CourseSelectionActivity) courses).getSupportFragmentManager();
        assertTrue(fm.findFragmentByTag("dialog_lesson_url_info") instanceof UrlInfoDialog);
        assertTrue(fm.findFragmentByTag("dialog_lesson_text_info") instanceof TextInfoDialog);
    }
}
