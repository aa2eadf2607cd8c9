/*
 * Keeps one process-wide registry of robot finder drivers keyed by kind, of connected
 * RobotControllers keyed "driver:token", of motion sequence groups and of named
 * hue/saturation/value color ranges. Callers create finders with addDriver or addVirtualDriver,
 * then connectRobot subscribes this manager to the new robot, so onRobotConnected and
 * onRobotDisconnected keep the robot map current. Commands reach robots picked by their index in a
 * snapshot of that map. Motion groups live in four parallel lists selected by currentIndex;
 * loadFromXml and saveToXml round-trip motions and colors as JSON inside a trailing XML comment,
 * and refreshMotions seeds an unedited group from its defaults and notifies ColorMapListeners.
 * Only the robot and name maps are guarded by locks on themselves.
 */
package com.galvoto.kiddocode.robot;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.galvoto.kiddocode.KiddoCodeApplication;
import com.galvoto.kiddocode.messaging.CommandListener;
import com.galvoto.kiddocode.network.CommandHandler;
import com.galvoto.kiddocode.robot.pose.MotionSequence;
import com.galvoto.kiddocode.robot2.TdpKitBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RobotManager implements CommandHandler, RobotEventListener {
    /**
     * Outcome codes where None means success: canPerformMotions treats a runCommands result of
     * None as accepted, and requestAllRobotStatus returns None once at least one robot exists.
     */
    public enum RobotStatus {
        None,
        NoRobotConnected,
        InvalidParameters,
        NotImplemented,
        NoData,
        NotSupported,
    }

    /**
     * Finders keyed by kind string such as "MiP" or "Virtual"; addDriver and addVirtualDriver
     * create at most one per kind, and disconnectAllDrivers empties the map.
     */
    private Map<String, RobotFinder> drivers = new HashMap<>();
    /**
     * Per-kind lists of robot names consulted by isAllowed; either map, or the entry for a kind,
     * may be null, which turns that check off.
     */
    private Map<String, List<String>> allowList, denyList;
    private int mode;
    /**
     * Robot name to device token, filled by putName under a lock on this map.
     */
    private final Map<String, String> names = new HashMap<>();
    /**
     * Connected robots keyed "driver:token" by makeKey; most accesses lock this map, and callers
     * receive snapshot copies through getRobots.
     */
    private final Map<String, RobotController> robots = new HashMap<>();
    private static RobotManager instance;
    private boolean active;
    /**
     * Index i of motionGroupNames, motionMaps, defaultMotionMaps and motionChanged all describe
     * the same group: its JSON key, its editable motions, its defaults, and a flag that is 1 once
     * the group was loaded or edited and 0 otherwise. The constructor, addMotionGroup and
     * resetMotions grow all four lists together to keep the indexes aligned.
     */
    private ArrayList<Map<String, MotionSequence>> motionMaps = new ArrayList<>();
    private ArrayList<Map<String, MotionSequence>> defaultMotionMaps = new ArrayList<>();
    private ArrayList<Integer> motionChanged = new ArrayList<>();
    private ArrayList<String> motionGroupNames = new ArrayList<>();
    /**
     * Group used by getCurrentMotions, getDefaultMotions and hasMotionChanged; setCurrentIndex
     * does no range check, so past the end those return null or false.
     */
    private int currentIndex = 0;
    /**
     * Color name to six ints in the order hueMin, hueMax, saturationMin, saturationMax, valueMin,
     * valueMax, matching loadColorRanges and colorRangesToJson.
     */
    private Map<String, int[]> colorRanges = new HashMap<>();
    private boolean paused = false;

    // ColorMapListener를 위한 변수들
    private List<ColorMapListener> listeners = new ArrayList<>();

    /**
     * Starts with one group, "motionsV2", at index 0, the same state resetMotions restores.
     */
    private RobotManager() {
        this.motionGroupNames.add("motionsV2");
        this.motionMaps.add(new HashMap());
        this.defaultMotionMaps.add(new HashMap());
        this.motionChanged.add(0);
    }

    /**
     * Tries ids 49 through 63 in order and returns the first that no sequence in the map uses as
     * its version, or -1 when all 15 are taken; for example, versions {49, 50} yield 51.
     */
    private int findUnusedId(Map<String, MotionSequence> motions) {
        for (int i = 49; i < 64; i++) {
            boolean unused = true;
            Iterator<MotionSequence> it = motions.values().iterator();
            while (it.hasNext()) {
                if (it.next().version == i) {
                    unused = false;
                    break;
                }
            }
            if (unused) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lazily creates the single instance; the method is synchronized so concurrent first calls
     * cannot build two.
     */
    public static synchronized RobotManager getInstance() {
        if (instance == null) {
            instance = new RobotManager();
        }
        return instance;
    }

    /**
     * An index is a position in a snapshot of robots.values(), which is HashMap iteration order,
     * so it names the same robot only while the map is unchanged. Each string is trimmed and
     * parsed; non-numbers and out-of-range values are skipped, and a repeated index selects its
     * robot once. With two robots, {"0", " 0", "x", "9"} yields just the first.
     */
    private List<RobotController> getRobotsByIndexes(String[] strArr) {
        List<RobotController> list;
        synchronized (this.robots) {
            list = new ArrayList(this.robots.values());
        }
        List<RobotController> selected = new ArrayList<>();
        for (String s : strArr) {
            try {
                int index = Integer.parseInt(s.trim());
                if (index >= 0 && index < list.size() && !selected.contains(list.get(index))) {
                    selected.add(list.get(index));
                }
            } catch (NumberFormatException e) {
            }
        }
        return selected;
    }

    /**
     * Gives every sequence whose version is -1 the lowest free id. Each id is written before the
     * next lookup, so two such entries get distinct ids such as 49 and 50. Entries keep -1 once
     * the range is exhausted.
     */
    private void assignUnusedIds(Map<String, MotionSequence> motions) {
        for (Map.Entry<String, MotionSequence> entry : motions.entrySet()) {
            if (entry.getValue().version == -1) {
                int id = findUnusedId(motions);
                if (id != -1) {
                    entry.getValue().version = id;
                }
            }
        }
    }

    /**
     * For each known group whose name is a key in json, parses every child object into a
     * MotionSequence and merges it into that group's current map, replacing entries with the same
     * name. It then numbers any versions that are still -1 and flags the group changed, so
     * saveMotions writes it and refreshMotions no longer overwrites it. Groups absent from json
     * are left as they were.
     */
    private void loadMotions(JSONObject json) throws JSONException {
        if (json != null) {
            for (int i = 0; i < this.motionGroupNames.size(); i++) {
                String groupName = this.motionGroupNames.get(i);
                if (json.has(groupName)) {
                    JSONObject obj = json.getJSONObject(groupName);
                    if (obj != null) {
                        Map<String, MotionSequence> motions = this.motionMaps.get(i);
                        Iterator<String> it = obj.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            motions.put(key, new MotionSequence(obj.getJSONObject(key)));
                        }
                        assignUnusedIds(motions);
                        this.motionChanged.set(i, 1);
                    }
                }
            }
        }
    }

    /**
     * Writes into the passed object, which is what saveToXml reads afterwards. A group is added
     * only when it is flagged changed and not empty, stored under its group name as motion name to
     * MotionSequence.toJson().
     */
    private JSONObject saveMotions(JSONObject saveMotions) throws JSONException {
        if (saveMotions != null) {
            for (int i = 0; i < this.motionGroupNames.size(); i++) {
                if (this.motionChanged.get(i) > 0) {
                    Map<String, MotionSequence> motions = this.motionMaps.get(i);
                    if (motions != null && motions.size() > 0) {
                        JSONObject obj = new JSONObject();
                        for (Entry<String, MotionSequence> entry : motions.entrySet()) {
                            obj.put(entry.getKey(), ((MotionSequence) entry.getValue()).toJson());
                        }
                        saveMotions.put(this.motionGroupNames.get(i), obj);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Replaces all ranges: it clears them first, so a null json leaves none. An entry missing any
     * of the six keys makes getInt throw JSONException, which stops the loop, so later entries are
     * not loaded.
     */
    private void loadColorRanges(JSONObject json) throws JSONException {
        this.clearColorRanges();

        if (json != null) {
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject obj = json.getJSONObject(key);
                if (obj != null) {
                    int[] range = new int[6];
                    range[0] = obj.getInt("hueMin");
                    range[1] = obj.getInt("hueMax");
                    range[2] = obj.getInt("saturationMin");
                    range[3] = obj.getInt("saturationMax");
                    range[4] = obj.getInt("valueMin");
                    range[5] = obj.getInt("valueMax");
                    this.colorRanges.put(key, range);
                }
            }
        }
    }

    /**
     * For example, driver "MiP" and token "abc" give "MiP:abc".
     */
    private String makeKey(String driver, String token) {
        return String.format("%s:%s", driver, token);
    }

    /**
     * Returns the text between the last "<!--" and the last "-->", or null if either marker is
     * missing. For "<xml>a</xml><!--{}-->", head is 12, so headLength is 16, tail is 18, and the
     * result is "{}".
     */
    private String extractComment(String xml) {
        int head = xml.lastIndexOf("<!--");
        int tail = xml.lastIndexOf("-->");
        int headLength = head + 4;
        return (head == -1 || tail == -1) ? null : xml.substring(headLength, tail);
    }

    /**
     * Deletes from the last "<!--" through the end of the last "-->", so "<xml>a</xml><!--{}-->"
     * becomes "<xml>a</xml>". The xml is returned unchanged when a marker is missing or the head
     * lies beyond the end of the tail.
     */
    private String removeComment(String xml) {
        int head = xml.lastIndexOf("<!--");
        int tail = xml.lastIndexOf("-->");
        if (!(head == -1 || tail == -1)) {
            int tailLength = tail + 3;
            if (head < tailLength) {
                StringBuilder sb = new StringBuilder(xml);
                sb.delete(head, tailLength);
                xml = sb.toString();
            }
        }
        return xml;
    }

    /**
     * Appends the group "motionsV2-<groupIndex>", so "2" gives "motionsV2-2", and extends all four
     * parallel lists so they stay aligned.
     */
    private void addMotionGroup(String groupIndex) {
        String name = String.format("%s-%s", new Object[]{"motionsV2", groupIndex});
        this.motionGroupNames.add(name);
        this.motionMaps.add(new HashMap());
        this.defaultMotionMaps.add(new HashMap());
        this.motionChanged.add(0);
    }

    private Context getContext() {
        return KiddoCodeApplication.getAppContext();
    }

    /**
     * Drops every group together with its defaults and flags and returns to the single "motionsV2"
     * group at index 0. Unlike clearMotions, this removes extra groups; listeners are not
     * notified.
     */
    private void resetMotions() {
        this.defaultMotionMaps.clear();
        this.motionGroupNames.clear();
        this.motionMaps.clear();
        this.motionChanged.clear();
        this.currentIndex = 0;
        this.motionGroupNames.add("motionsV2");
        this.motionMaps.add(new HashMap());
        this.defaultMotionMaps.add(new HashMap());
        this.motionChanged.add(0);
    }

    /**
     * Only when the current group is not flagged changed, copies each default into the current map
     * as a new MotionSequence built from the default's loop settings and poses, replacing current
     * entries of the same name. assignUnusedIds then numbers any version still at -1. A copy that
     * throws RuntimeException is logged and skipped. Listeners are notified in every case.
     */
    private void refreshMotions() {
        if (!hasMotionChanged()) {
            Map<String, MotionSequence> motions = getDefaultMotions();
            Map<String, MotionSequence> curMotions = getCurrentMotions();
            if (!(motions == null || motions.size() <= 0 || curMotions == null)) {
                for (Entry<String, MotionSequence> entry : motions.entrySet()) {
                    try {
                        MotionSequence om = (MotionSequence) entry.getValue();
                        curMotions.put(entry.getKey(), new MotionSequence(om.loopAllPoses, om.loopFromPoseIndex, om.loopToPoseIndex, om.poses));
                    } catch (RuntimeException e) {
                        Log.e("RobotManager", "Error when copying default motions");
                    }
                }
                assignUnusedIds(curMotions);
            }
        }
        notifyListeners();
    }

    /**
     * Inverse of loadColorRanges, using the same six keys in array order. It returns null when
     * there are no ranges, so saveToXml leaves out "colors".
     */
    private JSONObject colorRangesToJson() throws JSONException {
        if (!this.colorRanges.isEmpty()) {
            JSONObject colors = new JSONObject();
            for (Entry<String, int[]> entry : this.colorRanges.entrySet()) {
                int[] ra = (int[]) entry.getValue();
                JSONObject rangeJson = new JSONObject();
                rangeJson.put("hueMin", ra[0]);
                rangeJson.put("hueMax", ra[1]);
                rangeJson.put("saturationMin", ra[2]);
                rangeJson.put("saturationMax", ra[3]);
                rangeJson.put("valueMin", ra[4]);
                rangeJson.put("valueMax", ra[5]);
                colors.put((String) entry.getKey(), rangeJson);
            }
            return colors;
        }
        return null;
    }

    /**
     * Returns the number of connected robots; the message is shown only when that number is 0,
     * showMessage is true and an executor is given.
     */
    public int checkRobotsConnected(boolean showMessage, String noDeviceMsg, CommandListener executor) {
        int count = getRobots().size();
        if (count == 0 && showMessage && executor != null) {
            executor.showMessage(noDeviceMsg);
        }
        return count;
    }

    /**
     * Sends the query to the first robot in map iteration order and returns its answer, or null
     * when there are no robots; json is not used. queryDevice runs while the lock is held, so
     * connects and disconnects wait for it.
     */
    @Override
    public String handle(String[] args, Map<String, String> json) {
        String result = null;
        synchronized (this.robots) {
            if (this.robots.size() != 0) {
                result = ((RobotController) this.robots.values().iterator().next()).queryDevice(args);
            }
        }
        return result;
    }

    @Override
    public void onCharEvent(char event) {
    }

    @Override
    public void onIntEvent(int value) {
    }

    /**
     * Registers the "Virtual" finder once; later calls keep the existing finder and ignore their
     * arguments.
     */
    public void addVirtualDriver(TdpKitBridge listener, RobotFinderListener bluetoothLe) {
        if (!this.drivers.containsKey("Virtual")) {
            this.drivers.put("Virtual", new VirtualRobotFinder(getContext(), listener, bluetoothLe));
        }
    }

    /**
     * Reached through the listener that connectRobot adds; a robot with the same name and token
     * replaces the earlier entry, and its name is also recorded in names.
     */
    @Override
    public void onRobotConnected(RobotController robot) {
        synchronized (this.robots) {
            this.robots.put(makeKey(robot.getName(), robot.getToken()), robot);
        }
        putName(robot.getName(), robot.getToken());
    }

    /**
     * Detaches l from every robot in the current snapshot.
     */
    public void sendToRobots(RobotListener l) {
        for (RobotController r : getRobots()) {
            r.removeListener(l);
        }
    }

    /**
     * Skips a listener that is already registered (by equals), so each listener is notified once
     * per change.
     */
    public void addListener(ColorMapListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(FinishListener listener) {
        for (RobotController r : getRobots()) {
            r.removeListener(listener);
        }
    }

    /**
     * Unknown driver names are ignored; stopDriver below follows the same rule.
     */
    public void startDriver(String name) {
        RobotFinder finder = (RobotFinder) this.drivers.get(name);
        if (finder != null) {
            finder.start();
        }
    }

    /**
     * Adds or replaces the named motion in the current group and numbers it if its version is -1.
     * It then flags the group changed, so refreshMotions stops reseeding it and saveToXml writes
     * it, and notifies listeners. Nothing happens when currentIndex is past the last group.
     */
    public void setMotion(String name, MotionSequence motion) {
        Map<String, MotionSequence> motions = getCurrentMotions();
        if (motions != null) {
            motions.put(name, motion);
            assignUnusedIds(motions);
            this.motionChanged.set(this.currentIndex, 1);
            notifyListeners();
        }
    }

    public void addDriver(String kind, RobotFinderListener listener) {
        if (!this.drivers.containsKey(kind)) {
            char c = '\uffff';
            switch (kind.hashCode()) {
                case 77332:
                    if (kind.equals("MiP")) {
                        c = 0;
                        break;
                    }
                    break;
                case -2097276864:
                    if (kind.equals("JRobot")) {
                        c = 1;
                        break;
                    }
                    break;
                case -1864254369:
                    if (kind.equals("Explorer")) {
                        c = 2;
                        break;
                    }
                    break;
                case -1957310541:
                    if (kind.equals("Explorer2")) {
                        c = 3;
                        break;
                    }
                    break;
            }
            switch (c) {
                case 0:
                    this.drivers.put(kind, new BluetoothRobotFinder(getContext(), listener));
                    return;
                case 1:
                    this.drivers.put(kind, new UdpRobotFinder(getContext(), listener));
                    return;
                case 2:
                case 3:
                    this.drivers.put(kind, new MdnsRobotFinder(kind, getContext(), listener));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * A null name or device is ignored; a repeated name overwrites its device.
     */
    public void putName(String name, String device) {
        synchronized (this.names) {
            if (!(name == null || device == null)) {
                this.names.put(name, device);
            }
        }
    }

    /**
     * Asks the kind's finder for a robot and subscribes both this manager and the caller to it. If
     * the finder returns null, the caller gets onRobotDisconnected with a new RobotController
     * built from kind and name. An unknown kind does nothing.
     */
    public void connectRobot(String kind, String name, RobotEventListener listener) {
        RobotFinder finder = (RobotFinder) this.drivers.get(kind);
        if (finder != null) {
            RobotController robot = finder.createRobot(name);
            if (robot != null) {
                robot.addListener((RobotEventListener) this);
                robot.addListener(listener);
                return;
            }
            listener.onRobotDisconnected(new RobotController(kind, name));
        }
    }

    /**
     * Below API level 24, where Iterable.forEach is unavailable, this does nothing; otherwise it
     * appends one group per entry, then refreshes.
     */
    public void addMotionGroups(ArrayList<String> list) {
        if (Build.VERSION.SDK_INT >= 24) {
            list.forEach(this::addMotionGroup);
            refreshMotions();
        }
    }

    /**
     * Stores both maps by reference; later changes to them take effect in isAllowed.
     */
    public void setAllowLists(Map<String, List<String>> allow, Map<String, List<String>> deny) {
        this.allowList = allow;
        this.denyList = deny;
    }

    /**
     * Fills the default maps, not the current ones, for each group named in json; a malformed
     * group prints its stack trace and the other groups still load. refreshMotions then copies the
     * defaults into the current group if that group is unchanged. json must be non-null.
     */
    public void loadMotionsFromJson(JSONObject json) {
        for (int i = 0; i < this.motionGroupNames.size(); i++) {
            String groupName = (String) this.motionGroupNames.get(i);
            if (json.has(groupName)) {
                try {
                    JSONObject obj = json.getJSONObject(groupName);
                    if (obj != null) {
                        Map<String, MotionSequence> motions = (Map) this.defaultMotionMaps.get(i);
                        Iterator<String> it = obj.keys();
                        while (it.hasNext()) {
                            String key = (String) it.next();
                            motions.put(key, new MotionSequence(obj.getJSONObject(key)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        refreshMotions();
    }

    public void setEnabled(boolean v) {
        this.active = v;
    }

    /**
     * The last element lists target robot indexes, separated by commas. For example, {"move",
     * "10", "0,1"} sends {"move", "10"} to robots 0 and 1. It returns false, sending nothing, when
     * the array is empty or no index matches a robot.
     */
    public boolean sendCommand(String[] commands) {
        if (commands.length > 0) {
            List<RobotController> devices = getRobotsByIndexes(commands[commands.length - 1].split(",", -1));
            if (devices.size() != 0) {
                commands = Arrays.copyOf(commands, commands.length - 1);
                for (RobotController robot : devices) {
                    robot.handleRobotCommand(commands);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live map, so edits by callers change the group; null when currentIndex is past
     * the end.
     */
    Map<String, MotionSequence> getCurrentMotions() {
        return this.currentIndex < this.motionMaps.size() ? (Map) this.motionMaps.get(this.currentIndex) : null;
    }

    /**
     * Switching groups refreshes, which seeds the new group from its defaults if it is unchanged
     * and notifies listeners.
     */
    public void setCurrentIndex(int index) {
        this.currentIndex = index;
        refreshMotions();
    }

    /**
     * Removes the entry under the same "driver:token" key built in onRobotConnected.
     */
    @Override
    public void onRobotDisconnected(RobotController robot) {
        synchronized (this.robots) {
            this.robots.remove(makeKey(robot.getName(), robot.getToken()));
        }
    }

    public void stopDriver(String name) {
        RobotFinder finder = (RobotFinder) this.drivers.get(name);
        if (finder != null) {
            finder.stop();
        }
    }

    /**
     * Same as connectRobot, except that notifyAttached is called on the new robot after both
     * listeners are subscribed.
     */
    public void connectRobotAndStart(String kind, String name, RobotEventListener listener) {
        RobotFinder finder = (RobotFinder) this.drivers.get(kind);
        if (finder != null) {
            RobotController robot = finder.createRobot(name);
            if (robot != null) {
                robot.addListener((RobotEventListener) this);
                robot.addListener(listener);
                robot.notifyAttached();
                return;
            }
            listener.onRobotDisconnected(new RobotController(kind, name));
        }
    }

    public void setPaused(boolean s) {
        this.paused = s;
    }

    /**
     * A name passes when it is not on the kind's deny list and, if the kind has an allow list, is
     * on that list; deny wins. Allow {"A"} with deny {"A"} gives false, and no lists at all gives
     * true.
     */
    public boolean isAllowed(String kind, String name) {
        List<String> list1 = null;
        List<String> list = this.allowList != null ? (List) this.allowList.get(kind) : null;
        if (this.denyList != null) {
            list1 = (List) this.denyList.get(kind);
        }
        return (list1 == null || !list1.contains(name)) && (list == null || list.contains(name));
    }

    /**
     * Targets come from the "robotIndexes" string, resolved as in sendCommand, but each robot
     * receives the whole json including that key. Any exception, such as a missing key or a null
     * json, returns false, even when it is thrown after some robots already received the command.
     */
    public boolean sendJsonCommand(JSONObject json) {
        try {
            if (json.length() > 0) {
                List<RobotController> devices = getRobotsByIndexes(json.getString("robotIndexes").split(",", -1));
                if (devices.size() != 0) {
                    for (RobotController robot : devices) {
                        robot.handleCommand(json);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    Map<String, MotionSequence> getDefaultMotions() {
        return this.currentIndex < this.defaultMotionMaps.size() ? (Map) this.defaultMotionMaps.get(this.currentIndex) : null;
    }

    public void setMode(int v) {
        this.mode = v;
    }

    /**
     * Null or empty xml is ignored. Otherwise every group's motions and flags are cleared first,
     * so xml without a comment leaves the groups empty until refreshMotions reseeds the current
     * group from its defaults. Colors are replaced only when the JSON has "colors"; on a JSON
     * error the exception is logged and whatever was already loaded is kept.
     */
    public void loadFromXml(String xml) {
        if (xml != null && xml.length() != 0) {
            clearMotions();
            String comment = extractComment(xml);
            if (comment != null && comment.length() != 0) {
                try {
                    JSONObject json = new JSONObject(comment);
                    if (json.has("colors")) {
                        loadColorRanges(json.getJSONObject("colors"));
                    }
                    loadMotions(json);
                } catch (JSONException e) {
                    Log.e(toString(), "Error when decoding JSON: ", e);
                }
            }
            refreshMotions();
        }
    }

    /**
     * Only the first robot in the snapshot receives the text pair.
     */
    public void sendMessage(String title, String text) {
        List<RobotController> list = getRobots();
        if (list.size() > 0) {
            list.get(0).setTextPair(title, text);
        }
    }

    /**
     * Returns the first robot in the snapshot, or null when none is connected.
     */
    public RobotController getFirstRobot(int deviceKind) {
        List<RobotController> robots = getRobots();
        if (robots.size() != 0) {
            return (RobotController) robots.get(0);
        }
        return null;
    }

    /**
     * Removes any existing comment, then inserts the color ranges and changed motion groups as a
     * JSON comment just before the last "</xml>", so "<xml>a</xml>" becomes
     * "<xml>a<!--{...}--></xml>". With nothing to save, no "</xml>", or a JSON error, the stripped
     * source is returned; xml must be non-null.
     */
    public String saveToXml(String xml) {
        String source = removeComment(xml);
        try {
            JSONObject json = new JSONObject();
            JSONObject colors = colorRangesToJson();
            if (colors != null) {
                json.put("colors", colors);
            }
            saveMotions(json);
            if (json.length() > 0) {
                int pos = source.lastIndexOf("</xml>");
                if (pos != -1) {
                    StringBuilder sb = new StringBuilder(source);
                    sb.insert(pos, "<!--" + json.toString() + "-->");
                    return sb.toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return source;
    }

    /**
     * True only when the current group was loaded from XML or edited through setMotion.
     */
    boolean hasMotionChanged() {
        return this.currentIndex < this.motionChanged.size() && ((Integer) this.motionChanged.get(this.currentIndex)).intValue() > 0;
    }

    /**
     * Only resets the robot and leaves its map entry, which onRobotDisconnected removes. It
     * returns false for an unknown "driver:device" pair.
     */
    public boolean disconnectRobot(String driver, String device) {
        RobotController robot;
        synchronized (this.robots) {
            robot = (RobotController) this.robots.get(makeKey(driver, device));
        }
        if (robot == null) {
            return false;
        }
        robot.reset();
        return true;
    }

    // ColorMapListener 알림 메소드
    void notifyListeners() {
        // Each listener receives the same new map of motion names in the current group to their
        // version ids.
        Map<String, Integer> motions = getMotionValues();
        for (ColorMapListener listener : this.listeners) {
            listener.onColorMapChanged(motions);
        }
    }

    /**
     * The change flag is left as it was; listeners are notified even when no motion had that name.
     */
    public void removeMotion(String name) {
        Map<String, MotionSequence> motions = getCurrentMotions();
        if (motions != null) {
            motions.remove(name);
            notifyListeners();
        }
    }

    /**
     * Takes exactly six comma-separated ints in stored order, for example "0,10,100,255,50,255";
     * any other count is ignored. An existing array is updated in place, so a non-integer field
     * throws NumberFormatException after the earlier slots were already overwritten.
     */
    public void setColorRange(String name, String range) {
        if (!(name == null || name.length() == 0 || range == null || range.length() == 0)) {
            String[] strArr = range.split(",");
            if (strArr.length == 6) {
                int[] ra = (int[]) this.colorRanges.get(name);
                if (ra == null) {
                    ra = new int[6];
                }
                ra[0] = Integer.parseInt(strArr[0]);
                ra[1] = Integer.parseInt(strArr[1]);
                ra[2] = Integer.parseInt(strArr[2]);
                ra[3] = Integer.parseInt(strArr[3]);
                ra[4] = Integer.parseInt(strArr[4]);
                ra[5] = Integer.parseInt(strArr[5]);
                this.colorRanges.put(name, ra);
            }
        }
    }

    public MotionSequence getMotion(String name) {
        Map<String, MotionSequence> motions = getCurrentMotions();
        return motions != null ? (MotionSequence) motions.get(name) : null;
    }

    public RobotController getRobot(String driver, String device) {
        RobotController robotController;
        synchronized (this.robots) {
            robotController = this.robots.get(makeKey(driver, device));
        }
        return robotController;
    }

    public boolean isActive() {
        return this.active;
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Returns the stored array itself, so writes to it change the range; null for an empty or
     * unknown name.
     */
    public int[] getColorRange(String name) {
        if (name == null || name.length() == 0 || this.colorRanges.isEmpty()) {
            return null;
        }
        return this.colorRanges.get(name);
    }

    /**
     * Each finder drops its listeners before it is stopped and released; the map is then emptied
     * so addDriver can create those kinds again.
     */
    public void disconnectAllDrivers() {
        for (Entry<String, RobotFinder> entry : this.drivers.entrySet()) {
            RobotFinder finder = (RobotFinder) entry.getValue();
            finder.clearListeners();
            finder.stop();
            finder.release();
        }
        this.drivers.clear();
    }

    public boolean hasRobots() {
        return this.robots.size() > 0;
    }

    /**
     * The map is copied and cleared under the lock; each robot is then detached from its listeners
     * and reset outside the lock.
     */
    public void disconnectAllRobots() {
        Set<Entry<String, RobotController>> devices;
        synchronized (this.robots) {
            devices = new HashSet<>(this.robots.entrySet());
            this.robots.clear();
        }
        for (Entry<String, RobotController> entry : devices) {
            RobotController robot = (RobotController) entry.getValue();
            robot.clearListeners();
            robot.reset();
        }
    }

    /**
     * Returns a new map each time; it is empty when there is no current group.
     */
    public Map<String, Integer> getMotionValues() {
        Map<String, Integer> values = new HashMap();
        Map<String, MotionSequence> motions = getCurrentMotions();
        if (motions == null) {
            return values;
        }
        for (Entry<String, MotionSequence> entry : motions.entrySet()) {
            values.put(entry.getKey(), Integer.valueOf(((MotionSequence) entry.getValue()).version));
        }
        return values;
    }

    /**
     * True as soon as one robot's runCommands returns None for the current group, and later robots
     * are not tried. False when the group is missing or empty or no robot is connected.
     */
    public boolean canPerformMotions() {
        boolean ret = false;
        Map<String, MotionSequence> motions = getCurrentMotions();
        if (motions != null && motions.size() > 0) {
            for (RobotController robot : getRobots()) {
                if (robot.runCommands(motions) == RobotStatus.None) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Returns a new list, so changing it does not affect the group.
     */
    public List<String> getMotionNames() {
        Map<String, MotionSequence> motions = getCurrentMotions();
        if (motions != null) {
            return new ArrayList(motions.keySet());
        }
        return new ArrayList();
    }

    /**
     * Empties every group's current map and flag, but keeps the groups themselves, their defaults
     * and the color ranges.
     */
    public void clearMotions() {
        for (int i = 0; i < this.motionMaps.size(); i++) {
            this.motionChanged.set(i, 0);
            ((Map) this.motionMaps.get(i)).clear();
        }
    }

    public void reloadMotions() {
        resetMotions();
    }

    public void clearColorRanges() {
        this.colorRanges.clear();
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Copies the values under the lock so callers can iterate while robots connect or disconnect.
     */
    public List<RobotController> getRobots() {
        List<RobotController> vector;
        synchronized (this.robots) {
            vector = new ArrayList(this.robots.values());
        }
        return vector;
    }

    /**
     * Clears every robot's IR bytes and returns None, or NoRobotConnected when there are no
     * robots.
     */
    public RobotStatus requestAllRobotStatus() {
        List<RobotController> devices = getRobots();
        if (devices.size() == 0) {
            return RobotStatus.NoRobotConnected;
        }
        for (RobotController robot : devices) {
            robot.clearIrBytes();
        }
        return RobotStatus.None;
    }

    /**
     * Calls onStart on each robot in the current snapshot.
     */
    public void refreshRobots() {
        for (RobotController robot : getRobots()) {
            robot.onStart();
        }
    }
}
