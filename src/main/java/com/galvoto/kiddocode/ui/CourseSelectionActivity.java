/*
 * Shows a two-level list, first courses and then the lessons of one course, both fetched through
 * WebServiceClient, and launches the lesson screen for the chosen lesson. Startup calls
 * listCourses, and the result arrives in onDetections, which either selects a sole course
 * automatically or lists all courses. Selecting a course calls listLessons, and its result arrives
 * in onLessonsLoaded. A scanned QR code goes through decodeQRCode to onSuccess, which requests the
 * course's lessons with a PendingLaunch as user data, so onLessonsLoaded launches that lesson
 * instead of listing it. The course list, lesson list, selections and course count are shared by
 * these callbacks and are saved and restored when the activity is recreated.
 */
package com.galvoto.kiddocode.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvoto.kiddocode.BuildFlags;
import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.api.FileUploadListener;
import com.galvoto.kiddocode.api.LessonsListener;
import com.galvoto.kiddocode.api.ResultListener3;
import com.galvoto.kiddocode.api.WebServiceClient;
import com.galvoto.kiddocode.model.Course;
import com.galvoto.kiddocode.model.Lesson;
import com.galvoto.kiddocode.model.ListItem;
import com.galvoto.kiddocode.util.DebugSettings;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

public class CourseSelectionActivity extends BaseMenuActivity
                                     implements LessonsListener, FileUploadListener, ResultListener3,
                                                BaseMenuActivity.CameraPermissionCallback, QrCodeReaderDialog.QrCodeReaderListener {
    /**
     * Stays null in DEBUG builds or when the layout lacks courseInfoText; setInfoText then does
     * nothing.
     */
    private TextView infoText;
    /**
     * Course list from the last onDetections call; onSuccess only accepts QR course ids found
     * here.
     */
    private ArrayList<Course> courses;
    /**
     * Lessons of the selected course; nulled when a new course list arrives, which tells onCreate
     * which list to restore.
     */
    private ArrayList<Lesson> lessons;
    /**
     * Size of the last course list; a value above 1 makes showLessonList reveal the course button.
     */
    private int courseCount;

    private Course selectedCourse;
    private Lesson selectedLesson;
    /**
     * User data kept for the posted lesson request in selectCourseDeferred, read when the runnable
     * runs rather than when it is posted.
     */
    private Object pendingArg;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread after the current
     * callback returns.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate.
     */
    private static String courseCountKey = "courseCount";
    private static String courseKey = "course";
    private static String lessonKey = "lesson";
    private static String courseListKey = "courseList";
    private static String lessonListKey = "lessonList";

    // launch request from a scanned QR code, carried through the lesson list request
    private class PendingLaunch {
        final String courseId;
        final String lessonId;
        final String defaultProgram;
        final boolean publicProgram;

        PendingLaunch(String courseId, String lessonId, String defaultProgram, boolean publicProgram) {
            this.courseId = courseId;
            this.lessonId = lessonId;
            this.defaultProgram = defaultProgram;
            this.publicProgram = publicProgram;
        }
    }

    /**
     * The single adapter holds either courses or lessons, so a click is dispatched by the runtime
     * type of the row.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CourseAdapter adapter = (CourseAdapter)parent.getAdapter();
            ListItem item = adapter.getItem(position);
            if(item instanceof Course)
                selectCourse((Course)item, null);
            else if(item instanceof Lesson)
                selectLesson((Lesson)item);
        }
    }

    /**
     * Renders courses and lessons alike from ListItem label and info, reusing convertView when the
     * list recycles a row.
     */
    private class CourseAdapter extends ArrayAdapter<ListItem> {
        CourseAdapter(Context context, ArrayList<ListItem> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = getItem(position);

            if(convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_course_selection, parent, false);

            TextView textView = (TextView)convertView.findViewById(R.id.courseNameText);
            textView.setText(item.label);

            ImageButton button = (ImageButton)convertView.findViewById(R.id.infoBtn);
            String info = item.info;
            String lesson = null;
            if(item instanceof Lesson)
                lesson = ((Lesson)item).infoUrl;
            // The info button is shown only for a non-empty info string; INVISIBLE rather than
            // GONE keeps row widths aligned.
            if(null != info && 0 != info.length()) {
                button.setVisibility(View.VISIBLE);
                // Stays null for course rows and lessons without a page, so their info is shown
                // as text.
                final String title = lesson;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The wide layout writes the info into the side text view, while the
                        // narrow one opens it through showLessonInfo.
                        if(isWideLayout())
                            setInfoText(info);
                        else
                            openLessonInfo(info, title);
                    }
                });
            } else
                button.setVisibility(View.INVISIBLE);

            return convertView;
        }
    }

    /**
     * Used by the QR code path. Like the other launch methods it passes the lesson list, and it
     * also passes the default program. Returns silently without a course or lesson.
     */
    private void launchProgram(Course course, Lesson lesson, ArrayList<Lesson> lessonList, String defaultProgramContent, boolean defaultProgramPublic) {
        if(null == course || null == lesson)
            return;

        showProgress();

        // select target start activity
        Intent intent;
        // The same layout test as selectLesson: wide screens open BlocklyActivity and narrow ones
        // RobotControlActivity.
        if(isWideLayout())
            intent = new Intent(this, BlocklyActivity.class);
        else
            intent = new Intent(this, RobotControlActivity.class);
        intent.putExtra("course", course);
        intent.putExtra("lesson", lesson);
        intent.putParcelableArrayListExtra("lessonList", lessonList);
        intent.putExtra("defaultProgram", defaultProgramContent);
        intent.putExtra("defaultProgramPublic", defaultProgramPublic);

        // Request code 2 is the one onActivityResult checks for the showCourses extra.
        startActivityForResult(intent, 2);
    }

    /**
     * Always opens RobotControlActivity; it does nothing when either course or lesson is null.
     */
    private void launchRobotControl(Course course, Lesson lesson, ArrayList<Lesson> lessonList) {
        if(null == course || null == lesson)
            return;

        showProgress();

        Intent intent;

        intent = new Intent(this, RobotControlActivity.class);
        intent.putExtra("course", course);
        intent.putExtra("lesson", lesson);
        intent.putParcelableArrayListExtra("lessonList", lessonList);

        startActivityForResult(intent, 2);
    }

    /**
     * Always opens BlocklyActivity with the same extras and null checks as launchRobotControl.
     */
    private void launchBlockly(Course course, Lesson lesson, ArrayList<Lesson> lessonList) {
        if(null == course || null == lesson)
            return;

        showProgress();

        Intent intent;
        intent = new Intent(this, BlocklyActivity.class);
        intent.putExtra("course", course);
        intent.putExtra("lesson", lesson);
        intent.putParcelableArrayListExtra("lessonList", lessonList);

        startActivityForResult(intent, 2);
    }

    /** Remembers the course and requests its lesson list. */
    private void selectCourse(Course course, Object arg) {
        selectedCourse = course;
        saveLastCourseId(selectedCourse.id);
        showRobotPickerForCourse(selectedCourse.id, arg);
    }

    /**
     * Used when one course is detected, so the lesson request starts after onDetections returns. A
     * second call before the post runs overwrites both fields, and the runnable then uses the
     * newer values.
     */
    private void selectCourseDeferred(Course course, Object arg) {
        selectedCourse = course;
        pendingArg = arg;

        // run on the next pass of the main loop
        handler.post(new Runnable() {
            @Override
            public void run() {
                saveLastCourseId(selectedCourse.id);
                showRobotPickerForCourse(selectedCourse.id, pendingArg);
            }
        });
    }

    /**
     * Relies on selectedCourse being set earlier. If it is null, the launch methods return
     * silently after the lesson id has already been saved.
     */
    private void selectLesson(Lesson lesson) {
        selectedLesson = lesson;
        saveLastLessonId(selectedLesson.id);

        if(isWideLayout())
            launchBlockly(selectedCourse, selectedLesson, lessons);
        else
            launchRobotControl(selectedCourse, selectedLesson, lessons);
    }

    /**
     * Posts the selection so it runs after onLessonsLoaded has shown the list and dismissed the
     * progress.
     */
    private void selectLessonDeferred(Lesson lesson) {
        selectedLesson = lesson;

        // run on the next pass of the main loop
        handler.post(new Runnable() {
            @Override
            public void run() {
                selectLesson(selectedLesson);
            }
        });
    }

    private void openLessonInfo(String lessonInfo, String lessonTitle) {
        showLessonInfo(lessonInfo, lessonTitle);
    }

    /**
     * Scans the lesson list linearly and acts on the first matching id only; an unknown id does
     * nothing. The lesson list must be non-null.
     */
    private void selectLessonById(String id, boolean selectDirectly) {
        for(Lesson i : lessons) {
            if(!i.id.equals(id))
                continue;

            if(selectDirectly)
                selectLesson(i);
            else
                selectLessonDeferred(i);
            break;
        }
    }

    /**
     * Hides the course button, sets the course title image, replaces all adapter rows and scrolls
     * back to the top.
     */
    private void showCourseList(List<Course> lessons) {
        findViewById(R.id.courseBtn).setVisibility(View.INVISIBLE);
        ((ImageView)findViewById(R.id.courseTitle)).setImageResource(R.drawable.course_title_course);
        setInfoText(getResources().getString(R.string.courseInfoDefaultText));

        ListView listView = (ListView)findViewById(R.id.courseList);
        CourseAdapter adapter = (CourseAdapter)listView.getAdapter();
        adapter.clear();
        adapter.addAll(lessons);
        adapter.notifyDataSetChanged();

        listView.setSelection(0);
    }

    private void showLessonList(List<Lesson> lessons) {
        // show course button only when multiple courses available
        if(courseCount > 1)
            findViewById(R.id.courseBtn).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.courseTitle)).setImageResource(R.drawable.course_title_lesson);
        setInfoText(getResources().getString(R.string.courseInfoDefaultText));

        ListView listView = (ListView)findViewById(R.id.courseList);
        CourseAdapter adapter = (CourseAdapter)listView.getAdapter();
        adapter.clear();
        adapter.addAll(lessons);
        adapter.notifyDataSetChanged();

        listView.setSelection(0);
    }

    /**
     * Sent with both the course and lesson requests; MiP is included only on the wide layout.
     */
    private List<String> getRobotTypes() {
        List<String> languages = new ArrayList<>();
        languages.add("JRobot");
        languages.add("Explorer");
        languages.add("Explorer2");
        if(isWideLayout())
            languages.add("MiP");
        return languages;
    }


    /**
     * The progress shown here stays up until onDetections or onResult dismisses it, or, for a
     * single course, until the lesson request finishes.
     */
    private void showRobotPicker(Object arg) {
        showProgress();
        List<String> languages = getRobotTypes();
        WebServiceClient.getInstance().listCourses(this, languages, arg);
    }

    private void showRobotPickerForCourse(String courseId, Object arg) {
        showProgress();
        List<String> languages = getRobotTypes();
        WebServiceClient.getInstance().listLessons(this, courseId, arg, languages);
    }

    private void setInfoText(String text) {
        if (this.infoText != null)
            this.infoText.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int layout;
        // Wide screens lock to landscape and may use the 16x10 layout according to DebugSettings;
        // other screens lock to portrait.
        if(isWideLayout()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            layout = R.layout.activity_course_selection;
            DebugSettings.AspectRatio aspectRatio = DebugSettings.getInstance().getAspectRatio(this);
            if(DebugSettings.AspectRatio.ASPECT16x10 == aspectRatio)
                layout = R.layout.activity_course_selection_16x10;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            layout = R.layout.activity_course_selection_portrait;
        }
        setContentView(layout);

        // set locale from the client's language
        setLanguage(WebServiceClient.getInstance().getLanguage());

        // hide course button initially
        findViewById(R.id.courseBtn).setVisibility(View.INVISIBLE);

        if(!BuildFlags.DEBUG) {
            infoText = (TextView)findViewById(R.id.courseInfoText);
            if(null != infoText)
                infoText.setMovementMethod(new ScrollingMovementMethod());
        }

        // The adapter is installed before either branch below, because showCourseList and
        // showLessonList cast and fill it.
        ArrayList<ListItem> items = new ArrayList<>();
        CourseAdapter adapter = new CourseAdapter(this, items);
        ListView listView = (ListView)findViewById(R.id.courseList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener());

        if(null != savedInstanceState) {
            courseCount = savedInstanceState.getInt(courseCountKey);
            selectedCourse = savedInstanceState.getParcelable(courseKey);
            selectedLesson = savedInstanceState.getParcelable(lessonKey);
            courses = savedInstanceState.getParcelableArrayList(courseListKey);
            lessons = savedInstanceState.getParcelableArrayList(lessonListKey);
            // A restored lesson list takes priority over the course list, and no network request
            // is made on restore.
            if(null != lessons)
                showLessonList(lessons);
            else if(null != courses)
                showCourseList(courses);
        } else {
            // try to select last lesson only at time activity started
            HashMap<String,Object> data = null;
            // The auto sign-in map travels as user data through listCourses into onDetections and
            // onLessonsLoaded, where hasAutoSignIn checks it.
            Bundle extras = getIntent().getExtras();
            if(null != extras)
                data = (HashMap<String,Object>)extras.getSerializable("autoSignInUserData");

            showRobotPicker(data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(DebugSettings.getInstance().reopenLesson) {
            // The flag is cleared before relaunching, so one request reopens the lesson once.
            DebugSettings.getInstance().reopenLesson = false;

            if(isWideLayout())
                launchBlockly(selectedCourse, selectedLesson, lessons);
            else
                launchRobotControl(selectedCourse, selectedLesson, lessons);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a result from a lesson launch (request 2) that carries showCourses true reloads the
        // course list.
        if (2 == requestCode && null != intent && intent.getBooleanExtra("showCourses", false))
            showRobotPicker(null);
    }

    @Override
    public void onResult(String errorText, Object userData) {
        dismissProgress();

        if(hasAutoSignIn(userData))
            clearLastIds();
        else
            showMessageDialog(getResources().getString(R.string.getCourseListError), resolveStringResource(errorText), (DialogInterface.OnClickListener)null);
    }

    @Override
    public void onDetections(ArrayList<Course> detections, final Object userData) {
        // A new course list invalidates every lesson-level selection. With one course it is
        // selected deferred and the progress stays up for the lesson request; with zero or
        // several, the list is shown and the progress ends.
        courseCount = detections.size();
        courses = detections;
        selectedCourse = null;
        lessons = null;
        selectedLesson = null;

        // if detected one course only auto select it
        if(1 == courseCount)
            selectCourseDeferred(courses.get(0), userData);
        else {
            showCourseList(courses);
            // no more pending request remained
            dismissProgress();
        }
    }

    @Override
    public void onLessonsError(String errorText, Object userData) {
        dismissProgress();

        showMessageDialog(getResources().getString(R.string.getLessonListError), resolveStringResource(errorText), (DialogInterface.OnClickListener)null);
    }

    @Override
    public void onLessonsLoaded(ArrayList<Lesson> lessons, Object userData) {
        // process launch request delayed from QR code reader dialog
        if(null != userData && userData instanceof PendingLaunch) {
            PendingLaunch data = (PendingLaunch)userData;
            for(Lesson i : lessons)
                if(i.id.equals(data.lessonId)) {
                    launchProgram(new Course(data.courseId, null, null), i, lessons, data.defaultProgram, data.publicProgram);
                    return;
                }

            // no lesson with the scanned lesson id
            dismissProgress();
            // "noLessonId" is handed to resolveStringResource as the error key, like the server
            // error texts.
            onLessonsError("noLessonId", userData);
        } else {
            this.lessons = lessons;
            showLessonList(this.lessons);
            // no more pending request remained
            dismissProgress();

            // After a normal list load during auto sign-in, the stored lesson is selected on the
            // next main-loop pass.
            if(hasAutoSignIn(userData)) {
                // sign in with auto select last lesson
                HashMap<String,Object> data = (HashMap<String,Object>)userData;
                selectLessonById((String)data.get("autoSignInLessonId"), false);
            }
        }
    }

    public void onCourseBtnClick(View view) {
        showRobotPicker(null);
    }

    public void onMenuBtnClick(View v) {
        MenuOptions options = new MenuOptions();

        // The settings popup offers logout only.
        options.menuFlags = EnumSet.of(MenuFlag.LOGOUT);
        options.userName = WebServiceClient.getInstance().getUserName();

        showSettingsPopup(v, options);
    }

    public void onQRCodeBtnClick(View v) {
        requestCameraPermission(this);
    }

    // use it to show QR code reader
    @Override
    public void showQrReader() {
        FragmentManager manager = getSupportFragmentManager();
        String fragmentTag = "dialog_qrcode_reader";
        // allow to show only one dialog
        if(null != manager.findFragmentByTag(fragmentTag)) {
            return;
        }

        QrCodeReaderDialog.newInstance().show(manager, fragmentTag);
    }

    @Override
    public void onCodeScanned(String code) {
        // The progress stays until onSuccess or onError4 dismisses it or hands it on to the lesson
        // request.
        showProgress();
        WebServiceClient.getInstance().decodeQRCode(this, code);
    }

    @Override
    public void onError4(String errorText) {
        dismissProgress();
        showMessageDialog(getResources().getString(R.string.decodeQRCodeError), resolveStringResource(errorText), (DialogInterface.OnClickListener)null);
    }

    @Override
    public void onSuccess(String courseId, String lessonId, String defaultProgramContent, boolean defaultProgramPublic) {
        // Either id empty means the code decoded to nothing usable.
        if(courseId.isEmpty() || lessonId.isEmpty()) {
            dismissProgress();
            showMessageDialog(getResources().getString(R.string.decodeQRCodeError), getResources().getString(R.string.invalidQRCode), (DialogInterface.OnClickListener)null);
            return;
        }

        // only courses present in the course list can be launched;
        // request the lesson list of the course, the lesson is launched when it arrives
        boolean courseExists = false;
        // With no course list loaded yet, every scanned course counts as nonexistent.
        if(null != courses)
        for(Course i : courses)
            if(i.id.equals(courseId)) {
                courseExists = true;
                break;
            }
        if(!courseExists) {
            dismissProgress();
            showMessageDialog(getResources().getString(R.string.decodeQRCodeError), getResources().getString(R.string.courseIDnonexistent), (DialogInterface.OnClickListener)null);
            return;
        }

        // The PendingLaunch rides along as user data so onLessonsLoaded knows to launch rather
        // than list.
        showRobotPickerForCourse(courseId, new PendingLaunch(courseId, lessonId, defaultProgramContent, defaultProgramPublic));
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Null fields are skipped; on restore, getParcelable returns null for the absent keys,
        // which matches the original state.
        state.putInt(courseCountKey, courseCount);
        if(null != selectedCourse)
            state.putParcelable(courseKey, selectedCourse);
        if(null != selectedLesson)
            state.putParcelable(lessonKey, selectedLesson);

        if(null != courses)
            state.putParcelableArrayList(courseListKey, courses);
        if(null != lessons)
            state.putParcelableArrayList(lessonListKey, lessons);
    }
}
