package com.galvoto.kiddocode.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.galvoto.kiddocode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's start command (see README): launches the app from its launcher intent against the
 * stand-in server, logs in, picks a course and a lesson, and writes a PNG of each screen reached
 * under target/screens. Its input comes from -Dstart.input=FILE (a properties file) or -Dstart.KEY:
 * user, password, course, lesson, qualifiers (a Robolectric screen, e.g. sw800dp-w1280dp-h800dp-xlarge-land).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final Properties input = new Properties();
    private int screens = 0;

    private String get(String key, String fallback) {
        return System.getProperty("start." + key, input.getProperty(key, fallback));
    }

    private void capture(Activity activity) throws Exception {
        File file = new File("target/screens", String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
        AppRunner.capture(activity, file);
        System.out.println("screen: " + file);
    }

    @Test
    public void run() throws Exception {
        String inputFile = System.getProperty("start.input");
        if (inputFile != null)
            try (InputStream in = new FileInputStream(inputFile)) {
                input.load(in);
            }
        RuntimeEnvironment.setQualifiers(get("qualifiers", "sw800dp-w1280dp-h800dp-xlarge-land"));
        AppRunner runner = new AppRunner();
        try {
            Activity splash = AppRunner.launch();
            capture(splash);
            Activity login = AppRunner.start(AppRunner.nextStarted(splash));
            ((EditText) login.findViewById(R.id.usernameEdit)).setText(get("user", "alice"));
            ((EditText) login.findViewById(R.id.passwordEdit)).setText(get("password", "secret"));
            capture(login);
            ((LoginActivity) login).onLoginBtnClick(null);
            Activity courses = AppRunner.start(AppRunner.nextStarted(login));
            // With one course for the screen's robot types, its lessons show at once.
            ListView list = courses.findViewById(R.id.courseList);
            String course = get("course", "First steps"), lesson = get("lesson", "Move and turn");
            AppRunner.waitFor(() -> AppRunner.find(list, course) >= 0 || AppRunner.find(list, lesson) >= 0);
            if (AppRunner.find(list, course) >= 0) {
                capture(courses);
                AppRunner.click(courses, R.id.courseList, AppRunner.find(list, course));
            }
            int lessonRow = AppRunner.row(courses, R.id.courseList, lesson);
            capture(courses);
            AppRunner.click(courses, R.id.courseList, lessonRow);
            Intent lessonIntent = AppRunner.nextStarted(courses);
            Activity lessonScreen = AppRunner.start(lessonIntent);
            // The page loads once the lesson's stencils are in; Robolectric's WebView draws no page
            // and reports no load, so the load is reported as a WebView would.
            WebView webView = lessonScreen.findViewById(R.id.webView);
            AppRunner.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
            capture(lessonScreen);
        } finally {
            runner.server.stop();
        }
    }
}
