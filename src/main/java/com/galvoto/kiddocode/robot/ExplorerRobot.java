/*
 * Drives a networked robot over a TCP control socket. ConnectThread opens the socket and starts
 * two threads: a CommandWriter that sends queued ASCII-hex commands one at a time, and a
 * ReplyReader. The reader takes a four-byte little-endian type code, builds the matching
 * fixed-size Payload, parses it and hands it to handleReply. The two threads share the
 * replyReceived flag through one lock object, so after each write the writer waits until some
 * recognised reply has been handled. handleReply updates the reported robot state, runs the
 * session and SRP exchange, may start the video thread and reschedules the heartbeat and watchdog
 * timers. The public RobotStatus methods turn requests into queued commands, including images
 * dithered to one bit per pixel and placed in SlotAllocator slots, while VideoStreamThread pulls
 * JPEG frames from a second socket.
 */
package com.galvoto.kiddocode.robot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.galvoto.kiddocode.api.ResultListener;
import com.galvoto.kiddocode.api.WebServiceClient;
import com.galvoto.kiddocode.media.MediaManager;
import com.galvoto.kiddocode.media.PhotoStore;
import com.galvoto.kiddocode.robot.RobotController.Action;
import com.galvoto.kiddocode.robot.RobotController.VideoTransform;
import com.galvoto.kiddocode.robot.RobotManager.RobotStatus;
import com.galvoto.kiddocode.robot.pose.MotionSequence;
import com.galvoto.kiddocode.robot.pose.Pose;
import com.galvoto.kiddocode.util.Md5Util;
import com.smartkiddo.kiddocode.libs.SrpJniHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class ExplorerRobot extends RobotController implements ResultListener {
  private final String LOG_TAG = "galvoto_explorer";

  /**
   * Base record of four fixed 16-byte byte fields, 64 bytes in all. Each reply subclass appends
   * its own fields after super.size() and reallocates buffer in its constructor, so buffer always
   * matches the size() of the class actually built.
   */
  class NamedRecord extends Payload {
    private final int nameSize = 16;
    private final int secondSize = 16;
    private final int thirdSize = 16;
    private final int fourthSize = 16;

    private byte[] firstName = new byte[nameSize];
    private byte[] secondName = new byte[secondSize];
    private byte[] thirdName = new byte[thirdSize];
    private byte[] fourthName = new byte[fourthSize];
    
    NamedRecord() {
      buffer = new byte[size()];
    }

    /**
     * Strips the zero padding with Md5Util.trimTrailingZeros and then decodes the rest as UTF-8,
     * so a name shorter than 16 bytes comes back without trailing NULs.
     */
    String getFirstName() {
      return new String(Md5Util.trimTrailingZeros(firstName), StandardCharsets.UTF_8);
    }

    @Override
    int size() {
      return nameSize + secondSize + thirdSize + fourthSize;
    }

    @Override
    void parse() {
      // A null buffer leaves the fields untouched. Otherwise buffer must hold at least 64 bytes,
      // copied in field order: first at 0, second at 16, third at 32, fourth at 48.
      if (buffer != null) {
        int offset = 0;
        System.arraycopy(buffer, offset, firstName, 0, firstName.length);
        offset += firstName.length;
        System.arraycopy(buffer, offset, secondName, 0, secondName.length);
        offset += secondName.length;
        System.arraycopy(buffer, offset, thirdName, 0, thirdName.length);
        offset += thirdName.length;
        System.arraycopy(buffer, offset, fourthName, 0, fourthName.length);
      }
    }

    @Override
    void serialize() {
      // Mirror of parse: writes the four fields back into buffer at the same offsets. setStringE
      // fills the fields, calls this and then sends buffer as the body of a >si command.
      if (buffer != null) {
        int offset = 0;
        System.arraycopy(firstName, 0, buffer, offset, firstName.length);
        offset += firstName.length;
        System.arraycopy(secondName, 0, buffer, offset, secondName.length);
        offset += secondName.length;
        System.arraycopy(thirdName, 0, buffer, offset, thirdName.length);
        offset += thirdName.length;
        System.arraycopy(fourthName, 0, buffer, offset, fourthName.length);
      }
    }
  }

  /**
   * Adds three little-endian 32-bit integers after the 64-byte name block: major at offset 64,
   * minor at 68, patch at 72, for 76 bytes in total.
   */
  class VersionReply extends NamedRecord {
    int major;

    private final int majorSize = 4;

    int minor;

    private final int minorSize = 4;

    int patch;

    private final int patchSize = 4;

    @Override
    int size() {
      return super.size() + majorSize + minorSize + patchSize;
    }

    VersionReply() {
      buffer = new byte[size()];
    }

    @Override
    void parse() {
      if (buffer != null) {
        super.parse();
        // super.size() is NamedRecord's 64 here even when the object is a subclass, so the version
        // integers always start right after the name block.
        int offset = super.size();
        // copyOfRange takes offset as the start before offset += majorSize runs, so this reads
        // bytes 64..67 and leaves offset at 68 for the next field.
        major = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += majorSize)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
        minor = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += minorSize)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
        patch = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += patchSize)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
      }
    }

  }

  /**
   * Appends one little-endian count at offset 76, making the record 80 bytes.
   */
  class CountReply extends VersionReply {
    int count;
    private final int countSize = 4;

    @Override
    int size() {
      return super.size() + countSize;
    }

    CountReply() {
      buffer = new byte[size()];
    }

    @Override
    void parse() {
      if (buffer != null) {
        super.parse();
        int offset = super.size();
        count = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += countSize)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
      }
    }
  }

  /**
   * Appends valueInt at offset 80, making the record 84 bytes. handleReply reads valueInt as a set
   * of flag bits for ModeReply and ConfigReply.
   */
  class ValueReply extends CountReply {
    int valueInt;
    private final int valueSize = 4;

    @Override
    int size() {
      return super.size() + valueSize;
    }

    ValueReply() {
      buffer = new byte[size()];
    }

    @Override
    void parse() {
      if (buffer != null) {
        super.parse();
        int offset = super.size();
        valueInt = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += valueSize)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
      }
    }
  }

  /**
   * Appends a 16-byte name at offset 84, making the record 100 bytes.
   */
  class NamedReply extends ValueReply {
    private final int nameSize = 16;

    private byte[] nameBytes = new byte[nameSize];

    @Override
    int size() {
      return super.size() + nameSize;
    }

    NamedReply() {
      buffer = new byte[size()];
    }

    @Override
    void parse() {
      if (buffer != null) {
        super.parse();
        int offset = super.size();
        System.arraycopy(buffer, offset, nameBytes,0, nameBytes.length);
      }
    }

    /**
     * Builds the name byte by byte, stopping at the first zero byte. Each byte becomes one
     * character through %c rather than being decoded as UTF-8 as getFirstName does.
     */
    String getName() {
      StringBuffer nameBuf = new StringBuffer();
      for (int i = 0; i < nameSize; i ++) {
        if (nameBytes[i] != 0)
          nameBuf.append(String.format("%c", nameBytes[i]));
        else
          break;
      }
      return nameBuf.toString();
    }
  }

  /**
   * Reserves four bytes after the name (104 bytes in total), but parse reads only the first of
   * them into modeByte, at offset 100.
   */
  class ModeReply extends NamedReply {
    byte modeByte;
    private final int modeSize = 1;

    @Override
    int size() {
      return super.size() + 4;
    }

    ModeReply() {
      buffer = new byte[size()];
    }

    @Override
    void parse() {
      if (buffer != null) {
        super.parse();
        int offset = super.size();
        modeByte = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += modeSize)).get();
      }
    }
  }

  /**
   * Extends ValueReply directly, so the 16-byte name of NamedReply is not part of this layout.
   * After offset 84 come width, height, quality and frame rate (4 bytes each), a 16-byte name at
   * 100, a flag byte at 116 and 90 challenge bytes at 117. That is 123 of the 124 tail bytes, so
   * the final byte of the 208-byte buffer is read but not parsed.
   */
  class ConfigReply extends ValueReply {
    int widthValue;
    private final int widthSize = 4;

    int heightValue;
    private final int heightSize = 4;

    int qualityValue;
    private final int qualitySize = 4;

    int frameRateValue;
    private final int frameRateSize = 4;

    private final int nameSize = 16;

    byte flagByte;
    private final int flagSize = 1;

    private final int dataSize = 90;    // SRP challenge data
    private final int totalSize = 124;

    private byte[] nameBytes = new byte[nameSize];
    byte[] dataBytes = new byte[dataSize];

    @Override
    int size() {
      return super.size() + totalSize;
    }

    ConfigReply() {
      buffer = new byte[size()];
    }

    @Override
    void parse() {
      if (buffer != null) {
        super.parse();
        int offset = super.size();
        widthValue = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += widthSize)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
        heightValue = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += heightSize)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
        qualityValue = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += qualitySize)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
        frameRateValue = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += frameRateSize)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
        System.arraycopy(buffer, offset, nameBytes,0, nameBytes.length);
        offset += nameBytes.length;
        // Pre-increment makes the range [offset, offset + 1), so exactly one byte is read and
        // offset moves past it before the challenge copy.
        flagByte = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, ++ offset)).get();
        System.arraycopy(buffer, offset,dataBytes,0, dataBytes.length);
      }
    }

    /**
     * Same zero-terminated, byte-per-character decoding as NamedReply.getName, applied to this
     * layout's name field.
     */
    String getName() {
      StringBuffer nameBuf = new StringBuffer();
      for (int i = 0; i < nameSize; i ++) {
        if (nameBytes[i] != 0)
          nameBuf.append(String.format("%c", nameBytes[i]));
        else
          break;
      }
      return nameBuf.toString();
    }
  }

  /**
   * Fixed table of 24 entries followed by one 4-byte little-endian value read after them; despite
   * its name, headerSize is the size of that trailing field. size() multiplies items[0].size() by
   * the count, so every element must share one type. Here that is 24×8+4 = 196 bytes.
   */
  class ItemBlock extends Payload {
    IntPair[] items = new IntPair[24];
    protected final int headerSize = 4;
    int trailerValue;

    @Override
    int size() {
      return headerSize + (items[0].size() * items.length);
    }

    /**
     * items is filled before size() is called because size() dereferences items[0].
     */
    ItemBlock() {
      for (int i = 0; i < items.length; i ++)
        items[i] = new IntPair();
      buffer = new byte[size()];
    }

    @Override
    void parse() {
      if (buffer != null) {
        int offset = 0;
        for (IntPair pair : items) {
          // Each entry receives its own slice of the block and parses it, so the subclass of the
          // element decides how many bytes it consumes.
          System.arraycopy(buffer, offset, pair.buffer,0, pair.size());
          pair.parse();
          offset += pair.size();
        }
        trailerValue=ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset + headerSize)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
      }
    }
  }

  /**
   * Same table, but with 16-byte ExtendedPair entries: 24×16+4 = 388 bytes. The constructor
   * replaces the array built by ItemBlock and reallocates buffer to match.
   */
  class PointBlock extends ItemBlock {
    PointBlock() {
      items = new ExtendedPair[24];
      for (int i = 0; i < items.length; i ++)
        items[i] = new ExtendedPair();
      buffer = new byte[size()];
    }

    @Override
    void parse() {
      if (buffer != null) {
        int offset = 0;
        for (IntPair pair : items) {
          System.arraycopy(buffer, offset, pair.buffer,0, pair.size());
          pair.parse();
          offset += pair.size();
        }
        trailerValue=ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset + headerSize)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
      }
    }
  }

  /**
   * Uses 20-byte ExtendedPairValue entries: 24×20+4 = 484 bytes. Its parse is the same loop, and
   * the per-entry parse dispatch does the extra work.
   */
  class KeyBlock extends PointBlock {
    KeyBlock() {
      items = new ExtendedPairValue[24];
      for (int i = 0; i < items.length; i ++)
        items[i] = new ExtendedPairValue();
      buffer = new byte[size()];
    }

    @Override
    void parse() {
      if (buffer != null) {
        int offset = 0;
        for (IntPair pair : items) {
          System.arraycopy(buffer, offset, pair.buffer,0, pair.size());
          pair.parse();
          offset += pair.size();
        }
        trailerValue=ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset + headerSize)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
      }
    }
  }

  /**
   * Smallest table entry: a little-endian id then a value, 8 bytes. applyValues stores value under
   * id in intValues.
   */
  class IntPair extends Payload {
    private final int idSize = 4;
    int id;
    private final int valueSize = 4;
    int value;

    @Override
    int size() {
      return idSize + valueSize;
    }

    IntPair() {
      buffer = new byte[size()];
    }

    @Override
    void parse() {
      if (buffer != null) {
        int offset = 0;
        id=ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += idSize)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
        value=ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += valueSize)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
      }
    }
  }

  /**
   * Adds firstValue and secondValue after the id and value, 16 bytes. applyValues stores them in
   * secondaryValues and tertiaryValues.
   */
  class ExtendedPair extends IntPair {
    private final int firstSize = 4;
    int firstValue;
    private final int secondSize = 4;
    int secondValue;

    @Override
    int size() {
      return super.size() + firstSize + secondSize;
    }

    ExtendedPair() {
      buffer = new byte[size()];
    }

    @Override
    void parse() {
      if (buffer != null) {
        super.parse();
        int offset = super.size();
        firstValue=ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += firstSize)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
        secondValue=ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += secondSize)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
      }
    }
  }

  /**
   * Adds extraValue at offset 16, 20 bytes. applyValues turns extraValue == 1 into the boolean
   * kept in boolValues.
   */
  class ExtendedPairValue extends ExtendedPair {
    private final int extraSize = 4;
    int extraValue;

    @Override
    int size() {
      return super.size() + extraSize;
    }

    ExtendedPairValue() {
      buffer = new byte[size()];
    }

    @Override
    void parse() {
      if (buffer != null) {
        super.parse();
        int offset = super.size();
        extraValue=ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += extraSize)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
      }
    }
  }

  /**
   * Single little-endian integer. handleReply starts the authenticated session when it is 1 and
   * resets the robot otherwise.
   */
  class IntReply extends Payload {
    private int value;

    @Override
    int size() {
      return 4;
    }

    IntReply () {
      buffer = new byte[size()];
    }

    @Override
    void parse() {
      if (buffer != null) {
        int offset = 0;
        value=ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += 4)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
      }
    }
  }

  /**
   * Two little-endian integers. handleReply treats a zero second value as the end of the motion
   * list whose UsageRecord id equals the first value.
   */
  class PairReply extends Payload {
    private int pairFirst;
    private int pairSecond;

    @Override
    int size() {
      return 8;
    }

    PairReply () {
      buffer = new byte[size()];
    }

    @Override
    void parse() {
      if (buffer != null) {
        int offset = 0;
        pairFirst=ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += 4)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
        pairSecond=ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += 4)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
      }
    }
  }

  /**
   * Single status integer: 0 clears busy, and any other value sets busy and clears motionPending.
   */
  class ResultReply extends Payload {
    private int result;

    @Override
    int size() {
      return 4;
    }

    ResultReply () {
      buffer = new byte[size()];
    }

    @Override
    void parse() {
      if (buffer != null) {
        int offset = 0;
        result=ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += 4)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
      }
    }
  }

  /**
   * Single integer that handleReply compares with streamPort to decide whether to start the video
   * thread.
   */
  class ErrorReply extends Payload {
    private int errorCode;

    @Override
    int size() {
      return 4;
    }

    ErrorReply () {
      buffer = new byte[size()];
    }

    @Override
    void parse() {
      if (buffer != null) {
        int offset = 0;
        errorCode=ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += 4)).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
      }
    }
  }

  /**
   * Packs a key event into one little-endian integer. The low byte 0x01 means key down, and the
   * next byte is the character. For example, 0x00004101 gives keyDown true and keyChar 'A'.
   */
  class KeyReply extends Payload {
    private boolean keyDown = false;
    private char keyChar;

    @Override
    int size() {
      return 4;
    }

    KeyReply () {
      buffer = new byte[size()];
    }

    @Override
    void parse() {
      if (buffer != null) {
        int offset = 0;
        int intCode=ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset += size())).
            order(ByteOrder.LITTLE_ENDIAN).getInt();
        // keyDown starts false and is only ever set to true, so any low byte other than 0x01 reads
        // as a key release.
        if (0x01 == ((char)(intCode & 0xff)))
          keyDown = true;
        keyChar = ((char)((intCode >> 8) & 0xff));
      }
    }
  }

  /**
   * Common shape of every reply. The constructor sizes buffer from size(), ReplyReader fills
   * buffer from the socket and calls parse, and serialize does nothing unless a subclass overrides
   * it.
   */
  abstract class Payload {
    byte[] buffer;

    abstract int size();
    abstract void parse();

    void serialize(){};
  }

  /**
   * Type codes matched in ReplyReader.run against the first four bytes of each reply, read
   * little-endian; each code selects one Payload subclass.
   */
  private final int typeCode0 = 0xff05ff00;
  private final int typeCode1 = 0xff05ff01;
  private final int typeCode2 = 0xff05ff02;
  private final int typeCode3 = 0xff05ff03;
  private final int typeCode4 = 0xff05ff04;
  private final int typeCode5 = 0xff05ff05;
  private final int typeCode6 = 0xff05ff06;
  private final int typeCode7 = 0xff05ff07;
  private final int typeCode8 = 0xff05ff08;
  private final int typeCode9 = 0xff05ff09;
  private final int typeCode10 = 0xff05ff0a;
  private final int typeCode11 = 0xff05ff0b;
  private final int typeCode12 = 0xff05ff0c;
  private final int typeCode13 = 0xff05ff0d;

  private int versionMajor;
  private int versionMinor;
  private int versionPatch;

  private boolean featureFlag0;
  private boolean featureFlag2;

  private int rotation;

  private boolean invertColors;

  private int orientation2;

  private int streamMode;

  private boolean videoStreaming;

  private String sessionKey;

  private String deviceName;

  private String deviceId;

  /**
   * Per-index state filled by table replies and by the setters, keyed by the result of mapIndex.
   * Each sparse array is guarded by synchronizing on itself, because the reader thread and callers
   * touch them concurrently.
   */
  private final SparseIntArray intValues = new SparseIntArray();
  private final SparseIntArray secondaryValues = new SparseIntArray();
  private final SparseIntArray tertiaryValues = new SparseIntArray();
  private final SparseBooleanArray boolValues = new SparseBooleanArray();

  /**
   * Created by the no-argument Handler constructor, so it posts to the Looper of the thread that
   * built this object. Resets and video start-up run there instead of on the reader thread.
   */
  private Handler mainHandler;

  /**
   * Tag and callback together identify duplicates in queueMessage; a null tag is never coalesced.
   */
  class OutgoingMessage {
    String tag;
    ByteBuffer payload;
    Action callback;

    OutgoingMessage(String tag, ByteBuffer bb, Action action) {
      this.tag = tag;
      this.payload = bb;
      callback = action;
    }
  }

  /**
   * Sends one message at a time. run takes the head of the queue, clears replyReceived, writes and
   * flushes, then blocks on queueLock until ReplyReader sets replyReceived. If a sent message
   * never gets a recognised reply, the writer stays blocked until it is interrupted.
   */
  class CommandWriter extends Thread {
    private final List<OutgoingMessage> pendingQueue;
    private final BufferedOutputStream outputStream;
    private final Object queueLock;

    CommandWriter(BufferedOutputStream stream, Object lock) {
      pendingQueue = new ArrayList<OutgoingMessage>();
      outputStream = stream;
      queueLock = lock;
    }

    void sendCommand(String command) {
      sendCommandText(command, "");
    }

    void sendCommandText(String command, String appendix) {
      sendCommandWithCallback(command, appendix, null);
    }

    /**
     * With a null command only the appendix bytes go out and the tag is null, so such messages,
     * for example motion poses, are always appended and never replace one another. getBytes() uses
     * the platform default charset.
     */
    void sendCommandWithCallback(String command, String appendix, Action action) {
      queueMessage(command, (null == command ? appendix : command + appendix).getBytes(), action);
    }

    /**
     * Coalesces pending messages: every queued item with an equal tag and the same callback
     * reference is dropped, and the new message takes the place of the first one. For example,
     * queue [A1, B, A2] plus A3 becomes [A3, B]. notifyAll wakes the writer if it is waiting for
     * work.
     */
    void queueMessage(String tag, byte[] binary, Action action) {
      synchronized (pendingQueue) {
        int index = -1;
        if (null != tag) {
          List<OutgoingMessage> toRemove = new ArrayList<OutgoingMessage>();
          for (int i = 0; i < pendingQueue.size(); i ++) {
            OutgoingMessage item = pendingQueue.get(i);
            if (null != item.tag && item.tag.equals(tag) && action == item.callback) {
              if (-1 == index) {
                index = i;
              }
              toRemove.add(item);
            }
          }
          if (0 != toRemove.size())
            pendingQueue.removeAll(toRemove);
        }
        OutgoingMessage mess = new OutgoingMessage(tag, ByteBuffer.wrap(binary), action);
        if (-1 != index)
          pendingQueue.add(index, mess);
        else
          pendingQueue.add(mess);
        pendingQueue.notifyAll();
      }
    }

    /**
     * super.interrupt makes a pending wait() throw InterruptedException, which ends run; notifyAll
     * also wakes the thread if it is waiting on the queue.
     */
    @Override
    public void interrupt() {
      super.interrupt();

      synchronized (pendingQueue) {
        pendingQueue.notifyAll();
      }
    }

    @Override
    public void run() {
      while (!isInterrupted()) {
        try {
          synchronized (pendingQueue) {
            while (pendingQueue.isEmpty()) {
              pendingQueue.wait();
            }

            OutgoingMessage item = pendingQueue.get(0);
            pendingQueue.remove(0);
            byte[] message = item.payload.array();
            // replyReceived is cleared before the write, so a reply that arrives right after the
            // bytes leave is counted for this message and not erased afterwards.
            synchronized (queueLock) {
              replyReceived = false;
            }
            outputStream.write(message);
            outputStream.flush();
            // The callback runs on this thread right after the flush, before the reply arrives.
            // processImages uses this so that postAction follows the last pose.
            if (null != item.callback)
              item.callback.run();
          }

          // The wait for the reply happens outside the pendingQueue lock, so other threads can
          // keep queueing while a message is in flight.
          synchronized (queueLock) {
            while (!replyReceived)
              queueLock.wait();
          }
        } catch (InterruptedException ie) {
          Log.e(LOG_TAG, "Error when interrupting to send data to Explorer: ", ie);
          break;
        } catch (IOException ioe) {
          Log.e(LOG_TAG, "Error when writing data from Explorer: ", ioe);
          break;
        }
      }

      // The stream is closed whichever way the loop ended, interrupt or I/O error.
      try {
        outputStream.close();
      } catch (IOException e) {
        Log.e(LOG_TAG, "Error when closing the BufferedOutputStream: ", e);
      }
    }
  }

  private ConnectThread connectThread;

  /**
   * Owns the control socket and both worker threads. The lock object is handed to the writer and
   * the reader so they can share the replyReceived handshake.
   */
  class ConnectThread extends Thread {
    private InetAddress host;
    private int port;

    private Socket socket;

    private BufferedInputStream inputStream;
    private BufferedOutputStream outputStream;

    private CommandWriter writer;
    private ReplyReader reader;

    private final Object lock = new Object();

    /**
     * These delegates use writer, which is only assigned inside run after the socket opens.
     */
    void sendCommand(String command) {
      writer.sendCommand(command);
    }

    void sendCommandText(String command, String appendix) {
      writer.sendCommandText(command, appendix);
    }

    void sendCommandWithCallback(String command, String appendix, Action action) {
      writer.sendCommandWithCallback(command, appendix, action);
    }

    void queueMessage(String tag, byte[] binary, Action action) {
      writer.queueMessage(tag, binary, action);
    }

    ConnectThread(InetAddress host, int port) {
      this.host = host;
      this.port = port;
    }

    /**
     * Closing the socket makes the reader's blocking read fail, so readFully returns false and the
     * reader stops. The writer is interrupted out of its waits.
     */
    @Override
    public void interrupt() {
      super.interrupt();

      if (null != socket && !socket.isClosed()) {
        try {
          socket.close();
        } catch (IOException e) {
          Log.e(LOG_TAG, "Error when closing socket: ", e);
        }
      }

      if (null != writer)
        writer.interrupt();

      if (null != reader)
        reader.interrupt();
    }

    /**
     * Opens the socket, starts the writer and the reader, and requests status through onConnected.
     * It then waits for both threads to end before running onDisconnected. A failed connect goes
     * straight to onDisconnected.
     */
    @Override
    public void run() {
      try {
        socket = new Socket(host, port);
        if (socket != null) {
          outputStream = new BufferedOutputStream(socket.getOutputStream());
          inputStream = new BufferedInputStream(socket.getInputStream());

          writer = new CommandWriter(outputStream, lock);
          writer.start();

          reader = new ReplyReader(socket, inputStream, lock);
          reader.start();
        }
      } catch (IOException ioe) {
        Log.e(LOG_TAG, "Error when connecting to Explorer: ", ioe);
        onDisconnected();
        return;
      }

      onConnected();

      try {
        // The reader is joined first because it normally ends first, when the socket closes; the
        // writer may still be waiting for a reply until it is interrupted.
        reader.join();
        writer.join();
      } catch (InterruptedException ie) {
        Log.e(LOG_TAG, "Error, disconnect to Explorer when interrupting: ", ie);
      }

      onDisconnected();
    }
  }

  /**
   * Reads replies from the control socket and signals the writer after each recognised one.
   */
  class ReplyReader extends Thread {
    private Socket socket;
    private final BufferedInputStream inputStream;
    private final Object lock;

    ReplyReader(Socket socket, BufferedInputStream inputStream, Object lock) {
      this.socket = socket;
      this.inputStream = inputStream;
      this.lock = lock;
    }

    /**
     * Keeps reading until the array is full, since one read may return fewer bytes. For example, 8
     * wanted bytes may arrive as 5 then 3. It returns false on end of stream or on any exception,
     * such as the socket being closed by interrupt.
     */
    private boolean readFully(byte[] array) {
      try {
        int bytesToRead = array.length;
        int offset = 0;
        int readBytes;
        do {
          readBytes = this.inputStream.read(array, offset, bytesToRead);
          if (-1 == readBytes)
            return false;
          bytesToRead -= readBytes;
          offset += readBytes;
        } while (0 < bytesToRead);
      } catch (Exception e) {
        Log.e(LOG_TAG, e.toString());
        return false;
      }

      return true;
    }

    @Override
    public void interrupt() {
      super.interrupt();
    }

    /**
     * Each reply is a 4-byte type code followed by a body whose length comes from the chosen
     * Payload. An unknown code is only logged, so no body is read and the writer is not released;
     * the following four bytes are then taken as the next type code.
     */
    @Override
    public void run() {
      while (!isInterrupted()) {
        byte[] typeCodeBytes = new byte[4];
        if (!readFully(typeCodeBytes)) {
          interrupt();
          break;
        }
        int typeCode = ByteBuffer.wrap(typeCodeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        Payload response = null;
        switch (typeCode) {
          case typeCode0:
            response = new ResultReply(); break;
          case typeCode1:
            response = new ItemBlock(); break;
          case typeCode2:
            response = new PointBlock(); break;
          case typeCode3:
            response = new VersionReply(); break;
          case typeCode4:
            response = new CountReply(); break;
          case typeCode5:
            response = new ValueReply(); break;
          case typeCode6:
            response = new KeyBlock(); break;
          case typeCode7:
            response = new NamedReply(); break;
          case typeCode8:
            response = new ModeReply(); break;
          case typeCode9:
            response = new ErrorReply(); break;
          case typeCode10:
            response = new PairReply(); break;
          case typeCode11:
            response = new ConfigReply(); break;
          case typeCode12:
            response = new IntReply(); break;
          case typeCode13:
            response = new KeyReply(); break;
          default:
            Log.e(LOG_TAG, "*** unknown reply :" + typeCode);
        }
        if (null != response) {
          // The body is parsed and handled on this thread before the writer is released, so
          // handleReply sees each reply before the next command is sent.
          readFully(response.buffer);
          response.parse();
          handleReply(response);
          synchronized (lock) {
            replyReceived = true;
            // A single notify is enough because only the writer thread waits on this lock.
            lock.notify();
          }
        }
      }

      try {
        inputStream.close();
      } catch (IOException e) {
        Log.e(LOG_TAG, "Error when closing the BufferedOutputStream: ", e);
      }
    }
  }

  /**
   * The first command after connecting asks for status; the reply to it drives session set-up.
   */
  private void onConnected() {
    requestStatus();
  }

  /**
   * Cancels the heartbeat and watchdog timers before resetting, so neither fires on a dead
   * connection, and finally notifies listeners of detachment.
   */
  private void onDisconnected() {
    onInit();
    reset();

    try {
      connectThread.join();
    } catch (InterruptedException e) {
      Log.e(LOG_TAG, "error when waiting for disconncting end");
    }

    notifyDetached();
  }

  private InetAddress hostAddress;

  /**
   * Set and cleared by replies, setIntParamD and the busy timer; getFlag reports it unless a
   * motion is still being queued.
   */
  private boolean busy;
  /**
   * Handshake flag between CommandWriter and ReplyReader, always written while holding the
   * connection's lock object.
   */
  private boolean replyReceived;
  /**
   * Ids given to new UsageRecords, starting at 1, and sent with each $ml motion list.
   */
  private int nextUpdateId;

  /**
   * Maps the sorted step key of a motion list to its measured duration; guarded by synchronizing
   * on the map itself.
   */
  private Map<String, UsageRecord> updateRecords;

  /**
   * Both are raised while playRobotMotion builds and queues a motion list, and while either is set
   * getFlag reports busy.
   */
  private boolean motionPending;
  private boolean waitPending;

  /**
   * One uploaded image. The path field receives the hex dump of the packed bitmap from addImage,
   * and label holds the sprite path used for lookups by path.
   */
  class ImageEntry {
    private String id;
    private String path;
    private String label;
    private String name;

    private int widthValue;
    private int heightValue;
    private int slotX;
    private int slotY;
    private int dataSize;

    public ImageEntry(String id, String name, String path, String label, int width, int height,
                      int slotX, int slotY, int dataSize) {
      // Numeric fields start at -1 before being overwritten from the arguments.
      widthValue = heightValue = this.slotX = this.slotY = this.dataSize = -1;

      this.id = id;
      this.name = name;
      this.path = path;
      // A null or empty label becomes "XPM" followed by the id, so id "3" gives "XPM3"; addImage
      // then overwrites it with the path it was given.
      if (null == label || 0 == label.length())
        this.label = String.format("XPM%s", id);
      else
        this.label = label;

      widthValue = width;
      heightValue = height;
      this.slotX = slotX;
      this.slotY = slotY;
      this.dataSize = dataSize;
    }
  }

  /**
   * A run of image memory: x is the column, y the starting offset within it, and length the number
   * of bytes.
   */
  class Slot {
    public int x;
    public int y;
    public int length;

    Slot(int x, int y, int length) {
      this.x = x;
      this.y = y;
      this.length = length;
    }
  }

  /**
   * Splits image memory into columns of slotWidth bytes, with any remainder as a shorter final
   * column. For example, width 1024 and height 10240 give ten free slots at x 0..9, and height
   * 2500 gives two full slots plus one of 452 bytes at x 2. width must be positive because it is a
   * divisor.
   */
  class SlotAllocator {
    private int slotWidth;
    private int slotHeight;
    private ArrayList<Slot> usedSlots;
    private ArrayList<Slot> freeSlots;

    SlotAllocator(int width, int height) {
      usedSlots = new ArrayList<>();
      freeSlots = new ArrayList<>();

      slotWidth = width;
      slotHeight = height;
      int slotLen = slotHeight;
      int min = slotLen / slotWidth;
      for (int i = 0; i < min; i++) {
        Slot slot = new Slot(i, 0, width);
        freeSlots.add(slot);
        slotLen -= width;
      }
      if (slotLen > 0) {
        Slot slot = new Slot(min, 0, slotLen);
        freeSlots.add(slot);
      }
    }

    /**
     * Rebuilds the free list exactly as the constructor does and forgets every allocation.
     */
    public void resetSlots(int width, int height) {
      usedSlots.clear();
      freeSlots.clear();

      slotWidth = width;
      slotHeight = height;
      int slotLen = slotHeight;
      int min = slotLen / slotWidth;
      for (int i = 0; i < min; i++) {
        Slot slot = new Slot(i, 0, width);
        freeSlots.add(slot);
        slotLen -= width;
      }
      if (slotLen > 0) {
        Slot slot = new Slot(min, 0, slotLen);
        freeSlots.add(slot);
      }
    }

    /**
     * Best fit: free slots are sorted by ascending length and the first one long enough is taken.
     * A request equal to slotWidth uses the whole slot; otherwise the slot is split. For example,
     * asking 300 from (2,0,452) records (2,0,300) as used and leaves (2,300,152) free. x and y are
     * one-element output arrays.
     */
    public boolean takeSlot(int length, int[] x, int[] y) {
      if (0 == freeSlots.size())
        return false;

      Collections.sort(freeSlots, new Comparator<Slot>() {
        @Override
        public int compare(final Slot s1, final Slot s2) {
          return s1.length - s2.length;
        }
      });

      boolean fitSlot = false;
      for (int i = 0; i < freeSlots.size(); i ++) {
        Slot engine = freeSlots.get(i);
        if (engine.length >= length) {
          freeSlots.remove(engine);
          x[0] = engine.x;
          y[0] = engine.y;
          if (length == slotWidth)
            usedSlots.add(engine);
          else {
            Slot slot = new Slot(engine.x, engine.y, length);
            usedSlots.add(slot);
            slot = new Slot(engine.x, engine.y + length, engine.length - length);
            freeSlots.add(slot);
          }
          fitSlot = true;
          break;
        }
      }
      return fitSlot;
    }
  }

  /**
   * Keeps uploaded images by name and owns the slot allocator, which is created lazily by
   * initSlots. handleReply synchronizes on this object when it changes slot geometry.
   */
  class ImageStore {
    private Map<String, ImageEntry> imageEntries;
    private int idCounter;

    private SlotAllocator slotAllocator;

    /**
     * Pre-increment, so the first id handed out is 1; callers treat ids above 0 as existing
     * images.
     */
    private int nextId() {
      idCounter ++;
      return idCounter;
    }

    /**
     * Returns the stored string id parsed back to an int, or -1 when the name is absent.
     */
    public int getSlotIdByName(String name) {
      if (0 == imageEntries.size())
        return -1;

      if (null == imageEntries.get(name))
        return -1;
      return Integer.parseInt(imageEntries.get(name).id);
    }

    /**
     * The entry is keyed by name, which is the md5 argument in sendDitheredImage, so a second
     * image with the same name replaces the first. The label is set to path after construction.
     */
    public int addImage(String encoded, String path, String name, int id, int width, int height,
                        int slotX, int slotY, int dataSize) {
      String stringId = String.format("%d", id);
      ImageEntry entry = new ImageEntry(stringId, name, encoded, null, width, height, slotX, slotY, dataSize);
      entry.label = path;
      imageEntries.put(name, entry);
      return id;
    }

    /**
     * Only changes the allocator; existing ImageEntry records keep their old slot coordinates.
     */
    public void initSlots(int width, int height) {
      if (null == slotAllocator)
        slotAllocator = new SlotAllocator(width, height);
      else
        slotAllocator.resetSlots(width, height);
    }

    /**
     * Returns false until initSlots has created the allocator.
     */
    public  boolean allocateSlot(int width, int[] x, int[] y) {
      if (null != slotAllocator)
        return slotAllocator.takeSlot(width, x, y);

      return false;
    }

    /**
     * Linear scan comparing label with path, returning the first match in HashMap iteration order,
     * or -1.
     */
    public int getSlotIdByPath(String path) {
      if (0 == imageEntries.size())
        return -1;

      Iterator<Map.Entry<String, ImageEntry>> it = imageEntries.entrySet().iterator();
      while (it.hasNext()) {
        // Let's check if that value is we want.
        Map.Entry<String, ImageEntry> pair = it.next();
        ImageEntry entry = pair.getValue();
        if (entry.label.equals(path))
          return Integer.parseInt(entry.id);
      }

      return -1;
    }

    public ImageEntry getImageEntry(String name) {
      if (0 == imageEntries.size())
        return null;

      return imageEntries.get(name);
    }

    /**
     * Same scan as getSlotIdByPath, but returns the entry itself or null.
     */
    public ImageEntry findImageEntryByPath(String path) {
      if (0 == imageEntries.size())
        return null;

      Iterator<Map.Entry<String, ImageEntry>> it = imageEntries.entrySet().iterator();
      while (it.hasNext()) {
        // Let's check if that value is we want.
        Map.Entry<String, ImageEntry> pair = it.next();
        ImageEntry entry = pair.getValue();
        if (entry.label.equals(path))
          return entry;
      }

      return null;
    }

    /**
     * Removes only the map entry; the allocator still counts the entry's slot as used.
     */
    public boolean removeImage(String name) {
      if (0 == imageEntries.size())
        return false;

      ImageEntry entry = imageEntries.get(name);
      if (null != entry) {
        imageEntries.remove(name);
        return true;
      } else
        return false;
    }

    ImageStore() {
      imageEntries = new HashMap<>();
      idCounter = 0;
    }
  }

  /**
   * One byte per pixel, 0 or 1, holding the dithered image. At 8192 bytes it exactly fits 128×64,
   * the default display size in sendXpm.
   */
  private byte[] pixelBuffer;
  /**
   * Display size from the last ConfigReply. While either is 0, sendXpm and sendDitheredImage use
   * their short command forms.
   */
  private int imageWidth;
  private int imageHeight;
  private ImageStore imageStore;

  /**
   * Returns 1 << bit when the pixel is 1 and 0 otherwise. For example, pixel 1 at bit 7 gives
   * (byte)0x80, which is negative as a byte but ORs into the right position.
   */
  private byte bitForIndex(byte pixel, int bit) {
    byte result = (byte)0;
    if (1 == pixel) {
      if (bit > 0)
        result = (byte)(1 << bit);
      else
        result = (byte)1;
    }
    return result;
  }

  /**
   * Draws the source scaled into a width×height ARGB_8888 bitmap through a colour matrix with
   * saturation 0, which gives a gray copy at the target size.
   */
  private Bitmap toGrayscale(Bitmap bmpOriginal, int width, int height) {
    Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmpGrayscale);
    Paint paint = new Paint();
    ColorMatrix cm = new ColorMatrix();
    cm.setSaturation(0);
    ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
    paint.setColorFilter(f);
    c.drawBitmap(bmpOriginal, new Rect(0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight()),
        new Rect(0, 0, width, height), paint);
    return bmpGrayscale;
  }

  /**
   * Returns exactly n characters, padding with spaces or truncating. For example, ("wave", 6)
   * gives "wave  " and a 25-character name with n 20 keeps its first 20.
   */
  private String padRight(String s, int n) {
    String result = "";
    if (s.length() < n) {
      int delta = n - s.length();
      StringBuilder sb = new StringBuilder(new String(new char[delta]).replace('\0', ' '));
      result = s + sb;
    } else {
      if (s.length() > n) {
        result = s.substring(0, n);
      } else
        result = s;
    }
    return result;
  }

  /**
   * Renders the bitmap to one bit per pixel and queues it in blocks. Steps: check the size,
   * allocate a slot, scale to gray, dither with error diffusion, pack eight pixels per byte, send
   * rows in chunks of at most 64 bytes, and store the hex dump in imageStore.
   */
  private boolean sendDitheredImage(Bitmap bmp, String path, String md5, int id, int width,
                                    int height, String commandFormat) {
    boolean result = true;
    int x = 0;
    int y = 0;

    // Non-positive sizes are rejected before anything is allocated.
    if (width <= 0 || height <= 0)
      return false;
    // Bytes per row, rounded up: width 128 gives 16. The 64-byte limit matches the line buffer,
    // and the second test keeps the pixel-per-byte image inside pixelBuffer.
    long rowBytes = ((long) width + 7) / 8;
    if (rowBytes > 64 || rowBytes * 8 * height > pixelBuffer.length)
      return false;

    // Total packed bytes, which is the slot length requested. For example, 128×64 gives 16×64 =
    // 1024, a whole 1024-byte column.
    int bmpSize = (int) Math.ceil(width / 8.0f) *  height;

    int[] xx = new int[1];
    int[] yy = new int[1];
    // Nothing is drawn or sent unless a slot is free.
    boolean takeResult = imageStore.allocateSlot(bmpSize, xx, yy);
    if (!takeResult)
      return false;

    x = xx[0];
    y = yy[0];

    Bitmap convertedImage = toGrayscale(bmp, width, height);
    if (null == convertedImage)
      return false;

    // Accumulated diffusion error for each pixel, starting at 0 and added to the pixel's gray
    // level before thresholding.
    int[] gsArray = new int[width * height];
    StringBuilder sb = new StringBuilder();
    // Collects packed bytes across rows until a block is sent; yLength counts how many are filled.
    byte[] line = new byte[64];
    // Cleared so that pixels from an earlier, larger image cannot leak into this one.
    Arrays.fill(pixelBuffer, (byte)0);
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int pixel = convertedImage.getPixel(col,row);
        int R = Color.red(pixel);
        int G = Color.green(pixel);
        int B = Color.blue(pixel);
        int index = row * width + col;
        // Grayscale
        int gray = gsArray[index] + (int)((R * 0.2989) + (G * 0.587) + (B * 0.114));
        // Dithering
        int newPixel;
        // gray is the pixel's weighted RGB sum plus any error pushed onto it earlier. Values below
        // 128 become black (0), the rest white (1).
        if (gray < 128) {
          pixelBuffer[index] = (byte)0;
          newPixel = 0;
        } else {
          newPixel = 255;
          pixelBuffer[index] = (byte)1;
        }
        // The error is split in sixteenths: 7 to the right, 3 below-left, 5 below and 1
        // below-right. For example, gray 100 set to 0 gives error 6.25, so the neighbours get +43,
        // +18, +31 and +6 after truncation.
        float error = (gray - newPixel) / 16.0f;
        // Each guard keeps the spread inside the image, so edge pixels simply drop the share that
        // would fall outside.
        if (col < width - 1) {
          gsArray[index + 1] = gsArray[index + 1] + (int) (7.0f * error);
        }
        if (col > 0 && row < height - 1) {
          gsArray[index + width - 1] = gsArray[index + width - 1] + (int) (3.0f * error);
        }
        if (row < height - 1) {
          gsArray[index + width] = gsArray[index + width] + (int) (5.0f * error);
        }
        if (row < height - 1 && col < width - 1) {
          gsArray[index + width + 1] = gsArray[index + width + 1] + (int) error;
        }
      }
    }

    // Same per-row byte count as bmpSize uses, which is how the code decides whether another row
    // still fits in the 64-byte line.
    int bytesPerLine = (int) Math.ceil(width / 8.0f);
    int blockY = y;
    int yStart = 0;
    int yLength = 0;
    int lineNumber = 0;
    byte b;
    int blockHeight = 0;
    int row;
    for (row = 0; row < height; row++) {
      // Each byte takes eight consecutive pixels, with the leftmost in the most significant bit.
      for (int col = 0; col < width; col += 8) {
        int base = row * width + col;
        b = (byte)(bitForIndex(pixelBuffer[base], 7) | bitForIndex(pixelBuffer[base + 1], 6) |
            bitForIndex(pixelBuffer[base + 2], 5) | bitForIndex(pixelBuffer[base + 3], 4) |
            bitForIndex(pixelBuffer[base + 4], 3) | bitForIndex(pixelBuffer[base + 5], 2) |
            bitForIndex(pixelBuffer[base + 6], 1) | bitForIndex(pixelBuffer[base + 7], 0));
        line[yLength] = b;
        yLength++;
        sb.append(String.format("%02x",b));
      }

      // A block is sent when the line is full or the next row would overflow it. For width 128
      // that happens after every four rows (64 bytes): lineNumber 4, blockHeight 64, and blockY
      // advances by 64, so 64 rows go out as 16 commands.
      if (64 == yLength || yLength + bytesPerLine > 64) {
        lineNumber = row - yStart + 1;
        blockHeight = lineNumber * bytesPerLine;
        // With a known display size the full format is used, for example x 0, blockY 0, yStart 0,
        // width 128, four rows and 64 bytes give ">sx0000000000080040040". Without one, a short
        // form carries only the id and the start row.
        String commandText = !(0 == imageWidth || 0 == imageHeight) ?
            String.format(commandFormat, x, blockY, yStart, width, lineNumber, blockHeight) :
            String.format(">sx0%02x%02x%02x", id, 0, yStart);
        sendCommandWithData(commandText, line);
        yLength = 0;
        blockY = blockY + blockHeight;
        yStart = row + 1;
      }
    }

    // Sends rows left over after the last full block. When no block was sent earlier, yStart is 0
    // and row equals height, so lineNumber is the whole height.
    if (yLength > 0) {
      if (0 == yStart)
        lineNumber = row - yStart;
      else
        lineNumber = row - yStart + 1;
      String commandText = String.format(commandFormat, x, blockY, yStart, width, lineNumber, blockHeight);
      sendCommandWithData(commandText, line);
    }

    // The stored name is the md5 argument and the label is path, so later lookups by either can
    // find this slot.
    if (sb.length() > 0)
      imageStore.addImage(sb.toString(), path, md5, id, width, height, x, y, bmpSize);
    return result;
  }

  /**
   * Timing for one motion list: the id sent in its $ml commands, the start of the latest run and
   * the averaged duration in milliseconds.
   */
  class UsageRecord {
    public int id;
    public long duration;
    public long startTime;
  }

  /**
   * Schedules two one-shot timers: a >hb heartbeat after 3 s and a full reset after 15 s.
   * restartSession cancels and reschedules both after each handled reply, so the watchdog fires
   * only after 15 s with no handled reply.
   */
  private void resetTimers() {
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        sendRaw(">hb");
      }
    };
    heartbeatTimer = new Timer();
    heartbeatTimer.schedule(task, 3000);
    task = new TimerTask() {
      @Override
      public void run() {
        ExplorerRobot.this.reset();
      }
    };
    watchdogTimer = new Timer();
    watchdogTimer.schedule(task, 15000);
  }

  private Timer heartbeatTimer;
  private Timer watchdogTimer;
  private Timer busyTimer;

  @Override
  public void onRobotConnected(String string) {
    notifyConnected();
  }

  /**
   * Maps caller indices to robot indices: 1..9 become 0..8, 10..18 become 12..20, and everything
   * else is -1, which callers report as InvalidParameters. For example, 10 maps to 12 and 18 to
   * 20.
   */
  private int mapIndex(int index) {
    if (index > 0 && index <= 9)
      return index - 1;
    else if (index > 9 && index <= 18)
      return index + 2;
    else
      return -1;
  }

  /**
   * Tenths of a unit clamped to the 16-bit signed range. For example, 12.34 gives 123 and 4000
   * gives 32767.
   */
  private int toFixedPoint(float ang) {
    int out;
    if ((ang * 10.0f) > 32767)
      out = 32767;
    else if ((ang * 10.0f) < -32768)
      out = -32768;
    else
      out = (int)(ang * 10.0f);
    return out;
  }

  /**
   * Formats eight hex digits and keeps the last width of them. For example, (300, 3) gives "12c"
   * and (-5, 3) gives "ffb". width must lie between 0 and 8 for substring to work.
   */
  private String toHexFixedWidth(int length, int width) {
    return String.format("%08x", length).substring(8 - width);
  }

  /**
   * Sends the UTF-8 bytes of one chunk after a >st header that holds their byte count in two hex
   * digits.
   */
  private void sendTextChunk(String chunk) {
    Arrays.fill(textBuffer, (byte) 0);
    byte[] payload = chunk.getBytes(StandardCharsets.UTF_8);
    System.arraycopy(payload, 0, textBuffer, 0, Math.min(payload.length, textBuffer.length));
    sendCommandWithData(String.format(">st%02x", payload.length), payload);
  }

  private void sendRaw(String command) {
    connectThread.sendCommand(command);
  }

  /**
   * Replaces any earlier busy timer with one that clears busy after delay ms, the expected run
   * time of a repeated motion list.
   */
  private void startBusyTimer(long delay) {
    cancelBusyTimer();
    busyTimer = new Timer();
    busyTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        busy = false;
      }
    }, delay);
  }

  /**
   * The instanceof tests are not exclusive: an ExtendedPairValue is also an ExtendedPair and an
   * IntPair, so it feeds all four arrays. SparseIntArray.append works like put when keys do not
   * arrive in increasing order, so repeated ids overwrite the old values.
   */
  private void applyValues(IntPair[] items) {
    for (IntPair item : items) {
      if (item instanceof ExtendedPairValue) {
        ExtendedPairValue valueItem = (ExtendedPairValue) item;
        synchronized (boolValues) {
          boolValues.append(valueItem.id, valueItem.extraValue == 1);
        }
      }
      if (item instanceof ExtendedPair) {
        ExtendedPair pairItem = (ExtendedPair) item;
        synchronized (secondaryValues) {
          secondaryValues.append(pairItem.id, pairItem.firstValue);
        }
        synchronized (tertiaryValues) {
          tertiaryValues.append(pairItem.id, pairItem.secondValue);
        }
      }
      synchronized (intValues) {
        intValues.append(item.id, item.value);
      }
    }
  }

  /**
   * Runs on the reader thread for every recognised reply. The version fields are read for any
   * VersionReply subclass, and ModeReply and ConfigReply then add flags, names and session set-up.
   * After any branch, restartSession reschedules the timers.
   */
  private void handleReply(Payload response) {
    if (response instanceof VersionReply) {
      VersionReply vr = (VersionReply)response;
      deviceId = vr.getFirstName();
      versionMajor = vr.major;
      versionMinor = vr.minor;
      versionPatch = vr.patch;

      if (response instanceof ModeReply) {
        ModeReply mr = (ModeReply)response;

        // Bits 0, 2 and 4 of valueInt become featureFlag0, featureFlag2 and busy.
        featureFlag0 = BigInteger.valueOf(mr.valueInt).testBit(0);
        featureFlag2 = BigInteger.valueOf(mr.valueInt).testBit(2);

        busy = BigInteger.valueOf(mr.valueInt).testBit(4);

        rotation = mr.modeByte;

        if (BigInteger.valueOf(mr.valueInt).testBit(32)) {
          orientation2 = 2;
        }
        else
          orientation2 = 0;

        deviceName = mr.getName();

        // A ModeReply starts the session without SRP, so sessionKey is left unchanged.
        initSession(false);

        // Fixed geometry of 1024-byte columns over 10240 bytes, which gives ten slots and drops
        // any earlier allocation.
        synchronized (imageStore) {
          imageStore.initSlots(1024,10240);
        }
      } else if (response instanceof ConfigReply) {
        ConfigReply cr = (ConfigReply)response;

        featureFlag0 = BigInteger.valueOf(cr.valueInt).testBit(0);
        featureFlag2 = BigInteger.valueOf(cr.valueInt).testBit(2);

        busy = BigInteger.valueOf(cr.valueInt).testBit(4);

        rotation = cr.flagByte;

        // Bit 5 selects orientation 2, and bit 6 selects the stream mode that initSession applies
        // later.
        if (BigInteger.valueOf(cr.valueInt).testBit(5))
          orientation2 = 2;
        else
          orientation2 = 0;

        if (BigInteger.valueOf(cr.valueInt).testBit(6))
          streamMode = 1;
        else
          streamMode = 0;

        deviceName = cr.getName();

        // Checks the reported name and answers the challenge bytes before the slot geometry is
        // updated.
        handleSrpChallenge(deviceName, cr.dataBytes);

        // The quality and frame-rate fields are used as the slot width and total length for image
        // memory. For example, 1024 and 10240 give ten slots.
        synchronized (imageStore) {
          imageWidth = cr.widthValue;
          imageHeight = cr.heightValue;
          imageStore.initSlots(cr.qualityValue, cr.frameRateValue);
        }
      }
    } else if (response instanceof ItemBlock) {
      // A KeyBlock is also a PointBlock and an ItemBlock, so its entries pass through applyValues
      // here and again below, storing the same values twice.
      if (response instanceof KeyBlock) {
        applyValues(((KeyBlock) response).items);
      } else if (response instanceof PointBlock) {
        applyValues(((PointBlock) response).items);
      }

      applyValues(((ItemBlock)response).items);

      notifyTick();
    } else if (response instanceof ErrorReply) {
      // A code equal to streamPort starts the video thread. This is posted to the main handler,
      // and the null check there keeps the thread to a single instance.
      if (((ErrorReply) response).errorCode == streamPort) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            if (null != videoThread)
             return;
            videoThread = new VideoStreamThread();
            if (null != videoThread) {
              videoThread.configure(hostAddress, streamPort);
              videoThread.start();
            }
          }
        });
      }
    } else if (response instanceof PairReply) {
      PairReply pr = (PairReply)response;
      // A zero second value ends the run of the motion list whose record id equals pairFirst: busy
      // clears and the elapsed time updates that record. Any other value marks the robot as busy.
      if (0 == pr.pairSecond) {
        busy = false;
        synchronized (updateRecords) {
          if (updateRecords.size() > 0) {
            Iterator<Map.Entry<String, UsageRecord>> it = updateRecords.entrySet().iterator();

            while (it.hasNext()) {
              // Let's check if that value is we want.
              Map.Entry<String, UsageRecord> pair = it.next();
              UsageRecord queryRecord = pair.getValue();
              if (pr.pairFirst == queryRecord.id) {
                Date endDate = new Date();
                // The first run stores the raw elapsed time; later runs average it with the stored
                // value. For example, 2000 ms stored and a 3000 ms run give 2500.
                if (queryRecord.duration > 0) {
                  // An early completion also cancels the pending busy timer.
                  cancelBusyTimer();
                  long diff = endDate.getTime() - queryRecord.startTime;
                  queryRecord.duration = (long) ((queryRecord.duration + diff) * 0.5);
                } else {
                  queryRecord.duration = endDate.getTime() - queryRecord.startTime;
                }
              }
            }
          }
        }
      } else {
        motionPending = false;
        busy = true;
      }
    } else if (response instanceof IntReply) {
      // A value of 1 starts the authenticated session, which fetches the SRP session key. Any
      // other value resets the connection on the main thread.
      IntReply stateReply = (IntReply)response;
      if (1 == stateReply.value) {
        initSession(true);
      } else {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            ExplorerRobot.this.reset();
          }
        });
      }
    } else if (response instanceof KeyReply) {
      KeyReply keyReply = (KeyReply)response;
      // Key down marks the robot busy and clears motionPending; key up clears busy.
      if (keyReply.keyDown) {
        motionPending = false;
        busy = true;
      } else
        busy = false;
      // Only listeners that are RobotEventListener receive the character, and the list is locked
      // while they are called.
      synchronized (listeners) {
        for (RobotListener listener : listeners) {
          if (listener instanceof RobotEventListener) {
            ((RobotEventListener) listener).onCharEvent(keyReply.keyChar);
          }
        }
      }
    } else if (response instanceof ResultReply) {
      ResultReply reply = (ResultReply)response;
      if (0 == reply.result)
        busy = false;
      else {
        motionPending = false;
        busy = true;
      }
    }
    restartSession();
  }

  /**
   * Header formats for image blocks: sendXpm uses the first and createXpm the second. The
   * arguments are x and start row in two hex digits, block offset in four, start row, width and
   * row count in two each, and byte count in four.
   */
  private final String bitmapCommandFormat = ">sx0%02x%04x00%02x%02x%02x%04x";
  private final String scaledBitmapCommandFormat = ">sx3%02x%04x00%02x%02x%02x%04x";

  @Override
  public RobotStatus setParam(int gestureId) {
    // Stores gestureId little-endian, for example 0x0A0B0C0D becomes 0D 0C 0B 0A. setBoolD later
    // sends these four bytes in its >vi1 command.
    rawValueBytes[0] = (byte)(gestureId & 0xff);
    rawValueBytes[1] = (byte)((gestureId >> 8) & 0xff);
    rawValueBytes[2] = (byte)((gestureId >> 16) & 0xff);
    rawValueBytes[3] = (byte)((gestureId >> 24) & 0xff);

    return RobotStatus.None;
  }

  private byte[] rawValueBytes = new byte[]{0x00, 0x00, 0x00, 0x00};

  /**
   * Adds val in tenths to the value cached for this index and sends the sum. For example, index 1
   * with cached 100 and val 2.5 sends 125 as "$an00" + "07d". It passes the unmapped index on
   * because setParamInts maps it again.
   */
  @Override
  public RobotStatus setParamFloat(int index, float val) {
    int pairIndex = mapIndex(index);
    if (-1 != pairIndex) {
      setParamInts(index, intValues.get(pairIndex) + (int) (val * 10.0f));
      return RobotStatus.None;
    }
    return RobotStatus.InvalidParameters;
  }

  @Override
  public RobotStatus setParamInts(int index, int val) {
    int pairIndex = mapIndex(index);
    if (-1 != pairIndex) {
      // Three hex digits carry the value, for example 300 becomes "12c"; negative values keep
      // their low 12 bits.
      String value = toHexFixedWidth(val, 3);
      sendCommandText(String.format("$an%02x", pairIndex), value);
      return RobotStatus.None;
    }
    return RobotStatus.InvalidParameters;
  }

  @Override
  public RobotStatus getPlayingMotion(boolean[] out) {
    out[0] = featureFlag0;
    return RobotStatus.None;
  }

  /**
   * Reads a raw byte stream from a second socket, cuts out JPEG images between the FF D8 and FF D9
   * markers, decodes them, applies the configured rotations and flips, and passes each frame to
   * processFrame.
   */
  class VideoStreamThread extends Thread {
    private Socket socket;
    private BufferedInputStream inputStream;

    private InetAddress address;
    private int port;

    private byte[] startMarker;
    private byte[] endMarker;
    private byte[] frameBuffer;
    private byte[] readBuffer;
    private byte[] jpegBuffer;

    private int frameLength = 0;
    private int startOffset = -1;
    private int jpegLength = 0;

    /**
     * Two states: while startOffset is negative it looks for a start marker in the new bytes, and
     * once one is found it appends incoming data to frameBuffer. Overflowing the buffer drops
     * everything. Otherwise, after the start it searches for the end marker, copies a complete
     * image into jpegBuffer and returns true.
     */
    private boolean appendData(byte[] buf2, int dataLen) {
      boolean result = false;

      if (startOffset < 0) {
        int ndx = indexOfMarker(buf2, frameLength, dataLen, startMarker);
        if (ndx >= 0) {
          // Only the bytes from the start marker onward are kept, and they are placed at
          // frameBuffer[0], which is why startOffset is set to 0.
          int starter = dataLen - ndx;
          if (starter < frameBuffer.length) {
            System.arraycopy(buf2, ndx, frameBuffer, 0, starter);
            startOffset = 0;
          }
          frameLength = starter;
        }
      } else {
        // Data that would not fit is not copied, but frameLength still grows, so the check below
        // resets the buffers.
        if (frameLength + dataLen < frameBuffer.length)
          System.arraycopy(buf2, 0, frameBuffer, frameLength, dataLen);
        frameLength += dataLen;
      }

      if (frameLength >= frameBuffer.length) {
        resetBuffers();
      } else {
        if (startOffset >= 0) {
          // The end-marker search starts after the start marker, so FF D8 cannot be mistaken for a
          // frame end.
          int start = startOffset + startMarker.length;
          int ndx = indexOfMarker(frameBuffer, start, frameLength - start, endMarker);
          if (ndx >= 0) {
            // Length including the two end-marker bytes. For example, an end marker at index 5000
            // gives jpegLength 5002.
            jpegLength = ndx - startOffset + endMarker.length;

            System.arraycopy(frameBuffer, startOffset, jpegBuffer, 0, jpegLength);

            result = true;

            // If bytes follow the image and contain another start marker, that partial frame is
            // moved to the front through readBuffer and kept. Without one, everything is
            // discarded.
            if (jpegLength != frameLength) {
              int ndx2 = indexOfMarker(frameBuffer, jpegLength, frameLength - jpegLength,
                  startMarker);
              if (ndx2 >= 0) {
                int starter = frameLength - ndx2;
                System.arraycopy(frameBuffer, ndx2, readBuffer, 0, starter);
                resetBuffers();
                System.arraycopy(readBuffer, 0, frameBuffer, 0, starter);
                frameLength = starter;
                startOffset = 0;
              }
              else
                resetBuffers();
            }
          }
        }
      }

      return result;
    }

    /**
     * Returns the index of the first complete marker match within [offset, offset+len), or -1. It
     * needs len non-zero and offset+len strictly below the buffer length. For example, FF D8 at
     * indices 10 and 11 returns 10.
     */
    public int indexOfMarker(byte[] buf, int offset, int len, byte[] marker) {
      int result = -1;

      int maxOffset = offset + len;
      if (maxOffset < buf.length && len != 0) {
        int sindex = 0;

        int index;
        for (index = offset; index < maxOffset; index++) {
          // After a mismatch partway through the marker the match restarts, and the current byte
          // is then compared again with the first marker byte.
          if (sindex > 0 && marker[sindex] != buf[index])
            sindex = 0;

          if (marker[sindex] == buf[index]) {
            sindex++;
          }

          if (sindex == marker.length) {
            result = index - marker.length + 1;
            break;
          }
        }
      }

      return result;
    }

    /**
     * Decodes the collected image and applies each VideoTransform in list order while holding the
     * list lock; each step creates a new bitmap. Undecodable data is skipped.
     */
    private void decodeFrame() {
      if (0 == jpegLength)
        return;

      Bitmap bmp = BitmapFactory.decodeByteArray(jpegBuffer, 0, jpegLength);
      if (null != bmp) {
        synchronized (videoTransforms) {
          for (VideoTransform transform : videoTransforms) {
            if (VideoTransform.CW90 == transform) {
              Matrix matrix = new Matrix();
              matrix.postRotate(90);
              bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                  matrix, true);
            } else if (VideoTransform.CW180 == transform) {
              Matrix matrix = new Matrix();
              matrix.postRotate(180);
              bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                  matrix, true);
            } else if (VideoTransform.CW270 == transform) {
              Matrix matrix = new Matrix();
              matrix.postRotate(270);
              bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                  matrix, true);
            } else if (VideoTransform.H_FLIP == transform) {
              Matrix matrix = new Matrix();
              matrix.preScale(-1.0f, 1.0f);
              bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                  matrix, true);
            } else if (VideoTransform.V_FLIP == transform) {
              Matrix matrix = new Matrix();
              matrix.preScale(1.0f, -1.0f);
              bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                  matrix, true);
            }
          }
        }
        processFrame(bmp);
      }
    }

    /**
     * Closes any open stream socket and stores the new target; the socket itself is opened in run.
     */
    public void configure(InetAddress host, int port) {
      if (isConnected())
        closeStreamSocket();

      address = host;
      this.port = port;
    }

    public boolean isConnected() {
      boolean result = false;
      if (null != socket) {
        result = socket.isConnected();
      }

      return result;
    }

    /**
     * Closes the stream before the socket and nulls both, so a later isConnected reports false.
     */
    private void closeStreamSocket() {
      try {
        if (inputStream != null) {
          inputStream.close();
          inputStream = null;
        }
        if (socket != null) {
          if (!socket.isClosed()) {
            socket.close();
          }
          socket = null;
        }
      } catch (IOException ioe) {
        Log.e(LOG_TAG, "Error when closing streaming socket: " + ioe);
      }
    }

    /**
     * Returns to the searching state and zeroes the frame buffer.
     */
    private void resetBuffers() {
      frameLength = 0;
      startOffset = -1;
      Arrays.fill(frameBuffer, (byte) 0);
    }

    @Override
    public void interrupt() {
      super.interrupt();
    }

    @Override
    public void run() {
      // Standard JPEG start and end markers. The three buffers are 1 MiB each, which bounds the
      // size of any single image.
      startMarker = new byte[] {(byte)0xFF, (byte)0xD8};
      endMarker = new byte[] {(byte)0xFF, (byte)0xD9};
      // frame buffer
      frameBuffer = new byte[1048576];
      // read buffer
      readBuffer = new byte[1048576];
      // jpeg buffer
      jpegBuffer = new byte[1048576];

      try {
        socket = new Socket(address, port);
        if (null != socket) {
          inputStream = new BufferedInputStream(socket.getInputStream());
        }
      } catch (IOException ioe) {
        Log.e(LOG_TAG, "Unable to create video streaming socket: ", ioe);
        return;
      }

      int bytesReceived;
      while (!isInterrupted()) {
        try {
          // read is only called when bytes are already available, so the loop keeps checking
          // isInterrupted instead of blocking; while the stream is idle it spins.
          if (inputStream.available() > 0) {
            bytesReceived = inputStream.read(readBuffer, 0, readBuffer.length);
            if (bytesReceived > 0) {
              if (appendData(readBuffer, bytesReceived)) {
                decodeFrame();
              }
            }
          }
        } catch (IOException ioe) {
          Log.e(LOG_TAG, "Error while receiving video streaming packet: ", ioe);
          break;
        }
      }

      // Reached on interrupt or I/O error, so the socket is released either way.
      closeStreamSocket();
    }
  }

  /**
   * Created only by the ErrorReply branch of handleReply and cleared when setBoolD stops
   * streaming.
   */
  private VideoStreamThread videoThread;

  @Override
  public RobotStatus setIntIntBool(int gestureId, int choice, boolean arg2) {
    // Sends ">ho" with the mapped index and three hex digits of choice, and caches choice in
    // intValues so reads see it before the robot reports back. For example, gestureId 2 with
    // choice 45 sends ">ho01" + "02d".
    int pairIndex = mapIndex(gestureId);
    if (-1 != pairIndex) {
      String value = toHexFixedWidth(choice, 3);
      sendCommandText(String.format(">ho%02x", pairIndex), value);
      synchronized (intValues) {
        intValues.append(pairIndex, choice);
      }
      if (arg2)
        requestJobState();
      return RobotStatus.None;
    }
    return RobotStatus.InvalidParameters;
  }

  /**
   * Reads the cached value for the mapped index; an index never reported reads as 0, the
   * SparseIntArray default.
   */
  @Override
  public RobotStatus setIntArrayAt(int index, int[] intVal) {
    int mapId = mapIndex(index);
    if (-1 == mapId)
      return RobotStatus.InvalidParameters;
    synchronized (intValues) {
      intVal[0] = intValues.get(mapId);
    }
    return RobotStatus.None;
  }

  /**
   * Boolean counterpart of setIntArrayAt; unknown indices read as false.
   */
  @Override
  public RobotStatus setBoolArrayAt(int index, boolean[] boolVal) {
    int mapId = mapIndex(index);
    if (-1 == mapId)
      return RobotStatus.InvalidParameters;
    synchronized (boolValues) {
      boolVal[0] = boolValues.get(mapId);
    }
    return RobotStatus.None;
  }

  /**
   * Starting sends ">vi1", the four bytes stored by setParam and the port in four hex digits, for
   * example port 8080 gives "1f90". The stream thread starts only when an ErrorReply carrying that
   * port arrives. Stopping interrupts a connected thread and sends ">vi0" with zero fields. The
   * flag makes repeated calls no-ops.
   */
  @Override
  protected RobotStatus setBoolD(boolean val) {
    if (val) {
      if (!videoStreaming) {
        videoStreaming = true;
        sendRaw(String.format(">vi1%02x%02x%02x%02x%04x",
            rawValueBytes[0] & 0xff,
            rawValueBytes[1] & 0xff,
            rawValueBytes[2] & 0xff,
            rawValueBytes[3] & 0xff,
            streamPort & 0xffff));
      }
    } else {
      if (videoStreaming) {
        videoStreaming = false;
        if (null != videoThread && videoThread.isConnected()) {
          videoThread.interrupt();
          videoThread = null;
        }
        sendRaw(String.format(">vi0%02x%02x%02x%02x%04x", 0, 0, 0, 0,0));
      }
    }
    return RobotStatus.None;
  }

  @Override
  public RobotStatus setIntParamE(int val) {
    // Only 1..11 are sent, as one hex digit from 1 to b, followed by a status request.
    if (val >= 1 && val <= 11) {
      sendCommandText(">ac", String.format("%x", val));
      requestStatus();
      return RobotStatus.None;
    }
    return RobotStatus.InvalidParameters;
  }

  @Override
  public RobotStatus setStringE(String name) {
    // Requires a non-empty name of at most 14 UTF-8 bytes, so its 16-byte field keeps a zero
    // terminator. The other three fields get the 13-byte "INVALID_VALUE", and the 64-byte record
    // is sent after ">si".
    if (0 != name.length()) {
      byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
      if (nameBytes.length < 15) {
        NamedRecord nr = new NamedRecord();
        System.arraycopy(nameBytes, 0, nr.firstName,0, nameBytes.length);
        nameBytes = "INVALID_VALUE".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(nameBytes, 0, nr.secondName,0, nameBytes.length);
        System.arraycopy(nameBytes, 0, nr.thirdName,0, nameBytes.length);
        System.arraycopy(nameBytes, 0, nr.fourthName,0, nameBytes.length);
        nr.serialize();
        sendCommandWithData(">si", nr.buffer);
        requestStatus();
        return RobotStatus.None;
      }
    }
    return RobotStatus.InvalidParameters;
  }

  @Override
  public RobotStatus setBoolB(boolean val) {
    // The command is only sent when the value changes, with 1 meaning inverted.
    if (val != invertColors) {
      invertColors = val;
      sendCommandText(">ih", String.format("%01x", invertColors ? 1 : 0));
    }
    return RobotStatus.None;
  }

  @Override
  public RobotStatus setIntBoolB(int mode, boolean allowed) {
    int pairIndex = mapIndex(mode);
    if (-1 == pairIndex)
      return RobotStatus.InvalidParameters;
    // One hex digit, 0 or 1, follows ">jf" and the mapped index. The cached flag is updated at
    // once and the job state is then refreshed.
    String value = toHexFixedWidth(allowed ? 1 : 0, 1);
    sendCommandText(String.format(">jf%02x", pairIndex), value);
    synchronized (boolValues) {
      boolValues.append(pairIndex, allowed);
    }
    requestJobState();
    return RobotStatus.None;
  }

  @Override
  public RobotStatus setIntArrayB(int aspect, int[] intVal) {
    int mapId = mapIndex(aspect);
    if (-1 == mapId)
      return RobotStatus.InvalidParameters;
    synchronized (secondaryValues) {
      intVal[0] = secondaryValues.get(mapId);
    }

    return RobotStatus.None;
  }

  @Override
  public RobotStatus setIntParamB(int val) {
    // %01x sets a minimum width only, so values above 15 produce more than one digit.
    orientation2 = val;
    sendRaw(String.format(">or%01x", orientation2));
    return RobotStatus.None;
  }

  @Override
  protected RobotStatus setIntParamF(int val) {
    // The port cannot change while streaming, because the running >vi1 request and the ErrorReply
    // comparison both use streamPort.
    if (videoStreaming || val < 0)
      return RobotStatus.None;
    streamPort = val;
    return RobotStatus.None;
  }

  @Override
  protected RobotStatus setIntParamG(int index) {
    // Only 1..30 is sent, and only while not streaming; the method returns NotImplemented even
    // after sending.
    if (videoStreaming || index <= 0 || index > 30)
      return RobotStatus.None;

    sendRaw(String.format(">vf%04x", index));
    return RobotStatus.NotImplemented;
  }

  /**
   * Negative values are ignored; otherwise the value goes out as four hex digits and
   * NotImplemented is returned, as in the three methods that follow.
   */
  @Override
  protected RobotStatus setIntParamH(int val) {
    if (val < 0)
      return RobotStatus.None;

    sendRaw(String.format(">vb%04x", val));
    return RobotStatus.NotImplemented;
  }

  @Override
  protected RobotStatus setIntParamI(int val) {
    if (val < 0)
      return RobotStatus.None;

    sendRaw(String.format(">vc%04x", val));
    return RobotStatus.NotImplemented;
  }

  @Override
  protected RobotStatus setIntParamJ(int val) {
    if (val < 0)
      return RobotStatus.None;

    sendRaw(String.format(">vs%04x", val));
    return RobotStatus.NotImplemented;
  }

  @Override
  protected RobotStatus setIntParamK(int val) {
    if (val < 0)
      return RobotStatus.None;

    sendRaw(String.format(">vh%04x", val));
    return RobotStatus.NotImplemented;
  }

  @Override
  public RobotStatus sendIr(byte[] bytes) {
    // Cancels the heartbeat and watchdog timers so the upload is not cut short. The URL path is
    // "update" until an SRP session key exists and the key afterwards. Errors come back through
    // onResultError.
    onInit();
    String uploadUrl = null == sessionKey ?
        String.format("http://%s:%d/update", hostAddress.getHostAddress(), RobotSettings.firmwarePort) :
        String.format("http://%s:%d/%s", hostAddress.getHostAddress(), RobotSettings.firmwarePort, sessionKey);
    WebServiceClient.getInstance().uploadFile(this, uploadUrl, "filespec1", bytes);
    return RobotStatus.None;
  }

  @Override
  protected RobotStatus processImages(String gestureName, MotionSequence motionSequence, Action postAction) {
    // loopAllPoses overrides the stored range with every pose; a -1 bound turns looping off and
    // sends 0 for both indices.
    int fromIndex = motionSequence.loopFromPoseIndex;
    int toIndex = motionSequence.loopToPoseIndex;
    if (motionSequence.loopAllPoses) {
      fromIndex = 0;
      toIndex = motionSequence.poses.length - 1;
    }
    boolean loop = false;
    if (-1 == fromIndex || -1 == toIndex) {
      loop = false;
      fromIndex = 0;
      toIndex = 0;
    } else
      loop = true;
    // Header: motion version, the name padded to 20 characters, loop flag, from, to and pose
    // count. A null tag keeps it from being coalesced with other queued messages.
    sendCommandText(null, String.format(">mh%02x%s%02x%02x%02x%02x",
        motionSequence.version,
        padRight(gestureName, 20),
        loop ? 1 : 0,
        fromIndex,
        toIndex,
        motionSequence.poses.length));
    int poseIndex = 0;
    while (poseIndex < motionSequence.poses.length) {
      Pose pose = motionSequence.poses[poseIndex];
      // Per pose: version, pose index and delay in four hex digits, followed by 24 joint fields of
      // four hex digits (96 characters) that start as "0000".
      String fixedData = String.format(">mf%02x%02x%04x",
          motionSequence.version,
          poseIndex,
          pose.delayMs);
      StringBuilder hexData = new StringBuilder(new String(new char[96]).replace('\0', '0'));
      for (int index = 0; index < pose.joints.length; index++) {
        // Joint i goes into field mapIndex(i + 1), so joint 0 fills characters 0..3 and joint 9
        // fills 48..51. Zero joints keep "0000".
        int fix = toFixedPoint(pose.joints[index]);
        if (0 != fix) {
          int res = mapIndex(index + 1);
          String valueFix = String.format("%04x", fix);
          // A negative fixed-point value formats as eight hex digits, so only the last four are
          // kept: -1.5 becomes -15, then "fffffff1", then "fff1".
          if (valueFix.length() > 4)
            valueFix = valueFix.substring(valueFix.length() - 4);
          hexData.replace(res * 4, res * 4 + 4, valueFix);
        }
      }
      // Only the last pose carries postAction, which the writer runs right after that pose is
      // flushed.
      if (poseIndex == motionSequence.poses.length - 1) {
        sendCommandWithCallback(null, fixedData + hexData, postAction);
      } else {
        sendCommandText(null, fixedData + hexData);
      }
      poseIndex++;
    }
    return RobotStatus.None;
  }

  @Override
  protected RobotStatus clearScreen() {
    String commandText = "$cs";
    sendRaw(commandText);
    return RobotStatus.None;
  }

  /**
   * Both strings must be non-empty. The key's UTF-8 bytes fill the first 32 bytes and the value's
   * the last 32, while the header gives their lengths in characters as two hex digits each.
   */
  @Override
  public RobotStatus setTextPair(String key, String val) {
    if (key.length() == 0 || val.length() == 0)
      return RobotStatus.None;

    String split = String.format(">wi%02x%02x", key.length(), val.length());
    byte[] buffer = new byte[64];
    byte[] bufferKey = key.getBytes(StandardCharsets.UTF_8);
    System.arraycopy(bufferKey, 0, buffer, 0, Math.min(bufferKey.length, 32));
    byte[] bufferVal = val.getBytes(StandardCharsets.UTF_8);
    System.arraycopy(bufferVal, 0, buffer, 32, Math.min(bufferVal.length, buffer.length - 32));
    sendCommandWithData(split, buffer);
    return RobotStatus.None;
  }

  @Override
  protected RobotStatus sendText(String longText) {
    int total = longText.length();
    if(total == 0)
      return RobotStatus.None;
    // Splits the text into 100-character chunks. For example, 250 characters go out as 100, 100
    // and 50.
    if (total > 100) {
      int packets = total / 100;
      int remain = total % 100;
      int i = 0;

      for (; i < packets; i ++) {
        sendTextChunk(longText.substring(i * 100, (i + 1) * 100));
      }

      if (remain > 0) {
        sendTextChunk(longText.substring(i * 100));
      }
    } else {
      sendTextChunk(longText);
    }
    return RobotStatus.None;
  }

  /**
   * Looks the image up by path or by name. A known image is shown again from its stored slot when
   * the display size is unknown or matches; otherwise it is removed and drawn again under the same
   * id. An unknown image gets a new id, is loaded from its sprite file or from PhotoStore, the
   * screen is cleared and the image is dithered at display size, 128×64 by default.
   */
  @Override
  protected RobotStatus sendXpm(String nameOrId, boolean path) {
    byte[] packet;
    int _id = path ?
        imageStore.getSlotIdByPath(nameOrId) :
        imageStore.getSlotIdByName(nameOrId);
    String commandText = "";
    String md5 = "";
    String xpmPath = "";
    Bitmap bmp = null;
    if (_id > 0) {
      ImageEntry entry = path ?
          imageStore.findImageEntryByPath(nameOrId) :
          imageStore.getImageEntry(nameOrId);
      if (null != entry) {
        packet = new byte[64];
        // Without a reported display size only the id is sent, in a 64-byte zero packet.
        if (0 == imageWidth || 0 == imageHeight) {
          commandText = String.format(">sx1%02x0000", _id);
          sendCommandWithData(commandText, packet);
          return RobotStatus.None;
        }
        if (entry.widthValue == imageWidth && entry.heightValue == imageHeight) {
          commandText = String.format(">sx1%02x%04x0000%02x%02x%04x", entry.slotX, entry.slotY,
              entry.widthValue, entry.heightValue, entry.dataSize);
          sendCommandWithData(commandText, packet);
          return RobotStatus.None;
        }
        imageStore.removeImage(entry.name);
      }
    } else
      _id = imageStore.nextId();

    // Sprites are named by their file's md5 and remember their path; photos use the given id as
    // both name and md5, with an empty path.
    if (path) {
      String spritePath = MediaManager.getInstance().getSpritePath(nameOrId);
      md5 = MediaManager.getInstance().computeMd5(spritePath);
      bmp = BitmapFactory.decodeFile(spritePath);
      xpmPath = nameOrId;
    } else {
      md5 = nameOrId;
      bmp = PhotoStore.getInstance().loadBitmapById(md5);
    }
    if (null == bmp)
      return RobotStatus.InvalidParameters;
    sendRaw("$cs");
    int imageWidth = this.imageWidth > 0 ? this.imageWidth : 128;
    int imageHeight = this.imageHeight > 0 ? this.imageHeight : 64;
    sendDitheredImage(bmp, xpmPath, md5, _id, imageWidth,
        imageHeight, bitmapCommandFormat);
    return RobotStatus.None;
  }

  /**
   * Like sendXpm but without showing or clearing. An existing image of the same size is left
   * alone, and the requested size is capped at the display size.
   */
  @Override
  protected RobotStatus createXpm(String nameOrId, boolean path, int width, int height) {
    if (null == nameOrId || 0 == nameOrId.length())
      return RobotStatus.InvalidParameters;
    if (width <= 0 || height <= 0)
      return RobotStatus.InvalidParameters;
    int _id = path ?
        imageStore.getSlotIdByPath(nameOrId) :
        imageStore.getSlotIdByName(nameOrId);
    String md5 = "";
    String xpmPath = "";
    Bitmap bmp;
    if (_id > 0) {
      ImageEntry entry = path ?
          imageStore.findImageEntryByPath(nameOrId) :
          imageStore.getImageEntry(nameOrId);
      if (null != entry) {
        if (entry.widthValue == width && entry.heightValue == height)
          return RobotStatus.None;
        imageStore.removeImage(entry.name);
      }
    } else
      _id = imageStore.nextId();

    if (path) {
      String spritePath = MediaManager.getInstance().getSpritePath(nameOrId);
      md5 = MediaManager.getInstance().computeMd5(spritePath);
      bmp = BitmapFactory.decodeFile(spritePath);
      xpmPath = nameOrId;
    } else {
      md5 = nameOrId;
      bmp = PhotoStore.getInstance().loadBitmapById(md5);
    }
    if (null == bmp)
      return RobotStatus.InvalidParameters;
    // Each dimension is capped at the display's. Before a ConfigReply both caps are 0, so
    // sendDitheredImage rejects the image.
    int imageWidth = width >= this.imageWidth ? this.imageWidth : width;
    int imageHeight = height >= this.imageHeight ? this.imageHeight : height;
    sendDitheredImage(bmp, xpmPath, md5, _id, imageWidth,
        imageHeight, scaledBitmapCommandFormat);
    return RobotStatus.None;
  }

  /**
   * Turns animation steps into one command string. A bare number as the first step sets the repeat
   * count, wait:N adds a pause and update:(x,y),'image' places a stored image. Any update error is
   * reported as a marker event and stops the whole animation from being sent.
   */
  @Override
  protected RobotStatus playXpmAnimation(JSONArray steps) {
    int animFlag = 1;
    StringBuilder sb = new StringBuilder();
    String appendix;
    List<String> events = new ArrayList<String>();
    for (int i = 0; i < steps.length(); i ++) {
      try {
        String step = steps.getString(i);
        int colon = step.indexOf(":");
        if (colon != -1) {
          String name = step.substring(0, colon);
          String params = step.substring(colon + 1);
          // The "update" prefix also matches "updatev1", and the v1 form only changes whether the
          // image is found by path or by name.
          boolean isUpdateV1 = name.indexOf("updatev1") == 0;
          boolean isUpdate = name.indexOf("update") == 0;
          if (!(isUpdateV1 || isUpdate)) {
            boolean isWait = name.indexOf("wait") == 0;
            if (isWait) {
              // A wait adds "w" and four hex digits of milliseconds, for example 500 gives
              // "w01f4"; zero or negative waits add nothing.
              int duration = Integer.parseInt(params);
              if ( duration > 0) {
                appendix = String.format("w%04x", duration & 0xffff);
                sb.append(appendix);
              }
            }
          } else {
            // The parameters must split on commas into exactly three parts. For example,
            // "(10,20),'face'" gives "(10", "20)" and "'face'", and the image name becomes "face"
            // once the quotes are removed.
            String[] arguments = params.split(",");
            if (3 != arguments.length || 0 == arguments[2].length()) {
              String format = "update error: the #%d empty image assigend";
              notifyMarkerEvent(String.format(format, i));
              animFlag = 0;
              continue;
            }
            String imageName = arguments[2].replace("'", "");
            // The image must already exist in imageStore, since its slot coordinates, size and
            // byte count go into the command.
            ImageEntry entry = isUpdateV1 ?
                imageStore.findImageEntryByPath(imageName) :
                imageStore.getImageEntry(imageName);
            if (null == entry) {
              String format = "update error: the #%d image MUST be already created";
              notifyMarkerEvent(String.format(format, i));
              animFlag = 0;
              continue;
            }
            String x = arguments[0].replaceAll("['()]", "");
            String y = arguments[1].replaceAll("['()]", "");
            // The coordinates are stripped of parentheses and quotes, and negative values are
            // clamped to 0.
            int nx = Integer.valueOf(x) >= 0 ? Integer.valueOf(x) : 0;
            int ny = Integer.valueOf(y) >= 0 ? Integer.valueOf(y) : 0;
            // Appends "u" with the slot x, slot y (four digits), position, size and byte count,
            // for example x 10 and y 20 become "0a" and "14". Before the string could pass 107
            // characters, the current text is closed as an event.
            appendix = String.format("u%02x%04x%02x%02x%02x%02x%04x", entry.slotX, entry.slotY,
                nx, ny, entry.widthValue, entry.heightValue, entry.dataSize);
            if (sb.length() + appendix.length() > 107) {
              events.add(sb.toString());
              sb = new StringBuilder();
            }
            sb.append(appendix);
          }
        } else {
          if (0 == i) {
            int duration = -1;
            // "4294967295" becomes -1 and is sent as "ff". Any other value of 0 or below becomes
            // 1, so "3" gives "r03" and "0" gives "r01".
            if (0 != step.compareTo("4294967295"))
              duration = Integer.parseInt(step);
            if (duration <= 0 && -1 != duration)
              duration = 1;
            appendix = String.format("r%02x", duration & 0xff);
            sb.append(appendix);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // Events are cut once they reach 100 characters, which keeps each within the 107-byte packet
      // sent below.
      if (sb.length() >= 100) {
        events.add(sb.toString());
        sb = new StringBuilder();
      }
    }

    if (sb.length() > 0)
      events.add(sb.toString());

    if (animFlag > 0) {
      for (int i = 0; i < events.size(); i ++) {
        String event = events.get(i);
        byte[] chunk = event.getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[107];
        System.arraycopy(chunk,0, packet,0, chunk.length);
        // Each event goes in a zero-padded 107-byte packet after "$pa", a last-event flag (1 only
        // on the final one) and the event's length in two hex digits.
        sendCommandWithData( String.format("$pa%01x%02x",
            i < events.size() - 1 ? 0 : 1, chunk.length), packet);
      }
    }
    return RobotStatus.None;
  }

  @Override
  protected RobotStatus playRobotMotion(JSONArray steps) {
    // While both flags are set, getFlag reports busy even before any reply marks the motion as
    // running.
    motionPending = true;
    waitPending = true;
    StringBuilder sb = new StringBuilder();
    List<String> events = new ArrayList<String>();
    List<String> keys = new ArrayList<String>();
    for (int i = 0; i < steps.length(); i ++) {
      try {
        String step = steps.getString(i);
        String appendix;
        // "motion:" is seven characters, so substring(7) is the motion name; a known motion adds
        // "m" and its version in two hex digits. "wait:" is five characters and adds "w" and four
        // hex digits, for example 500 gives "w01f4".
        if (step.indexOf("motion") == 0) {
          MotionSequence motion = RobotManager.getInstance().getMotion(step.substring(7));
          if (null != motion) {
            appendix = String.format("m%02x", motion.version);
            keys.add(appendix);
            sb.append(appendix);
          }
        } else if (step.indexOf("wait") == 0) {
          int duration = Integer.parseInt(step.substring(5));
          if (duration > 0) {
            appendix = String.format("w%04x", duration & 0xffff);
            keys.add(appendix);
            sb.append(appendix);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      if (sb.length() >= 100) {
        events.add(sb.toString());
        sb = new StringBuilder();
      }
    }

    if (sb.length() > 0)
      events.add(sb.toString());

    // the sorted step list identifies a sequence to reuse its measured duration
    Collections.sort(keys);
    // For example, wait:500 followed by a motion of version 3 gives keys "w01f4" and "m03", which
    // sort and join to "m03w01f4".
    String key = TextUtils.join("", keys);
    synchronized (updateRecords) {
      UsageRecord record = updateRecords.get(key);
      Date now = new Date();
      int recordId;
      // A new key gets the next record id and a zero duration. A known key restarts its clock, and
      // if a duration was measured, a busy timer of that length is started.
      if (null == record) {
        recordId = nextUpdateId;
        nextUpdateId = recordId + 1;
        UsageRecord newRecord = new UsageRecord();
        newRecord.id = recordId;
        newRecord.duration = 0;
        newRecord.startTime = now.getTime();
        updateRecords.put(key, newRecord);
      } else {
        recordId = record.id;
        record.startTime = now.getTime();
        if (record.duration > 0)
          startBusyTimer(record.duration);
      }
      for (int i = 0; i < events.size(); i ++) {
        byte[] chunk = events.get(i).getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[105];
        System.arraycopy(chunk,0, packet,0, chunk.length);
        // Each chunk goes in a 105-byte packet after "$ml", the last-chunk flag, the record id and
        // the length. The PairReply carrying this id later ends the timing.
        sendCommandWithData(String.format("$ml%01x%02x%02x",
            i < events.size() - 1 ? 0 : 1, recordId, chunk.length), packet);
      }
      // The flags drop once the commands are queued, not when they are sent or acknowledged.
      motionPending = false;
      waitPending = false;
    }
    return RobotStatus.None;
  }

  /**
   * 100-byte scratch area that sendTextChunk zeroes and fills for each chunk.
   */
  private byte[] textBuffer = new byte[100];

  @Override
  protected RobotStatus stopXpmAnimation() {
    sendRaw("$sa");
    return RobotStatus.None;
  }

  @Override
  public RobotStatus setIntIntBoolC(int gestureId, int choice, boolean arg2) {
    int pairIndex = mapIndex(gestureId);
    if (-1 != pairIndex) {
      String value = toHexFixedWidth(choice, 3);
      // Sends ">mi" with the mapped index and three hex digits, and caches choice in
      // tertiaryValues; requests the job state when arg2 is set.
      sendCommandText(String.format(">mi%02x", pairIndex), value);
      synchronized (tertiaryValues) {
        tertiaryValues.append(pairIndex, choice);
      }
      if (arg2)
        requestJobState();
      return RobotStatus.None;
    }
    return RobotStatus.InvalidParameters;
  }

  @Override
  public RobotStatus setIntIntBoolB(int aspect, int chance, boolean cond) {
    int idx = mapIndex(aspect);
    if (-1 != idx) {
      String value = toHexFixedWidth(chance, 3);
      // Same as setIntIntBoolC but with ">ma", caching the value in secondaryValues.
      sendCommandText(String.format(">ma%02x", idx), value);
      synchronized (secondaryValues) {
        secondaryValues.append(idx, chance);
      }
      if (cond)
        requestJobState();
      return RobotStatus.None;
    }
    return RobotStatus.InvalidParameters;
  }

  @Override
  protected RobotStatus setIntParamD(int index) {
    // Plays the motion stored under this version number and marks the robot busy until a reply
    // clears it.
    sendRaw("$mp" + String.format("%02x", index));
    busy = true;
    return RobotStatus.None;
  }

  @Override
  protected RobotStatus playAction(String motionName) {
    // An unknown motion name sends nothing but still returns None.
    MotionSequence motion = RobotManager.getInstance().getMotion(motionName);
    if (null != motion)
      setIntParamD(motion.version);
    return RobotStatus.None;
  }

  @Override
  public RobotStatus setIntParamC(int val) {
    int idx = mapIndex(val);
    if (-1 != idx) {
      // Sends ">j2" with the mapped index and then asks for the job state.
      sendRaw(String.format(">j2%02x", idx));
      requestJobState();
      return RobotStatus.None;
    }
    return RobotStatus.InvalidParameters;
  }

  @Override
  public RobotStatus setBoolC(boolean val) {
    sendCommandText(">ap", String.format("%x", val ? 1 : 0));
    requestStatus();
    return RobotStatus.None;
  }

  @Override
  public RobotStatus getJointInfo() {
    sendRaw(">js");
    requestJobState();
    return RobotStatus.None;
  }

  @Override
  protected RobotStatus setIntPairB(int aspect, int chance) {
    sendRaw(String.format(">vr%04x%04x", aspect, chance));
    return RobotStatus.None;
  }

  @Override
  public RobotStatus setAnnotation(MotionSequence motionSequence) {
    // Overwrites the caller's sequence version with 69, uploads it under the name "test" and plays
    // that slot at once.
    motionSequence.version = 69;
    processImages("test", motionSequence, null);
    setIntParamD(69);
    return RobotStatus.None;
  }

  @Override
  protected RobotStatus setPin(int num, boolean on) {
    sendRaw(String.format(">sp%01x%01x", num, on ? 1 : 0));
    return RobotStatus.None;
  }

  @Override
  public RobotStatus getImageInfo() {
    sendRaw("$hp");
    return RobotStatus.None;
  }

  @Override
  public String getLabel() {
    // "Explorer" until a ModeReply or ConfigReply reports the device name.
    return deviceName;
  }

  @Override
  public void onResultError(String error) {
    notifyError(error);
  }

  @Override
  protected void onInit() {
    // Cancels and forgets the heartbeat and watchdog timers; resetTimers creates new ones.
    if (null != heartbeatTimer) {
      heartbeatTimer.cancel();
      heartbeatTimer = null;
    }

    if (null != watchdogTimer) {
      watchdogTimer.cancel();
      watchdogTimer = null;
    }
  }

  private void cancelBusyTimer() {
    if (null != busyTimer) {
      busyTimer.cancel();
      busyTimer = null;
    }
  }

  @Override
  public RobotStatus setBooleans(boolean[] arg) {
    if (null != arg) {
      arg[0] = invertColors;
      return RobotStatus.None;
    } else
      return RobotStatus.InvalidParameters;
  }

  @Override
  public RobotStatus getFlag(boolean[] booleans) {
    if (null != booleans) {
      // A motion list still being built or queued counts as busy, whatever busy says.
      booleans[0] = motionPending || waitPending ? true : busy;
      return RobotStatus.None;
    } else
      return RobotStatus.InvalidParameters;
  }

  @Override
  public RobotStatus setBooleansC(boolean[] booleans) {
    if (null != booleans) {
      booleans[0] = featureFlag2;
      return RobotStatus.None;
    } else
      return RobotStatus.InvalidParameters;
  }

  @Override
  public RobotStatus setIntArray(int[] arg) {
    if (null != arg) {
      arg[0] = versionPatch;
      return RobotStatus.None;
    } else
      return RobotStatus.InvalidParameters;
  }

  @Override
  public RobotStatus setIntArrayC(int[] arg0) {
    if (null != arg0) {
      arg0[0] = orientation2;
      return RobotStatus.None;
    } else
      return RobotStatus.InvalidParameters;
  }

  @Override
  public RobotStatus setIntArrayD(int aspect, int[] intVal) {
    int mapId = mapIndex(aspect);
    if (-1 == mapId)
      return RobotStatus.InvalidParameters;
    synchronized (tertiaryValues) {
      intVal[0] = tertiaryValues.get(mapId);
    }
    return RobotStatus.None;
  }

  @Override
  public RobotStatus setIntArrayE(int[] arg) {
    if (null != arg) {
      arg[0] = rotation;
      return RobotStatus.None;
    } else
      return RobotStatus.InvalidParameters;
  }

  @Override
  public RobotStatus setStrings(String[] arg) {
    if (null != arg) {
      arg[0] = deviceId;
      return RobotStatus.None;
    } else
      return RobotStatus.InvalidParameters;
  }

  @Override
  public RobotStatus setStringsB(String[] value) {
    if (null != value) {
      // Joins the three version numbers with dots, for example "1.2.3".
      value[0] = String.format("%d.%d.%d", versionMajor, versionMinor, versionPatch);
      return RobotStatus.None;
    } else
      return RobotStatus.InvalidParameters;
  }

  @Override
  public RobotStatus setStringsC(String[] value) {
    if (null != value) {
      value[0] = hostAddress.getHostAddress();
      return RobotStatus.None;
    } else
      return RobotStatus.InvalidParameters;
  }

  @Override
  public RobotStatus getStatus() {
    sendRaw("$ms");
    return RobotStatus.None;
  }

  /**
   * After the base reset, interrupting the connection closes the socket; the reader and writer
   * then stop and ConnectThread.run finishes with onDisconnected.
   */
  @Override
  public void reset() {
    super.reset();
    connectThread.interrupt();
  }

  private void restartSession() {
    // While commandsRunning is set, replies do not restart the heartbeat and watchdog timers.
    if (commandsRunning)
      return;
    onInit();
    resetTimers();
  }

  private void requestStatus() {
    sendRaw("<g5");
  }

  private void requestJobState() {
    sendRaw("<j3");
  }

  /**
   * The robot must report the same name this controller was created with; otherwise the connection
   * is reset on the main thread. A started session takes its key from the SRP handler, then asks
   * for the job state, sends the user name and applies the reported stream mode.
   */
  private void initSession(boolean sessionStarted) {
    if (!name.equals(deviceName)) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          ExplorerRobot.this.reset();
        }
      });
      return;
    }

    if (sessionStarted) {
      if (null != srpHandler)
        sessionKey = srpHandler.getSessionKeyHex();
    }

    requestJobState();
    sendUpdateString();

    applyStreamMode(streamMode);
    // The session runs with the robot's flags known: listeners hear it as JRobot's do on connect.
    notifyConnected();
  }

  /**
   * Follows the stream state the robot reports (bit 6 of its configuration).
   */
  private void applyStreamMode(int mode) {
    // Setting videoStreaming to true here means a later setBoolD(true) sends no >vi1 request.
    videoStreaming = 1 == mode;
  }

  /**
   * Created on the first ConfigReply and released and re-initialised on later ones.
   */
  private SrpJniHandler srpHandler = null;

  /**
   * Needs at least 90 challenge bytes: 10 leading bytes, a 16-byte salt at offset 10 and the
   * 64-byte value B at offset 26. The identity string is the version as "%d%02d%03d" followed by
   * the 10 leading bytes in hex, so version 1.2.3 gives "102003" and 20 hex characters. The public
   * key goes out as "$sv0" and the verification result as "$sv1".
   */
  private void handleSrpChallenge(String device, byte[] challenge) {
    if (!name.equals(device)) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          ExplorerRobot.this.reset();
        }
      });
      return;
    }

    if (null == challenge)
      return;

    if (challenge.length >= 90) {
      byte[] salt = new byte[16];
      System.arraycopy(challenge, 10, salt,0 , salt.length);
      byte[] B = new byte[64];
      System.arraycopy(challenge, 26, B,0 , B.length);
      StringBuilder sb = new StringBuilder();
      sb.append(String.format("%d%02d%03d", versionMajor, versionMinor, versionPatch));
      for (int i = 0; i < 10; i ++)
        sb.append(String.format("%02x", challenge[i]));
      if (null == srpHandler) {
        srpHandler = new SrpJniHandler();
        srpHandler.init(device, sb.toString());
      } else {
        srpHandler.release();
        srpHandler.reinit(device, sb.toString());
      }
      byte[] A = srpHandler.getPublicKeyBytes();
      if (null == A || 0 == A.length) {
        A = new byte[]{0x01, 0x02, 0x03, 0x04};
      }
      sendCommandWithData("$sv0", A);
      byte[] M = srpHandler.verify(salt, B);
      if (null == M || 0 == M.length) {
        M = new byte[]{0x01, 0x02, 0x03, 0x04};
      }
      sendCommandWithData("$sv1", M);
    }
  }

  /**
   * Default video port; setIntParamF can change it only while not streaming.
   */
  private int streamPort = RobotSettings.videoPort;

  /**
   * Every field that the connection uses is set before connectThread starts, because the reader
   * may call handleReply straight away. The no-argument Handler needs the constructing thread to
   * have a Looper.
   */
  public ExplorerRobot(String identity, String host, InetAddress address) {
    super(identity, host);

    updateRecords = new HashMap<>();
    nextUpdateId = 1;
    busy = false;
    motionPending = false;
    waitPending = false;
    sessionKey = null;
    pixelBuffer = new byte[8192];
    streamMode = 0;
    deviceName = "Explorer";

    imageStore = new ImageStore();

    imageWidth = imageHeight = 0;

    hostAddress = address;

    mainHandler = new Handler();

    connectThread = new ConnectThread(address, RobotSettings.controlPort);
    connectThread.start();
  }

  private void sendCommandWithCallback(String command, String appendix, Action action) {
    connectThread.sendCommandWithCallback(command, appendix, action);
  }

  /**
   * Sends the user name in 21-character pieces, each in a 22-byte zero-padded packet after ">un15"
   * and a last flag. For example, 50 characters go out as 21, 21 and 8, with only the 8-character
   * piece flagged 1. The header always states 21, whatever the real piece length.
   */
  private void sendUpdateString() {
    WebServiceClient wsc = WebServiceClient.getInstance();
    String updateString = wsc.getUserName();
    int total = updateString.length();
    if (total > 0) {
      if (total > 21) {
        int packets = total / 21;
        int remain = total % 21;
        int i = 0;
        while (i < packets) {
          byte []chunk = updateString.substring(i * 21, (i + 1) * 21).
              getBytes(StandardCharsets.UTF_8);
          byte []packet = new byte[22];
          System.arraycopy(chunk,0, packet,0, Math.min(chunk.length, packet.length));
          sendCommandWithData(String.format(">un%02x%01x",
              21, remain == 0 && i == packets - 1 ? 1 : 0), packet);
          i++;
        }
        if (remain > 0) {
          byte[] chunk = updateString.substring(i * 21).getBytes(StandardCharsets.UTF_8);
          byte[] packet = new byte[22];
          System.arraycopy(chunk,0, packet,0, Math.min(chunk.length, packet.length));
          sendCommandWithData(String.format(">un%02x%01x", 21,1), packet);
        }
      } else {
        byte[] chunk = updateString.getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[22];
        System.arraycopy(chunk,0, packet,0, Math.min(chunk.length, packet.length));
        sendCommandWithData(String.format(">un%02x%01x", 21,1), packet);
      }
    }
  }

  private void sendCommandText(String command, String appendix) {
    connectThread.sendCommandText(command, appendix);
  }

  /**
   * The command text is sent first and the binary data straight after it. The command also serves
   * as the coalescing tag, so a queued message with identical command text and no callback is
   * replaced by this one.
   */
  private void sendCommandWithData(String command, byte[] binary) {
    byte[] cmd = command.getBytes(StandardCharsets.UTF_8);
    byte[] chunk = new byte[cmd.length + binary.length];
    System.arraycopy(cmd,0,chunk,0, cmd.length);
    System.arraycopy(binary,0,chunk, cmd.length, binary.length);
    connectThread.queueMessage(command, chunk, null);
  }
}
