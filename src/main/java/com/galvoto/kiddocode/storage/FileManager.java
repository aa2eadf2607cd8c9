/*
 * Singleton that lays out the app's private storage: a www tree filled from the bundled "blockly"
 * assets, with a scratch folder inside it, a user-files folder, and ml folders for models,
 * training data and temporary training data. The constructor creates the directories, so the
 * application context must be available before the first getInstance call. Most public read and
 * save methods join a caller's name onto a base directory and reject it when isWithinDir finds
 * that its canonical path leaves that directory. A random session id is fixed for the life of the
 * instance.
 */
package com.galvoto.kiddocode.storage;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.galvoto.kiddocode.KiddoCodeApplication;
import com.galvoto.kiddocode.model.FileEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class FileManager {

    // Singleton methods
    private static FileManager instance;

    /**
     * Synchronized, so concurrent first calls build only one instance, and the directories are
     * created only once.
     */
    public static synchronized FileManager getInstance()
    {
        if (instance == null) instance = new FileManager();
        return instance;
    }
    private FileManager() {
        // Field initializers run before this body, so userFilesDir and webDir are already set
        // here. mlDir must be created before its children, though mkdirs would also make the
        // parents. A failed ensureDir is only logged.
        ensureDir(this.userFilesDir);

        mlDir = getContext().getFilesDir().getAbsolutePath() + "/ml";
        ensureDir(mlDir);
        modelDir = mlDir + "/model";
        ensureDir(modelDir);
        trainDataDir = mlDir + "/traindata";
        ensureDir(trainDataDir);
        tmpTrainDataDir = mlDir + "/tmptraindata";
        ensureDir(tmpTrainDataDir);
    }

    private Context getContext() {
        return KiddoCodeApplication.getAppContext();
    }

    private String webDir = getContext().getFilesDir().getAbsolutePath() + "/www";
    /**
     * A new UUID is generated for each instance, so with the singleton it stays the same while the
     * process runs.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private String userFilesDir = getContext().getFilesDir().getAbsolutePath() + "userfiles";

    public String getWebDir() { return webDir; }

    public String getScratchDirName() { return "mScratch"; }

    /**
     * The scratch folder lies inside webDir, so copyWebAssets deletes scratch files along with it.
     */
    public String getScratchDir() { return this.webDir + "/" + getScratchDirName(); }

    public String getSessionId() { return sessionId; }

//--------------------------------------------------------
//              Start of ML-related functionality
//--------------------------------------------------------
    private String mlDir;
    private String modelDir;
    private String trainDataDir;
    private String tmpTrainDataDir;

    public String getModelPath(String fileName) {
        return modelDir + '/' + fileName;
    }

//--------------------------------------------------------
//              Low level file manipulation helpers
//--------------------------------------------------------
    private boolean ensureDir(String dirPath) {
        // Returns true whenever something already exists at the path, and otherwise returns the
        // result of mkdirs.
        File dir = new File(dirPath);
        if (!dir.exists()) {
            boolean success = dir.mkdirs();
            if (!success) {
                Log.e(this.toString(), "Can't create directory " + dirPath);
            }
            return success;
        } else {
            return true;
        }
    }


    /**
     * Deletes only what is inside the directory and keeps the directory itself. It returns true
     * whether or not the directory exists.
     */
    private boolean clearDir(String dirPath) {
        // Delete dir content , but not a dir itself
        File dir = new File(dirPath);
        File[] dirContent;
        if (dir.exists()) {
            dirContent = dir.listFiles();
            for (File file : dirContent) {
                deleteRecursive(file);
            }
        }
        return true;
    }

    /**
     * Children are deleted first because File.delete removes only empty directories. Delete
     * results are ignored.
     */
    private void deleteRecursive(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()){
                this.deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so "../x" under the base fails. Adding the
     * separator stops a sibling like /a/scratchX from matching the base /a/scratch. The base
     * itself counts as inside, and an IOException counts as outside.
     */
    private boolean isWithinDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. Neither stream is closed here.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    private boolean copyAsset(AssetManager am, String fileName, String fullFilePath) {
        try {
            InputStream in = am.open(fileName);
            File newFile = new File(fullFilePath);
            // Robolectric lists an asset folder with every file below it, each before its folder.
            newFile.getParentFile().mkdirs();
            // createNewFile returns false when the file already exists, so an existing file is
            // left alone and the copy reports false.
            if (newFile.createNewFile()) {
                OutputStream out = new FileOutputStream(fullFilePath);
                this.copyStream(in, out);
                in.close();
                out.flush();
                out.close();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Names containing a dot are copied as files, and all other names as subdirectories. The
     * exclude name is checked only against directories, at every depth. The method returns false
     * at once if dirPathFull already exists, since mkdirs then fails. After one failed entry the
     * result stays false, but the remaining entries are still copied.
     */
    private boolean copyAssetDir(AssetManager am, String dirPath, String dirPathFull, String exclude) {
        try {
            String[] files = am.list(dirPath);
            File dir = new File(dirPathFull);
            if (dir.mkdirs()) {
                boolean result = true;
                for (String fileName : files) {
                    boolean opres;
                    if (fileName.contains(".")) {
                        opres = this.copyAsset(am, dirPath + '/' + fileName, dirPathFull + '/' + fileName);
                    } else {
                        if (exclude != null && fileName.equals(exclude)) {
                            continue;
                        }
                        // Nested dir
                        opres = this.copyAssetDir(am, dirPath + '/' + fileName, dirPathFull + '/' + fileName, exclude);
                    }
                    result = result && opres;
                }
                return result;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void writeBytes(String filePathFull, byte[] value) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(filePathFull));
        f.write(value);
        f.close();
    }

    private void appendBytes(String filePathFull, byte[] value) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(filePathFull), true);
        f.write(value);
        f.close();
    }

    private void writeText(String filePathFull, String value) throws FileNotFoundException {
        // Turns each two-character sequence of a backslash and n into the line separator, so the
        // text a\nb becomes a, a line break and b. The second replace changes two backslashes
        // before a quote into one. PrintStream encodes with the platform default charset.
        String data = value.replace("\\n", System.getProperty("line.separator")).replace("\\\\'", "\\'");
        OutputStream fos = new FileOutputStream(filePathFull);
        PrintStream ps = new PrintStream(fos);
        ps.print(data);
        ps.close();
    }


//--------------------------------------------------------
//              File manipulation helpers
//--------------------------------------------------------
    public String readFile(String filePathFull) throws IOException {
        // Every line, the last one included, is followed by the line separator, so any CRLF or LF
        // endings come back in the platform's form.
        FileInputStream fstrm = new FileInputStream(new File(filePathFull));
        BufferedReader rdr = new BufferedReader(new InputStreamReader(fstrm));
        String curLine;

        StringBuilder result = new StringBuilder();
        try {
            while ((curLine = rdr.readLine()) != null) {
                result.append(curLine).append(System.getProperty("line.separator"));
            }
        } finally {
            rdr.close();
        }
        return result.toString();
    }

    /**
     * Drops the line breaks entirely: the lines "a" and "b" come back as "ab".
     */
    public String readFileRaw(String filePathFull) throws IOException {
        FileInputStream fstrm = new FileInputStream(new File(filePathFull));
        BufferedReader rdr = new BufferedReader(new InputStreamReader(fstrm));
        String curLine;

        StringBuilder result = new StringBuilder();
        try {
            while ((curLine = rdr.readLine()) != null) {
                result.append(curLine);
            }
        } finally {
            rdr.close();
        }
        return result.toString();
    }

    /**
     * Overwrites the file as UTF-8, with no directory check.
     */
    public void writeFile(String filePathFull, String content) throws IOException {
        this.writeBytes(filePathFull, content.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * File normalizes the join: ("a/", "b") gives "a/b".
     */
    public String joinPath(String base, String name) {
        File f = new File(base, name);
        return f.getPath();
    }

    public boolean copyWebAssets(AssetManager am) {
        String skipFoldername = null;
        // webDir is removed first so the mkdirs in copyAssetDir succeeds and the copy starts
        // fresh. This also wipes the scratch folder.
        this.deleteRecursive(new File(this.getWebDir()));
        // Below API 21, any directory named v2 in the asset tree is skipped.
        if (Build.VERSION.SDK_INT < 21) {
            skipFoldername = "v2";
        }
        return this.copyAssetDir(am, "blockly", this.getWebDir(), skipFoldername);
    }

    /**
     * The parent directories must already exist, or writeBytes throws FileNotFoundException.
     */
    public String saveScratchFile(String fileName, byte[] content) throws IOException {
        String fname = this.getScratchDir() + '/' + fileName;
        if (!this.isWithinDir(this.getScratchDir(), fname)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        this.writeBytes(fname, content);
        return fname;
    }


    /**
     * Creates each intermediate directory and checks each one against the scratch folder before
     * creating it, so "../x/f" is rejected before anything is made. Empty segments are skipped:
     * "a//b/c.png" creates a and a/b, then writes mScratch/a//b/c.png.
     */
    public String saveScratchFileWithDirs(String fileName, byte[] content) throws IOException {
        String dname = this.getScratchDir();
        File f;
        String[] elems = fileName.split("/");
        String fname;
        if (elems.length > 1) {
            // Create subdirs
            for (int i = 0; i < elems.length - 1; i++) {
                if (elems[i].length() > 0) {
                    dname += '/' + elems[i];
                    if (!this.isWithinDir(this.getScratchDir(), dname)) {
                        throw new IOException("Invalid file name: " + fileName);
                    }
                    f = new File(dname);
                    if (!f.exists()) { f.mkdirs(); }
                }
            }
            // A path with subdirs is appended to the scratch dir as is
            fname = this.getScratchDir() + '/' + fileName;
        } else {
            fname = dname + '/' + fileName;
        }
        if (!this.isWithinDir(this.getScratchDir(), fname)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        this.writeBytes(fname, content);
        return fname;
    }


    public String writeScratchText(String fileName, String content) throws FileNotFoundException {
        String fname = this.getScratchDir() + '/' + fileName;
        if (!this.isWithinDir(this.getScratchDir(), fname)) {
            // Throws FileNotFoundException to match the declared exception of writeText.
            throw new FileNotFoundException("Invalid file name: " + fileName);
        }
        this.writeText(fname, content);
        return fname;
    }

    public String readScratchFile(String fileName) throws IOException {
        String fname = this.getScratchDir() + '/' + fileName;
        if (!this.isWithinDir(this.getScratchDir(), fname)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return this.readFile(fname);
    }

    public void saveUserFile(String userFileName, String content) throws IOException {
        String path = this.userFilesDir + '/' + userFileName;
        if (!this.isWithinDir(this.userFilesDir, path)) {
            throw new IOException("Invalid file name: " + userFileName);
        }
        this.writeBytes(path, content.getBytes(Charset.forName("UTF-8")));
    }

    public String readUserFile(String userFileName) throws IOException {
        String path = this.userFilesDir + '/' + userFileName;
        if (!this.isWithinDir(this.userFilesDir, path)) {
            throw new IOException("Invalid file name: " + userFileName);
        }
        return this.readFile(path);
    }

    /**
     * A name outside the folder is ignored silently. An empty name resolves to userFilesDir
     * itself, which passes the check, so the whole folder is deleted.
     */
    public void clearUserFile(String userFIleName) {
        String path = this.userFilesDir + '/' + userFIleName;
        if (!this.isWithinDir(this.userFilesDir, path)) {
            return;
        }
        this.deleteRecursive(new File(path));
    }

    /**
     * Relies on the folder existing, which the constructor tries to ensure. Times use the device's
     * default time zone and no offset, and the order is whatever listFiles returns.
     */
    public List<FileEntry> listUserFiles() {
        File dir = new File(this.userFilesDir);
        File[] list = dir.listFiles();
        FileEntry fe;
        List<FileEntry> files = new ArrayList<>();
        for (int i = 0; i < list.length; i++) {
            String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(list[i].lastModified()));
            fe = new FileEntry(list[i].getName(), date);
            files.add(fe);
        }
        return files;
    }

    /**
     * The extension is the text after the last dot and must equal "jmotion" exactly, so
     * "a.b.jmotion" is listed and "x.JMOTION" is not. Only names are returned.
     */
    public List<String> listJmotionFiles() {
        File dir = new File(this.getScratchDir()) ;
        File[] list = dir.listFiles();
        List<String> files = new ArrayList<>();
        for (File f : list) {
            String fname = f.getName();
            int chop = fname.lastIndexOf(".");
            if (chop != -1) {
                String ext = fname.substring(chop + 1);
                if (ext.equals("jmotion")) {
                    files.add(fname);
                }
            }
        }
        return files;
    }

    /**
     * Overwrites any existing file. A rejected name or any exception gives false, and exceptions
     * are logged.
     */
    public boolean saveTrainData(String fileName, String data) {
        // Save data in a text train-file
        String path = this.trainDataDir + '/' + fileName;
        if (!this.isWithinDir(this.trainDataDir, path)) {
            return false;
        }
        try {
            this.writeBytes(path, data.getBytes(Charset.forName("UTF-8")));
            return true;
        } catch (Exception e) {
            Log.e("SK_FileManager", e.getMessage());
            return false;
        }
    }

    public boolean saveTmpTrainData(String dirName, String fileName, String data) {
        // Save data in a temporary text train-file
        String dirName2 = this.tmpTrainDataDir + '/' + dirName;
        String path = this.tmpTrainDataDir + '/' + dirName + '/' + fileName;
        // Two checks are needed: dirName must stay inside the temporary folder, and fileName must
        // stay inside that subfolder. For example, ("run1", "s.txt") writes
        // tmptraindata/run1/s.txt.
        if (!this.isWithinDir(this.tmpTrainDataDir, dirName2) || !this.isWithinDir(dirName2, path)) {
            return false;
        }
        try {
            this.ensureDir(dirName2);
            this.writeBytes(path, data.getBytes(Charset.forName("UTF-8")));
            return true;
        } catch (Exception e) {
            Log.e("SK_FileManager", e.getMessage());
            return false;
        }
    }

    /**
     * Joins the name without a containment check.
     */
    public String getTmpTrainDataPath(String dirName) {
        return this.tmpTrainDataDir + '/' + dirName;
    }

    /**
     * Empties the temporary folder but keeps it for later saves.
     */
    public boolean clearTmpTrainData() {
        return this.clearDir(this.tmpTrainDataDir);
    }

    public boolean appendTrainData(String fileName, String data) {
        // Append data to a text train-file
        String path = this.trainDataDir + '/' + fileName;
        if (!this.isWithinDir(this.trainDataDir, path)) {
            return false;
        }
        try {
            // Append mode creates the file if it is missing, and otherwise adds to its end.
            this.appendBytes(path, data.getBytes(Charset.forName("UTF-8")));
            return true;
        } catch (Exception e) {
            Log.e("SK_FileManager", e.getMessage());
            return false;
        }
    }
}
