/*
 * Loads media for callers that ask by id and URL, queues the ids for each URL until its file
 * arrives, then reports each id to one listener as a map of strings. requestMedia registers a
 * SpriteInfo per URL and starts a fetch through WebServiceClient. The byte callback saves the file
 * to scratch storage, records the saved path and drains the queue for that URL. Non-image
 * downloads take two steps: the sprite-sheet callback stores the size and sheet filename, then
 * fetches that file's bytes under the original URL. One shared instance holds all state, and reset
 * drops the listener, the registry and the queue.
 */
package com.galvoto.kiddocode.media;

import android.util.Log;

import com.galvoto.kiddocode.api.FileBytesListener2;
import com.galvoto.kiddocode.api.SpriteSheetListener;
import com.galvoto.kiddocode.api.WebServiceClient;
import com.galvoto.kiddocode.storage.FileManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaManager implements FileBytesListener2, SpriteSheetListener {
    private static MediaManager instance;

    /**
     * Registry keyed by the requested URL. An entry exists from the first request on, even before
     * its file has loaded.
     */
    private Map<String, SpriteInfo> sprites = new HashMap<String, SpriteInfo>();

    /**
     * Ids waiting for a URL's file, in request order. The map is created on the first request that
     * has to wait.
     */
    private Map<String, List<String> > pendingSprites;
    private MediaListener listener;
    /**
     * Read buffer reused by every computeMd5 call on this instance.
     */
    private byte[] buffer = new byte[8192];

    public synchronized static MediaManager getInstance() {
        if(instance == null)
            instance = new MediaManager();
        return instance;
    }

    private MediaManager() {
    }

    /**
     * Packs one result under the keys id, url, imgUrl and type and passes it to the listener, if
     * one is set.
     */
    private void dispatchImageInfo(String id, String sheetid, String filename, String type) {
        Map<String, String > datamap = new HashMap<String, String>();
        datamap.put("id", id);
        datamap.put("url", sheetid);
        datamap.put("imgUrl", filename);
        datamap.put("type", type);
        dispatchEvent(datamap);
    }

    public void setListener(MediaListener listener) {
        this.listener = listener;
    }

    public void notifyFileHashed(String path) {
        if(listener != null)
            listener.onFileHashed(path);
    }

    public interface MediaListener
    {
        void onEvent(Map<String, String > datamap);
        void onFileHashed(String path);
    }

    @Override
    public void onError2(String filename, String error) {
        Log.e("SK_SKMedia", "onSKImageError: " + filename + ", " + error);
    }

    /**
     * There are three cases. A new URL is registered and fetched, then the id is queued. A known
     * URL whose file is saved is answered at once. A known URL that is still loading only queues
     * the id, so one URL is fetched once however many ids ask for it.
     */
    public void requestMedia(String id, String url, String mediatype) {
        if(!registerSprite(url, mediatype)) {
            if(mediatype.equals("image")) {
                // Images are fetched directly as bytes, with the URL as both source and key. Other
                // types go through downloadFile, which answers through the sprite-sheet onSuccess.
                WebServiceClient.getInstance().fetchWebResource(this, url, url, "skMediaMgr");
            } else {
                WebServiceClient.getInstance().downloadFile(this, url, "skMediaMgr");
            }
        } else if(getSpritePath(url) != null) {
            // The id goes in as retrySpriteLoad's url argument and the URL as its filename
            // argument.
            retrySpriteLoad(id, url);
            return;
        }

        if(pendingSprites==null)
            pendingSprites = new HashMap<>();
        if(pendingSprites.containsKey(url)) {
            pendingSprites.get(url).add(id);
        } else {
            List<String> temp = new ArrayList<>();
            temp.add(id);
            pendingSprites.put(url, temp);
        }
    }

    /**
     * Second step for non-image media. It records the sheet's filename and size, then fetches that
     * file's bytes with the original URL as the key, so the byte callback finds the same registry
     * entry and queue.
     */
    @Override
    public void onSuccess(String url, String type, String filename, int w, int h) {
        MediaManager.getInstance().updateSpriteSize(url, filename, w, h);
        WebServiceClient.getInstance().fetchWebResource(this, filename, url, "skMediaMgr");
    }

    /**
     * Saves the bytes under filename in scratch storage and stores the saved path in the entry's
     * md5 field. It then reports every queued id for the URL and drops the queue. If saving
     * throws, the error is only printed and the ids stay queued.
     */
    @Override
    public void onSuccess(String path, String type, String filename, byte[] bytes) {
        try {
            String savedPath = FileManager.getInstance().saveScratchFileWithDirs(filename, bytes);
            MediaManager.getInstance().setSpritePath(path, savedPath);
            if(pendingSprites.containsKey(path)) {
                MediaManager.SpriteInfo info = getSprite(path);
                List<String> temp = pendingSprites.get(path);
                for (String itemid : temp) {
                    dispatchImageInfo(itemid, path, filename, info.type);
                }
                pendingSprites.remove(path);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void dispatchEvent(Map<String, String> datamap) {
        if (listener != null)
            listener.onEvent(datamap);
    }

    /**
     * Returns false and changes nothing when the key was never registered.
     */
    public boolean updateSpriteSize(String key, String path, int w, int h) {
        if(sprites.containsKey(key)) {
            MediaManager.SpriteInfo spriteInfo = sprites.get(key);
            spriteInfo.path = path;
            spriteInfo.width = w;
            spriteInfo.height = h;
            return true;
        }
        return false;
    }

    public SpriteInfo getSprite(String key) {
        if(sprites.containsKey(key)) {
            return sprites.get(key);
        }
        return null;
    }

    public void reset() {
        listener = null;
        sprites.clear();
        if(pendingSprites!=null)
            pendingSprites.clear();
    }

    @Override
    public void onError(String url, String type) {
        Log.e("SK_SKMedia", "onSKSpriteError: " + url + ", " + type);
    }

    /**
     * Returns the md5 field, which setSpritePath fills with the saved file path, so null means the
     * file has not been saved yet.
     */
    public String getSpritePath(String key) {
        if(sprites.containsKey(key)) {
            return sprites.get(key).md5;
        }
        return null;
    }

    public void clearPending() {
        if(pendingSprites!=null)
            pendingSprites.clear();
    }

    /**
     * Returns true if the key was already known. Otherwise it adds a fresh entry of the given type
     * and returns false, which tells requestMedia to start a fetch.
     */
    public boolean registerSprite(String key, String type) {
        if(sprites.containsKey(key))
            return true;

        MediaManager.SpriteInfo sprite = new MediaManager.SpriteInfo(type);
        sprites.put(key, sprite);

        return false;
    }

    /**
     * Hashes the file in 8192-byte reads and returns 32 lowercase hex digits, or null if the file
     * cannot be opened or read.
     */
    public String computeMd5(String path) {
        String md5Hexstring = null;
        InputStream is = null;
        BigInteger bi;
        try {
            is = new FileInputStream(path);

            MessageDigest md = MessageDigest.getInstance("MD5");

            int nread = 0;
            while ((nread = is.read(buffer)) != -1) {
                if (nread > 0)
                    md.update(buffer, 0, nread);
            }
            byte[] mdbytes = md.digest();

            bi = new BigInteger(1, mdbytes);
            // BigInteger drops leading zero digits, so a digest starting with byte 0x0a prints
            // only 31 digits. %32s pads it with one space on the left, which replace turns into 0.
            md5Hexstring = String.format("%32s", bi.toString(16)).replace(' ', '0');
        }
        catch(Exception e) {
            // unreadable file: return null
        }
        finally {
            try {
                if(is!=null)
                    is.close();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        return md5Hexstring;
    }

    /**
     * Dispatches only for a known key. Images report the key itself as imgUrl, and other types
     * report the sheet filename stored by updateSpriteSize.
     */
    public void retrySpriteLoad(String url, String filename) {
        if(url!=null && sprites.containsKey(filename)) {
            MediaManager.SpriteInfo info = sprites.get(filename);
            dispatchImageInfo(url, filename, info.isImage() ? filename : info.path, info.type);
        }
    }

    public boolean setSpritePath(String key, String md5) {
        if(sprites.containsKey(key)) {
            sprites.get(key).md5 = md5;
            return true;
        }

        return false;
    }

    /**
     * Per-URL record. Width and height stay -1 until updateSpriteSize runs, path holds the sheet
     * filename, and md5 holds the saved file path.
     */
    public class SpriteInfo {
        public int width;
        public int height;
        public String path;
        public String md5;
        private String type;

        public SpriteInfo(String type) {
            this.width = -1;
            this.height = -1;
            this.path = null;
            this.md5 = null;
            this.type = type;
        }

        public boolean isImage() {
            return this.type.equals("image");
        }
    }
}
