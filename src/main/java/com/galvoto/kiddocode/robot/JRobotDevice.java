/*
 * Drives a networked robot over a TCP link of short ASCII commands and an optional UDP video
 * stream, turning the controller's generic setters and getters into commands and caching what the
 * robot reports back. Outgoing commands pass through ConnectionThread to a WriterThread queue,
 * which merges repeats by key and sends one item at a time, waiting each time for ReaderThread to
 * flag that a reply arrived. ReaderThread reads a 4-byte little-endian type code, fills the
 * matching fixed-size Message2 record and hands it to handleReply. handleReply updates the
 * version, flag, voltage and per-slot caches, then restarts the heartbeat and watchdog timers. The
 * heartbeat sends a status request every 3 seconds, and the watchdog resets the connection when 15
 * seconds pass without a decoded reply. VideoThread reassembles JPEG frames from sequenced UDP
 * packets in a ring buffer and hands the decoded, transformed bitmaps to processFrame.
 */
package com.galvoto.kiddocode.robot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.galvoto.kiddocode.api.ResultListener;
import com.galvoto.kiddocode.api.WebServiceClient;
import com.galvoto.kiddocode.robot.pose.MotionSequence;
import com.galvoto.kiddocode.robot.pose.Pose;
import com.galvoto.kiddocode.util.Md5Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;


/**
 * Implements ResultListener so that errors from the upload started in sendIr come back through
 * onResultError.
 */
public class JRobotDevice extends RobotController implements ResultListener {
	private String robotName = "JRobot";
	private Timer heartbeatTimer;
	private Timer watchdogTimer;
	private ConnectionThread connection;
	/**
	 * Handshake flag between ReaderThread and WriterThread, guarded by the ConnectionThread lock.
	 * It is set after each decoded reply and cleared by the writer when it consumes that reply, so
	 * the writer sends one queued item per reply.
	 */
	private boolean replyReceived;

	/**
	 * versionPatch also picks the status request form and gates the commands that need patch 17 or
	 * later.
	 */
	private int versionMajor;
	private int versionMinor;
	private int versionPatch;
	private boolean videoEnabled;
	private boolean switchOn;
	private boolean ledOn;
	private boolean alarmOn;
	private int voltageLevel;

	private String deviceName;
	/**
	 * Per-slot caches keyed by toChannelIndex slots. Both the setters and storeEntries write them,
	 * and each map is locked on itself when touched.
	 */
	private final SparseIntArray intRegisters = new SparseIntArray();
	private final SparseIntArray motorPowers = new SparseIntArray();
	private final SparseIntArray motorSpeeds = new SparseIntArray();
	private final SparseBooleanArray boolRegisters = new SparseBooleanArray();

	private InetAddress hostAddress;

	/**
	 * Created on demand by setBoolD(true) and set back to null after it is stopped.
	 */
	private VideoThread videoThread;

	/**
	 * Opens the control connection on the control port (TCP 23 by default); the timers start once
	 * it connects. Until the first version reply, versionPatch is 0, so status requests use "<gi".
	 */
	JRobotDevice(String device, InetAddress address) {
		super("JRobot", device);
		hostAddress = address;

		connection = new ConnectionThread(hostAddress, RobotSettings.controlPort);
		connection.start();
	}

	/**
	 * handleReply cancels and restarts both timers after every reply, so the one-shot watchdog
	 * fires only when 15 s pass with no decoded reply.
	 */
	private void startTimers() {
		heartbeatTimer = new Timer();
		heartbeatTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				sendStatusRequest();
			}
		}, 3000, 3000);

		watchdogTimer = new Timer();
		watchdogTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				reset();
			}
		}, 15000);
	}

	/**
	 * onInit cancels the old timers before new ones are scheduled, so earlier heartbeats and
	 * watchdogs don't keep firing alongside the new ones.
	 */
	private void restartTimers() {
		onInit();
		startTimers();
	}

	// The status request command depends on the firmware's patch version
	private void sendStatusRequest() {
		String statusRequestCmd;
		// Example: patch 12 fails the 17 test and passes the 11 test, so "<g4" is sent.
		if ( versionPatch >= 17 ) {
			statusRequestCmd = "<g5";
		} else if ( versionPatch >= 11 ) {
			statusRequestCmd = "<g4";
		} else if ( versionPatch >= 9 ) {
			statusRequestCmd = "<g3";
		} else if ( versionPatch >= 8 ) {
			statusRequestCmd = "<g2";
		} else {
			statusRequestCmd = "<gi";
		}
		// The command is its own queue key, so an unsent status request is replaced by the newer
		// one rather than piling up behind a writer that is waiting for a reply.
		sendRaw(statusRequestCmd);
	}

	/**
	 * Many setters call this after a change; while unsent, repeated "<j3" requests merge into one
	 * queue entry.
	 */
	private void sendSyncRequest() {
		sendRaw("<j3");
	}

	@Override
	public void onRobotConnected(String trackingId) {
		notifyVideoStopped();
	}

	/**
	 * Runs on ConnectionThread after the writer and reader have started, so the sends reach a live
	 * queue; the first status request goes out as "<gi" because versionPatch is still 0.
	 */
	private void onConnected() {
		sendStatusRequest();

		sendSyncRequest();
		startTimers();

		notifyConnected();
	}


	/**
	 * Joins the command bytes and the binary payload into one frame. cmd is also the queue key, so
	 * an unsent payload with the same command is replaced.
	 */
	private void sendPayload(String cmd, byte[] payload) {
		byte[] ba = cmd.getBytes(StandardCharsets.UTF_8);
		byte[] bn = new byte[ba.length + payload.length];
		System.arraycopy(ba, 0, bn, 0, ba.length);
		System.arraycopy(payload, 0, bn, ba.length, payload.length);
		connection.send(cmd, bn, null);
	}

	private void sendText(String cmd, String data) {
		connection.send(cmd, data);
	}

	private void sendCommand(String cmd, String data, Action action) {
		connection.send(cmd, data, action);
	}

	private void sendRaw(String cmd) {
		connection.send(cmd);
	}

	/**
	 * Gives the motion name a fixed width: "walk" with length 20 becomes "walk" plus 16 spaces,
	 * and a 25-character name keeps its first 20 characters.
	 */
	private String padOrTruncate(String inputString, int length) {
		if (inputString.length() < length) {
			int diff = length - inputString.length();
			return inputString + new StringBuilder(new String(new char[diff]).replace('\0', ' '));
		} else if (inputString.length() > length) {
			return inputString.substring(0, length);
		} else {
			return inputString;
		}
	}

	// Maps channels 1..9 to slots 0..8 and channels 10..18 to slots 12..20
	private int toChannelIndex(int channel) {
		if ( channel > 0 && channel <= 9 )
			return channel - 1;
		else if ( channel > 9 && channel <= 18 )
			return channel + 2;
		return -1;
	}

	/**
	 * Scales by 10, truncating toward zero, then clamps to the signed 16-bit range so that four
	 * hex digits can hold the value: 12.34f gives 123 and -1.5f gives -15.
	 */
	private int toFixedPoint(float value) {
		int ret = (int) (value * 10.0f);

		if (ret > Short.MAX_VALUE)
			ret = Short.MAX_VALUE;
		else if (ret < Short.MIN_VALUE)
			ret = Short.MIN_VALUE;
		return ret;
	}

	/**
	 * Formats the value as eight hex digits and keeps the last digit count: 300 with 3 digits
	 * gives "12c", -1 gives "fff", and 0x1234 loses its top digit and becomes "234".
	 */
	private String toHexString(int value, int digit) {
		return String.format("%08x", value).substring(8 - digit);
	}

	// First non-loopback IPv4 address of this device, or null
	private byte[] getLocalIpAddress() {
		// A configured video address takes precedence over the interface scan.
		if ( null != RobotSettings.videoAddress )
			return RobotSettings.videoAddress.getAddress();
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					// A ':' in the host string marks an IPv6 address, so only 4-byte IPv4
					// addresses reach the ">vi1" command.
					if ( !address.isLoopbackAddress() && address.getHostAddress().indexOf(':') < 0 ) {
						return address.getAddress();
					}
				}
			}
		} catch ( Exception e ) {
			// Enumeration failures fall through to null, which setBoolD logs.
			;
		}
		return null;
	}

	/**
	 * Called by WebServiceClient for the upload started in sendIr; the error text is forwarded as
	 * a marker event.
	 */
	@Override
	public void onResultError(String result) {
		notifyMarkerEvent(result);
	}

	/**
	 * Each timer is checked for null first, so repeated calls do nothing more.
	 */
	@Override
	protected void onInit() {
		if ( null != heartbeatTimer ) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}

		if ( null != watchdogTimer ) {
			watchdogTimer.cancel();
			watchdogTimer = null;
		}
	}

	/**
	 * Interrupting ConnectionThread closes its socket, which ends both the reader and the writer;
	 * the watchdog timer calls this.
	 */
	@Override
	public void reset() {
		super.reset();

		connection.interrupt();
	}

	/**
	 * Stops the timers before interrupting the connection, so no heartbeat is queued onto a
	 * closing writer, then reports the disconnect.
	 */
	private void disconnect() {
		onInit();
		reset();
		try {
			connection.join();
		} catch ( InterruptedException e ) {
			;
		}

		notifyDisconnected();
	}

	/**
	 * Accepts 1 to 14 UTF-8 bytes, which leaves at least two trailing zero bytes in the 16-byte
	 * first field; empty or longer text returns InvalidParameters. The other three fields get
	 * "INVALID_VALUE", which is 13 bytes.
	 */
	@Override
	public RobotManager.RobotStatus setStringE(String value) {
		if ( 0 != value.length() ) {
			byte[] byteText = value.getBytes(StandardCharsets.UTF_8);
			if ( byteText.length < 15 ) {
				TextRecord textRecord = new TextRecord();
				System.arraycopy(byteText, 0, textRecord.text1, 0, byteText.length);

				byte[] invalidText = "INVALID_VALUE".getBytes(StandardCharsets.UTF_8);
				System.arraycopy(invalidText, 0, textRecord.text2, 0, invalidText.length);
				System.arraycopy(invalidText, 0, textRecord.text3, 0, invalidText.length);
				System.arraycopy(invalidText, 0, textRecord.text4, 0, invalidText.length);
				// encode copies the four fields into the 64-byte buffer that is sent after ">si".
				textRecord.encode();
				sendPayload(">si", textRecord.buffer);
				// A status request follows so that the state the robot reports reflects the
				// change.
				sendStatusRequest();
				return RobotManager.RobotStatus.None;
			}
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}

	@Override
	public String getLabel() {
		return robotName;
	}

	@Override
	public RobotManager.RobotStatus getStatus() {
		sendRaw("$ms");
		return RobotManager.RobotStatus.None;
	}

	/**
	 * Cancels the heartbeat and watchdog first, so neither periodic status requests nor a 15 s
	 * reset run during the HTTP upload; only restartTimers, after a later decoded reply, starts
	 * them again.
	 */
	@Override
	public RobotManager.RobotStatus sendIr(byte[] data) {
		onInit();
		// The upload goes to the robot's own host on firmwarePort, under the field name
		// "filespec1".
		String url = String.format("http://%s:%d/update", hostAddress.getHostAddress(), RobotSettings.firmwarePort);
		WebServiceClient.getInstance().uploadFile(this, url, "filespec1", data);
		return RobotManager.RobotStatus.None;
	}

	/**
	 * Sends "$an" plus the two-hex slot, then the value as 3 hex digits. Channel 10 maps to slot
	 * 12, so 300 gives "$an0c" followed by "12c". The slot is part of the key, so only pending
	 * commands for the same slot merge; intRegisters is not updated here.
	 */
	@Override
	public RobotManager.RobotStatus setParamInts(int channel, int radian) {
		int n = toChannelIndex(channel);
		if ( n != -1 ) {
			String hexString = toHexString(radian, 3);
			sendText(String.format("$an%02x", n), hexString);
			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}

	/**
	 * Moves relative to the value last stored for the slot, which SparseIntArray returns as 0 when
	 * there is none: a stored 300 with 2.5f gives 300 + 25 = 325, which is sent through
	 * setParamInts.
	 */
	@Override
	public RobotManager.RobotStatus setParamFloat(int channel, float radian) {
		int n = toChannelIndex(channel);
		if ( n != -1 ) {
			int step = intRegisters.get(n) + (int) (radian * 10.0f);
			setParamInts(channel, step);
			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}

	/**
	 * The degree is cached at once, so setIntArrayAt reflects it before the robot reports back;
	 * later block replies overwrite it.
	 */
	@Override
	public RobotManager.RobotStatus setIntIntBool(int channel, int degree, boolean enableLatch) {
		int n = toChannelIndex(channel);
		if ( n != -1 ) {
			String hexString = toHexString(degree, 3);
			sendText(String.format(">ho%02x", n), hexString);
			synchronized ( intRegisters ) {
				intRegisters.append(n, degree);
			}
			// With the latch flag set, a sync request is queued after the command.
			if ( enableLatch ) sendSyncRequest();
			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}


	/**
	 * Reports the firmware patch number through data[0], so data needs at least one element.
	 */
	@Override
	public RobotManager.RobotStatus setIntArray(int[] data) {
		if ( data != null ) {
			data[0] = versionPatch;
			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}

	/**
	 * Same pattern as setIntIntBool, using ">ma" and caching the value in motorPowers.
	 */
	@Override
	public RobotManager.RobotStatus setIntIntBoolB(int channel, int speed, boolean enableLatch) {
		int n = toChannelIndex(channel);
		if ( n != -1 ) {
			String hexString = toHexString(speed, 3);
			sendText(String.format(">ma%02x", n), hexString);
			synchronized ( motorPowers ) {
				motorPowers.append(n, speed);
			}
			if ( enableLatch ) sendSyncRequest();
			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}

	/**
	 * Returns the cached power only; nothing is sent, so the value is whatever a setter or block
	 * reply stored last.
	 */
	@Override
	public RobotManager.RobotStatus setIntArrayB(int channel, int[] power) {
		int n = toChannelIndex(channel);
		if ( n != -1 ) {
			synchronized ( motorPowers ) {
				power[0] = motorPowers.get(n);
			}
			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}

	/**
	 * ">j2" has no data part, so the whole command is the key, and repeats for one slot merge
	 * while unsent.
	 */
	@Override
	public RobotManager.RobotStatus setIntParamC(int channel) {
		int n = toChannelIndex(channel);
		if ( n != -1 ) {
			sendRaw(String.format(">j2%02x", n));
			sendSyncRequest();
			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}

	/**
	 * Same pattern, using ">mi" and caching the value in motorSpeeds.
	 */
	@Override
	public RobotManager.RobotStatus setIntIntBoolC(int motorId, int speed, boolean latchNow) {
		int n = toChannelIndex(motorId);
		if ( n != -1 ) {
			String hexString = toHexString(speed, 3);
			sendText(String.format(">mi%02x", n), hexString);
			synchronized ( motorSpeeds ) {
				motorSpeeds.append(n, speed);
			}
			if ( latchNow ) sendSyncRequest();
			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}

	@Override
	public RobotManager.RobotStatus setIntArrayD(int motorId, int[] speed) {
		int n = toChannelIndex(motorId);
		if ( n != -1 ) {
			synchronized ( motorSpeeds ) {
				speed[0] = motorSpeeds.get(n);
			}
			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}

	/**
	 * Forces the sequence's version to 69, uploads it under the name "test", then plays version
	 * 69, which goes out as "$mp45" queued behind the last pose frame.
	 */
	@Override
	public RobotManager.RobotStatus setAnnotation(MotionSequence pose) {
		pose.version = 69;
		processImages("test", pose, null);
		setIntParamD(69);
		return RobotManager.RobotStatus.None;
	}

	/**
	 * Uploads a motion as one ">mh" header frame followed by one ">mf" frame per pose. All are
	 * sent with a null key, so none are merged or reordered. Only the last pose frame carries the
	 * callback, so it runs after the whole sequence has been written; with no poses, no callback
	 * is queued.
	 */
	@Override
	protected RobotManager.RobotStatus processImages(String name, MotionSequence data, Action callback) {
		int loopFrom = data.loopFromPoseIndex;
		int loopTo = data.loopToPoseIndex;
		int loopable;

		// loopAllPoses overrides the stored bounds: five poses give loopFrom 0 and loopTo 4.
		if ( data.loopAllPoses ) {
			loopTo = data.poses.length - 1;
			loopFrom = 0;
		}

		// If either bound is -1, the motion is sent as not loopable, with both bounds set to 0.
		if ( -1 != loopFrom && -1 != loopTo ) {
			loopable = 1;
		} else {
			loopable = 0;
			loopFrom = 0;
			loopTo = 0;
		}

		// Header fields: version, the name padded to 20 characters, the loopable flag, the loop
		// bounds and the pose count, each number as at least two hex digits; values over 255 widen
		// their field.
		sendText(null,
				String.format(">mh%02x%s%02x%02x%02x%02x",
						data.version,
						padOrTruncate(name, 20),
						loopable,
						loopFrom,
						loopTo,
						data.poses.length
				));

		int c = 0;
		for (Pose pose : data.poses) {
			// Pose frame: version, pose index and delay. c++ numbers the poses from 0 and leaves c
			// equal to the count built so far, which the lastPose test uses.
			String header = String.format(">mf%02x%02x%04x",
					data.version,
					c++,
					pose.delayMs
			);
			// 24 slots of 4 hex digits each
			StringBuilder param = new StringBuilder(new String(new char[96]).replace('\0', '0'));
			// Joint n belongs to channel n + 1, and that channel's slot times 4 gives the
			// character offset; zero positions keep the "0000" default.
			for (int n = 0; n < pose.joints.length; n++) {
				int position = toFixedPoint(pose.joints[n]);
				if ( position != 0 ) {
					int offset = toChannelIndex(n + 1) * 4;
					// Negative values format as eight hex digits, so only the low four are kept:
					// -15 gives "fffffff1" and then "fff1".
					String text = String.format("%04x", position);
					if ( text.length() > 4 ) text = text.substring(text.length() - 4);
					param.replace(offset, offset + 4, text);
				}
			}
			// c has already been incremented, so with 3 poses this is true when c reaches 3 on the
			// third pose.
			boolean lastPose = (c == data.poses.length);

			if ( lastPose ) {
				sendCommand(null, header + param, callback);
			} else {
				sendText(null, header + param);
			}
		}
		return RobotManager.RobotStatus.None;
	}

	/**
	 * An unknown motion name sends nothing but still returns None.
	 */
	@Override
	protected RobotManager.RobotStatus playAction(String motion) {
		MotionSequence sequence = RobotManager.getInstance().getMotion(motion);
		if ( null != sequence ) setIntParamD(sequence.version);
		return RobotManager.RobotStatus.None;
	}

	/**
	 * Plays a stored motion by version, e.g. 10 becomes "$mp0a". alarmOn is set at once, so
	 * getFlag reports true until a ParamFlagMessage reply overwrites it with bit 4.
	 */
	@Override
	protected RobotManager.RobotStatus setIntParamD(int version) {
		sendRaw("$mp" + String.format("%02x", version));
		alarmOn = true;
		return RobotManager.RobotStatus.None;
	}

	/**
	 * Reports bit 0 of the flag word from the last FlagsMessage-level reply.
	 */
	@Override
	public RobotManager.RobotStatus getPlayingMotion(boolean[] playing) {
		playing[0] = videoEnabled;
		return RobotManager.RobotStatus.None;
	}

	/**
	 * Enabling starts VideoThread if needed and sends the stream target: ">vi1", the four address
	 * bytes as two hex digits each, then the UDP port as four hex digits (port 50000 is "c350").
	 */
	@Override
	protected RobotManager.RobotStatus setBoolD(boolean enable) {
		if ( enable ) {
			if ( null == videoThread ) {
				videoThread = new VideoThread();
				videoThread.start();
			}
			byte[] iaddr = getLocalIpAddress();
			int port = videoThread.getLocalPort();
			// A port of 0 means the UDP socket could not be created, so no stream target is sent.
			if ( null != iaddr && 0 != port ) {
				sendRaw(
						String.format(">vi1%02x%02x%02x%02x%04x",
								iaddr[0] & 0xFF, iaddr[1] & 0xFF, iaddr[2] & 0xFF, iaddr[3] & 0xFF,
								port & 0xFFFF
						));
			} else {
				Log.e(toString(), "Failed to get the local IP and port # for streaming video");
			}
		} else {
			// ">vi0" with a zeroed address and port turns streaming off before the thread is
			// stopped.
			sendRaw(String.format(">vi0%02x%02x%02x%02x%04x", 0, 0, 0, 0, 0));
			if ( null != videoThread ) {
				try {
					// VideoThread.interrupt also closes the socket, which unblocks receive so that
					// join can return.
					videoThread.interrupt();
					videoThread.join();
				} catch ( InterruptedException e ) {
					Log.e(toString(), "Error when stopping the video stream thread: ", e);
				} finally {
					// Cleared even if join fails, so the next enable creates a new thread and
					// socket.
					videoThread = null;
				}
			}
		}
		return RobotManager.RobotStatus.None;
	}

	/**
	 * Both values use at least four hex digits: 10 and 500 give ">vr000a01f4".
	 */
	@Override
	protected RobotManager.RobotStatus setIntPairB(int saveCount, int timeCapture) {
		sendRaw(String.format(">vr%04x%04x", saveCount, timeCapture));
		return RobotManager.RobotStatus.None;
	}

	@Override
	public RobotManager.RobotStatus getImageInfo() {
		sendRaw("$hp");
		return RobotManager.RobotStatus.None;
	}

	/**
	 * ">js" is followed by a sync request, the same pattern the latching setters use.
	 */
	@Override
	public RobotManager.RobotStatus getJointInfo() {
		sendRaw(">js");
		sendSyncRequest();
		return RobotManager.RobotStatus.None;
	}

	/**
	 * Needs firmware patch 17 or later; sends ">ap" with 1 or 0 and then a status request.
	 */
	@Override
	public RobotManager.RobotStatus setBoolC(boolean standing) {
		if ( versionPatch < 17 )
			return RobotManager.RobotStatus.NotSupported;
		sendText(">ap", String.format("%x", standing ? 1 : 0));
		sendStatusRequest();
		return RobotManager.RobotStatus.None;
	}

	/**
	 * Accepts indices 1 to 11 on patch 17 or later, each sent as hex digits: 11 becomes ">acb".
	 */
	@Override
	public RobotManager.RobotStatus setIntParamE(int index) {
		if ( versionPatch < 17 )
			return RobotManager.RobotStatus.NotSupported;
		if ( index >= 1 && index <= 11 ) {
			sendText(">ac", String.format("%x", index));
			sendStatusRequest();

			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}

	@Override
	public RobotManager.RobotStatus setBoolArrayAt(int index, boolean[] out) {
		int n = toChannelIndex(index);
		if ( n != -1 ) {
			synchronized ( boolRegisters ) {
				out[0] = boolRegisters.get(n);
			}
			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}

	@Override
	public RobotManager.RobotStatus setIntArrayAt(int index, int[] out) {
		int n = toChannelIndex(index);
		if ( n != -1 ) {
			synchronized ( intRegisters ) {
				out[0] = intRegisters.get(n);
			}
			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}

	/**
	 * Sends ">ih" only when the requested state differs from the cache; ParamMessage-level replies
	 * also refresh ledOn from bit 1.
	 */
	@Override
	public RobotManager.RobotStatus setBoolB(boolean on) {
		if ( on != ledOn ) {
			ledOn = on;
			sendText(">ih", String.format("%01x", ledOn ? 1 : 0));
		}
		return RobotManager.RobotStatus.None;
	}

	@Override
	public RobotManager.RobotStatus setBooleans(boolean[] result) {
		if ( null != result ) {
			result[0] = ledOn;
			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}

	/**
	 * switchOn comes from bit 2 of a ParamFlagMessage flag word; older firmware gets NotSupported.
	 */
	@Override
	public RobotManager.RobotStatus setBooleansC(boolean[] result) {
		if ( versionPatch < 17 )
			return RobotManager.RobotStatus.NotSupported;
		if ( null != result ) {
			result[0] = switchOn;
			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}

	@Override
	public RobotManager.RobotStatus getFlag(boolean[] result) {
		result[0] = alarmOn;
		return RobotManager.RobotStatus.None;
	}

	@Override
	public RobotManager.RobotStatus setIntBoolB(int channel, boolean lock) {
		int n = toChannelIndex(channel);
		if ( n != -1 ) {
			String hexString = toHexString(lock ? 1 : 0, 1);
			sendText(String.format(">jf%02x", n), hexString);

			synchronized ( boolRegisters ) {
				boolRegisters.append(n, lock);
			}
			sendSyncRequest();
			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}


	@Override
	public RobotManager.RobotStatus setStrings(String[] result) {
		if ( null != result ) {
			result[0] = deviceName;
			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}

	@Override
	public RobotManager.RobotStatus setStringsC(String[] result) {
		if ( null != result ) {
			result[0] = hostAddress.getHostAddress();
			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}

	/**
	 * Formats the version as major.minor.patch, e.g. "1.0.17"; it reads "0.0.0" before the first
	 * version reply.
	 */
	@Override
	public RobotManager.RobotStatus setStringsB(String[] result) {
		if ( null != result ) {
			result[0] = String.format("%d.%d.%d", versionMajor, versionMinor, versionPatch);
			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}

	/**
	 * voltageLevel is copied from the last ParamFlagMessage reply.
	 */
	@Override
	public RobotManager.RobotStatus setIntArrayE(int[] power) {
		if ( versionPatch < 17 )
			return RobotManager.RobotStatus.NotSupported;
		if ( null != power ) {
			power[0] = voltageLevel;
			return RobotManager.RobotStatus.None;
		}
		return RobotManager.RobotStatus.InvalidParameters;
	}

	/**
	 * Runs on ReaderThread for every decoded reply. The reply classes from VersionMessage through
	 * ParamFlagMessage extend one another, so the instanceof tests cascade: a ParamFlagMessage
	 * passes all five and updates every field its layers carry.
	 */
	private void handleReply(Message2 msg) {
		if ( msg instanceof VersionMessage ) {
			// needSync stays true only for a bare VersionMessage. A status request then follows
			// right after the version fields are stored, so it uses the form that matches the new
			// patch number.
			boolean needSync = true;
			if ( msg instanceof ParamFlagMessage ) {
				ParamFlagMessage flagMsg = (ParamFlagMessage) msg;
				// testBit(n) is (flagBits >> n) & 1: a flag word of 0x14 sets both switchOn (bit
				// 2) and alarmOn (bit 4).
				switchOn = BigInteger.valueOf(flagMsg.flagBits).testBit(2);
				alarmOn = BigInteger.valueOf(flagMsg.flagBits).testBit(4);
				voltageLevel = flagMsg.voltage;
				needSync = false;
			}

			if ( msg instanceof ParamMessage ) {
				ParamMessage paramMsg = (ParamMessage) msg;
				// The 16 parameter bytes, with trailing zero bytes trimmed, become the label that
				// getLabel returns.
				robotName = new String(Md5Util.trimTrailingZeros(paramMsg.paramBytes), StandardCharsets.UTF_8);
				ledOn = BigInteger.valueOf(paramMsg.flagBits).testBit(1);
				needSync = false;
			}

			if ( msg instanceof FlagsMessage ) {
				videoEnabled = BigInteger.valueOf(((FlagsMessage) msg).flagBits).testBit(0);
				// notifyUpdate is called only while the video flag is set.
				if ( videoEnabled ) notifyUpdate();
				needSync = false;
			}

			if ( msg instanceof ExtendedVersion ) {
				// Raw voltage reading scaled to 0..100
				int value = (((ExtendedVersion) msg).voltageRaw - 700) * 100 / 260;
				// Example: a raw reading of 830 gives (130 * 100) / 260 = 50; readings of 960 or
				// more clamp to 100, and readings below 700 clamp to 0.
				if ( value > 100 ) value = 100;
				else if ( value < 0 ) value = 0;
				setMode(value);
				needSync = false;
			}

			{
				VersionMessage ver = (VersionMessage) msg;
				// deviceName is taken from the first 16-byte text field.
				deviceName = ver.getText();

				versionMajor = ver.major;
				versionMinor = ver.minor;
				versionPatch = ver.patch;
			}

			if ( needSync ) sendStatusRequest();

		} else if ( msg instanceof PairEntryBlock ) {
			// Block replies hold 24 entries. storeEntries files each entry by its own type, so
			// quad entries update all four caches, triple entries three and pair entries only
			// intRegisters.
			PairEntry[] entries = null;

			if ( msg instanceof QuadEntryBlock ) {
				entries = ((QuadEntryBlock) msg).entries;
				storeEntries(entries);
			} else if ( msg instanceof TripleEntryBlock ) {
				entries = ((TripleEntryBlock) msg).entries;
				storeEntries(entries);
			} {
				entries = ((PairEntryBlock) msg).entries;
			}
			storeEntries(entries);
			// notifyTick runs after the caches are updated, so listeners read the new values.
			notifyTick();
		}
		// Every decoded reply, including a StatusMessage that sets no fields, restarts the
		// heartbeat and the watchdog.
		restartTimers();
	}


	/**
	 * Entries are keyed by their a field. Every entry writes b into intRegisters, triple-level
	 * entries add value1 to motorPowers and value2 to motorSpeeds, and quad entries add state == 1
	 * to boolRegisters.
	 */
	private void storeEntries(PairEntry[] entries) {
		for (PairEntry entry : entries) {
			if ( entry instanceof QuadEntry ) {
				QuadEntry qeentry = (QuadEntry) entry;
				synchronized ( boolRegisters ) {
					boolRegisters.append(qeentry.a, qeentry.state == 1);
				}
			}
			if ( entry instanceof TripleEntry ) {
				TripleEntry teentry = (TripleEntry) entry;

				synchronized ( motorPowers ) {
					motorPowers.append(teentry.a, teentry.value1);
				}
				synchronized ( motorSpeeds ) {
					motorSpeeds.append(teentry.a, teentry.value2);
				}
			}

			synchronized ( intRegisters ) {
				intRegisters.append(entry.a, entry.b);
			}
		}
	}


	/**
	 * A queued frame: the key used for merging, the bytes to write, and an optional action run
	 * right after they are written.
	 */
	class SendItem {
		String key;
		ByteBuffer data;
		Action action;

		SendItem(String cmd, ByteBuffer bb, Action action) {
			key = cmd;
			data = bb;
			this.action = action;
		}
	}

	/**
	 * Single consumer of the send queue; it pairs with ReaderThread through lock and
	 * replyReceived, so it writes the next frame only after a reply arrives.
	 */
	class WriterThread extends Thread {
		private final BufferedOutputStream output;
		private final List<SendItem> items = new ArrayList<>();
		private final Object lock;

		WriterThread(BufferedOutputStream bos, Object l) {
			output = bos;
			lock = l;
		}

		void enqueue(String a) {
			enqueue(a, "");
		}

		void enqueue(String a, String b) {
			enqueue(a, b, null);
		}

		/**
		 * The key is prefixed to the body, so ">ih" with "1" is written as ">ih1"; a null key
		 * sends the body alone and is never merged.
		 */
		void enqueue(String a, String b, Action action) {
			enqueue(a, (null != a ? a + b : b).getBytes(), action);
		}

		// A queued item with the same key and action is replaced at its position
		void enqueue(String a, byte[] msg, Action action) {
			synchronized ( items ) {
				int insrtAt = -1;
				// Example: with queue ["<g5", ">ho00"], a new "<g5" removes the old one and takes
				// index 0, so the order of first arrival is kept.
				if ( null != a ) {
					List<SendItem> reset = new ArrayList<>();
					for (int n = 0; n < items.size(); n++) {
						SendItem item = items.get(n);
						if ( null != item.key && item.key.equals(a) && action == item.action ) {
							if ( insrtAt == -1 ) insrtAt = n;
							reset.add(item);
						}
					}
					if ( 0 != reset.size() ) {
						items.removeAll(reset);
					}
				}

				SendItem item = new SendItem(a, ByteBuffer.wrap(msg), action);
				if ( insrtAt != -1 )
					items.add(insrtAt, item);
				else
					items.add(item);
				// Wakes run if it is waiting on an empty queue.
				items.notifyAll();
			}
		}

		/**
		 * Also wakes a thread waiting on the queue monitor.
		 */
		@Override
		public void interrupt() {
			super.interrupt();
			synchronized ( items ) {
				items.notifyAll();
			}
		}

		@Override
		public void run() {
			// Checked once per frame; each pass writes one frame and then waits for one reply.
			while (!isInterrupted()) {
				try {
					synchronized ( items ) {
						while (items.isEmpty()) items.wait();
						SendItem sendItem = items.get(0);
						items.remove(0);
						output.write(sendItem.data.array());
						output.flush();
						// The action runs while the queue lock is held, so enqueue calls from
						// other threads block until it returns.
						if ( null != sendItem.action ) {
							sendItem.action.run();
						}
					}

					// Wait until the reader has received a reply
					synchronized ( lock ) {
						while (!replyReceived) lock.wait();
						// Waiting on a flag rather than a bare notify means a reply that arrived
						// before this wait still counts, and clearing it consumes that reply. If
						// no reply comes, the queue stalls until the watchdog resets the
						// connection.
						replyReceived = false;
					}
				} catch ( InterruptedException e ) {
					// An interrupt or a write failure ends the loop, and the output stream is then
					// closed.
					Log.e(toString(), "Error when waiting data to send to J-Robot: ", e);
					break;
				} catch ( IOException e ) {
					Log.e(toString(), "Error when writing data from J-Robot: ", e);
					break;
				}
			}
			try {
				output.close();
			} catch ( IOException e ) {
				Log.e(toString(), "Error when closing the BufferedOutputStream: ", e);
			}
		}
	}

	/**
	 * Reads replies as a 4-byte little-endian type code followed by a body whose length the
	 * matching Message2 subclass fixes.
	 */
	class ReaderThread extends Thread {
		/**
		 * The nine codes differ only in the low byte, 00 to 08.
		 */
		private static final int REPLY_STATUS = 0xFF05FF00;
		private static final int REPLY_PAIR_BLOCK = 0xFF05FF01;
		private static final int REPLY_TRIPLE_BLOCK = 0xFF05FF02;
		private static final int REPLY_VERSION = 0xFF05FF03;
		private static final int REPLY_EXTENDED_VERSION = 0xFF05FF04;
		private static final int REPLY_FLAGS = 0xFF05FF05;
		private static final int REPLY_QUAD_BLOCK = 0xFF05FF06;
		private static final int REPLY_PARAM = 0xFF05FF07;
		private static final int REPLY_PARAM_FLAG = 0xFF05FF08;

		private final BufferedInputStream input;

		ReaderThread(BufferedInputStream bis, Object lock) {
			input = bis;
			mlock = lock;
		}

		/**
		 * Loops because one read may return fewer bytes than asked for; a negative count means the
		 * stream ended and is raised as EOFException, which ends run.
		 */
		private void readFully(byte[] data) throws IOException {
			int pos = 0, remain = data.length;
			do {
				int sz = input.read(data, pos, remain);
				if ( sz < 0 ) throw new EOFException();
				remain -= sz;
				pos += sz;
			} while (remain > 0);
		}

		private final Object mlock;

		@Override
		public void interrupt() {
			super.interrupt();
		}

		@Override
		public void run() {
			byte[] headerBuffer = new byte[4];

			while (!isInterrupted()) {
				try {
					// Blocks until four bytes arrive; closing the socket in
					// ConnectionThread.interrupt makes this throw, which is how the thread stops.
					readFully(headerBuffer);

					int nType = ByteBuffer.wrap(headerBuffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
					Message2 msg = null;
					switch (nType) {
						case REPLY_STATUS:
							msg = new StatusMessage();
							break;
						case REPLY_PAIR_BLOCK:
							msg = new PairEntryBlock();
							break;
						case REPLY_TRIPLE_BLOCK:
							msg = new TripleEntryBlock();
							break;
						case REPLY_VERSION:
							msg = new VersionMessage();
							break;
						case REPLY_EXTENDED_VERSION:
							msg = new ExtendedVersion();
							break;
						case REPLY_FLAGS:
							msg = new FlagsMessage();
							break;
						case REPLY_QUAD_BLOCK:
							msg = new QuadEntryBlock();
							break;
						case REPLY_PARAM:
							msg = new ParamMessage();
							break;
						case REPLY_PARAM_FLAG:
							msg = new ParamFlagMessage();
							break;
						// An unknown code leaves msg null, so no body is read and replyReceived is
						// not set.
						default:
							Log.e(toString(), "*** unknown reply :" + nType);
							break;
					}

					if ( null != msg ) {
						// The body size comes from size(), e.g. 104 bytes for a ParamFlagMessage
						// and 484 for a QuadEntryBlock.
						readFully(msg.buffer);
						msg.decode();
						handleReply(msg);

						// The writer is signalled only after handleReply has stored the new state,
						// so a status request sent next already uses the updated version.
						synchronized ( mlock ) {
							replyReceived = true;
							mlock.notify();
						}
					}
				} catch ( IOException e ) {
					Log.e(toString(), "Error when read data from J-Robot: ", e);
					break;
				}
			}

			try {
				input.close();
			} catch ( IOException e ) {
				Log.e(toString(), "Error when closing the BufferedOutputStream: ", e);
			}
		}
	}

	/**
	 * A single little-endian status word; handleReply stores none of its fields.
	 */
	class StatusMessage extends Message2 {
		private int status;

		StatusMessage() {
			buffer = new byte[size()];
		}

		int size() {
			return 4;
		}

		@Override
		void decode() {
			if ( null != buffer ) {
				status = ByteBuffer.wrap(buffer, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
		}
	}

	/**
	 * Four 16-byte text fields, 64 bytes in all; size() adds four 16-byte constants, which match
	 * text1 through text4.
	 */
	class TextRecord extends Message2 {
		private final int nameSize = 16;
		private final int text1Size = 16;
		private final int text2Size = 16;
		private final int text3Size = 16;
		private byte[] text1 = new byte[text1Size];
		private byte[] text2 = new byte[text2Size];
		private byte[] text3 = new byte[text3Size];
		private byte[] text4 = new byte[text3Size];

		TextRecord() {
			buffer = new byte[size()];
		}

		int size() {
			return nameSize + text1Size + text2Size + text3Size;
		}

		@Override
		void decode() {
			if ( null != buffer ) {
				int offset = 0;
				System.arraycopy(buffer, offset, text1, 0, text1.length);

				offset += text1.length;
				System.arraycopy(buffer, offset, text2, 0, text2.length);

				offset += text2.length;
				System.arraycopy(buffer, offset, text3, 0, text3.length);

				offset += text3.length;
				System.arraycopy(buffer, offset, text4, 0, text4.length);
			}
		}

		@Override
		void encode() {
			if ( null != buffer ) {
				System.arraycopy(text1, 0, buffer, 0, text1.length);
				System.arraycopy(text2, 0, buffer, text1.length, text2.length);
				System.arraycopy(text3, 0, buffer, text1.length + text2.length, text3.length);
				System.arraycopy(text4, 0, buffer, text1.length + text2.length + text3.length, text4.length);
			}
		}

		/**
		 * Trailing zero bytes are trimmed from text1 before it is decoded as UTF-8.
		 */
		String getText() {
			return new String(Md5Util.trimTrailingZeros(text1), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Extends the 64-byte text block with three little-endian ints at offsets 64, 68 and 72,
	 * giving 76 bytes.
	 */
	class VersionMessage extends TextRecord {
		private final int majorSize = 4;
		private final int minorSize = 4;
		private final int patchSize = 4;
		int major;
		int minor;
		int patch;

		/**
		 * Each layer's constructor reallocates buffer with its own size(), so the most derived
		 * class sets the final length.
		 */
		VersionMessage() {
			buffer = new byte[size()];
		}

		int size() {
			return super.size() + majorSize + minorSize + patchSize;
		}

		@Override
		void decode() {
			if ( null != buffer ) {
				super.decode();
				// super.size() is the parent layout's length, so each layer's fields start right
				// after its parent's.
				int offset = super.size();
				major = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset + 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
				minor = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset + 4, offset + 8)).order(ByteOrder.LITTLE_ENDIAN).getInt();
				patch = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset + 8, offset + 12)).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
		}
	}

	/**
	 * Adds voltageRaw at offset 76, giving 80 bytes.
	 */
	class ExtendedVersion extends VersionMessage {
		private final int voltageRawSize = 4;
		int voltageRaw;

		ExtendedVersion() {
			buffer = new byte[size()];
		}

		int size() {
			return super.size() + voltageRawSize;
		}

		@Override
		void decode() {
			if ( null != buffer ) {
				super.decode();
				int offset = super.size();
				voltageRaw = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset + 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
		}
	}

	/**
	 * Adds the flag word at offset 80, giving 84 bytes.
	 */
	class FlagsMessage extends ExtendedVersion {
		private final int flagBitsSize = 4;
		int flagBits;

		FlagsMessage() {
			buffer = new byte[size()];
		}

		int size() {
			return super.size() + flagBitsSize;
		}

		@Override
		void decode() {
			if ( null != buffer ) {
				super.decode();
				int offset = super.size();
				flagBits = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset + 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
		}
	}

	/**
	 * Adds 16 parameter bytes at offset 84, giving 100 bytes.
	 */
	class ParamMessage extends FlagsMessage {
		private final int paramSize = 16;
		private byte[] paramBytes = new byte[paramSize];

		ParamMessage() {
			buffer = new byte[size()];
		}

		int size() {
			return super.size() + paramSize;
		}

		@Override
		void decode() {
			if ( null != buffer ) {
				super.decode();
				int offset = super.size();
				System.arraycopy(buffer, offset, paramBytes, 0, paramBytes.length);
			}
		}
	}

	/**
	 * Adds a voltage int at offset 100, giving 104 bytes, the largest of the version-style
	 * replies.
	 */
	class ParamFlagMessage extends ParamMessage {
		private final int voltageSize = 4;
		int voltage;

		ParamFlagMessage() {
			buffer = new byte[size()];
		}

		int size() {
			return super.size() + voltageSize;
		}

		@Override
		void decode() {
			if ( null != buffer ) {
				super.decode();
				int offset = super.size();
				voltage = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset + 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
		}
	}

	/**
	 * Two little-endian ints, a then b, in 8 bytes; a is the key that storeEntries uses.
	 */
	class PairEntry extends Message2 {
		private final int idSize = 4;
		private final int valueSize = 4;
		int a;
		int b;

		PairEntry() {
			buffer = new byte[size()];
		}

		int size() {
			return idSize + valueSize;
		}

		@Override
		void decode() {
			if ( null != buffer ) {
				a = ByteBuffer.wrap(buffer, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
				b = ByteBuffer.wrap(buffer, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
		}
	}

	/**
	 * Adds value1 and value2 after the pair, giving 16 bytes.
	 */
	class TripleEntry extends PairEntry {
		private final int value1Size = 4;
		private final int value2Size = 4;
		int value1;
		int value2;

		TripleEntry() {
			buffer = new byte[size()];
		}

		int size() {
			return super.size() + value1Size + value2Size;
		}

		@Override
		void decode() {
			if ( null != buffer ) {
				super.decode();

				int offset = super.size();
				value1 = ByteBuffer.wrap(buffer, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
				value2 = ByteBuffer.wrap(buffer, offset + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
		}
	}

	/**
	 * Adds state after the triple, giving 20 bytes.
	 */
	class QuadEntry extends TripleEntry {
		private final int stateSize = 4;
		int state;

		QuadEntry() {
			buffer = new byte[size()];
		}

		int size() {
			return super.size() + stateSize;
		}

		@Override
		void decode() {
			if ( null != buffer ) {
				super.decode();

				int offset = super.size();
				state = ByteBuffer.wrap(buffer, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
		}
	}

	/**
	 * 24 entries back to back, followed by a 4-byte count despite the field's name: 24 * 8 + 4 =
	 * 196 bytes, with the count read at offset 192.
	 */
	class PairEntryBlock extends Message2 {
		protected final int headerSize = 4;

		/**
		 * Reads entries[0], so entries must be filled before this is called; the constructor fills
		 * them first.
		 */
		int size() {
			return headerSize + entries.length * entries[0].size();
		}

		PairEntry[] entries = new PairEntry[24];
		int count;

		@Override
		void decode() {
			if ( null != buffer ) {
				int offset = 0;
				// Each entry's bytes are copied into that entry's own buffer and decoded there,
				// and the offset advances by that entry's size.
				for (PairEntry entry : entries) {
					System.arraycopy(buffer, offset, entry.buffer, 0, entry.size());
					entry.decode();
					offset += entry.size();
				}
				count = ByteBuffer.wrap(buffer, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
		}

		PairEntryBlock() {
			for (int n = 0; n < entries.length; n++) entries[n] = new PairEntry();
			buffer = new byte[size()];
		}
	}

	/**
	 * The initializer swaps in a TripleEntry array after the parent constructor has run; this
	 * constructor then fills it and sizes buffer to 24 * 16 + 4 = 388 bytes.
	 */
	class TripleEntryBlock extends PairEntryBlock {
		{
			entries = new TripleEntry[24];
		}

		@Override
		void decode() {
			if ( null != buffer ) {
				int offset = 0;
				for (PairEntry entry : entries) {
					TripleEntry tentry = (TripleEntry) entry;
					System.arraycopy(buffer, offset, tentry.buffer, 0, tentry.size());
					tentry.decode();
					offset += tentry.size();
				}
				count = ByteBuffer.wrap(buffer, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
		}

		TripleEntryBlock() {
			for (int n = 0; n < entries.length; n++) entries[n] = new TripleEntry();
			buffer = new byte[size()];
		}
	}

	/**
	 * Same pattern with QuadEntry, giving 24 * 20 + 4 = 484 bytes.
	 */
	class QuadEntryBlock extends TripleEntryBlock {
		{
			entries = new QuadEntry[24];
		}

		@Override
		void decode() {
			if ( null != buffer ) {
				int offset = 0;
				for (PairEntry entry : entries) {
					QuadEntry tentry = (QuadEntry) entry;
					System.arraycopy(buffer, offset, tentry.buffer, 0, tentry.size());
					tentry.decode();
					offset += tentry.size();
				}
				count = ByteBuffer.wrap(buffer, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
		}

		QuadEntryBlock() {
			for (int n = 0; n < entries.length; n++) entries[n] = new QuadEntry();
			buffer = new byte[size()];
		}
	}

	/**
	 * Base for wire records: buffer holds size() bytes, decode parses it into fields, and encode
	 * does the reverse; only TextRecord overrides encode.
	 */
	abstract class Message2 {
		byte[] buffer;

		abstract int size();

		abstract void decode();

		void encode() {
		}
	}


	/**
	 * Receives the UDP video stream on a system-chosen port, stitches payloads into a 1 MiB ring
	 * buffer and scans it for complete JPEG frames.
	 */
	class VideoThread extends Thread {
		VideoThread() {
			try {
				// No port is given, so the system picks one, which getLocalPort reports to
				// setBoolD; if creation fails, socket stays null and getLocalPort returns 0.
				socket = new DatagramSocket();
			} catch ( IOException e ) {
				Log.e(toString(), "Unable to create video streaming UDP socket: ", e);
			}
		}

		private DatagramSocket socket;
		/**
		 * Ring storage for stream bytes; appendData writes into it and scanFrames consumes from
		 * it.
		 */
		private byte[] frameBuffer = new byte[1024 * 1024];
		/**
		 * readPos marks the oldest byte still needed, which is the start of a pending frame if
		 * there is one; writePos is where the next payload goes.
		 */
		private int writePos, readPos;
		/**
		 * The frame being assembled; it is the same size as the ring, and a frame that fills it is
		 * dropped.
		 */
		private byte[] frameTemp = new byte[frameBuffer.length];

		// Extracts JPEG frames (FF D8 ... FF D9) from the ring buffer
		private void scanFrames(boolean restart) {
			int pos = readPos;
			boolean eof = false;
			int tmpEncPos = 0;
			int prevPos = -1;

			// restart forces one pass even when pos equals writePos, which is the state after an
			// append has filled the ring completely.
			for (int prev = 0; restart || writePos != pos; restart = false) {
				int curr = frameBuffer[pos] & 0xFF;
				// do/while(false) only groups the branches; the end-of-frame branch returns from
				// inside it.
				do {
					if ( prev == 0xFF && curr == 0xD9 ) {
						// A full frameTemp cannot take the last byte, so that frame is dropped.
						if ( eof && tmpEncPos >= frameTemp.length ) {
							eof = false;
							tmpEncPos = 0;
						}
						if ( eof ) {
							frameTemp[tmpEncPos++] = (byte) curr;
							Bitmap bitmap = BitmapFactory.decodeByteArray(frameTemp, 0, tmpEncPos);
							if ( null != bitmap ) {
								Matrix matrix;
								// Transforms apply in list order, each producing a new bitmap:
								// [CW90, H_FLIP] rotates first and then mirrors the result.
								synchronized ( videoTransforms ) {
									for ( VideoTransform transform : videoTransforms) {
										if ( VideoTransform.CW90 == transform ) {
											matrix = new Matrix();
											matrix.postRotate(90);
											bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
										} else if ( VideoTransform.CW180 == transform ) {
											matrix = new Matrix();
											matrix.postRotate(180);
											bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
										} else if ( VideoTransform.CW270 == transform ) {
											matrix = new Matrix();
											matrix.postRotate(270);
											bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
										} else if ( VideoTransform.H_FLIP == transform ) {
											matrix = new Matrix();
											matrix.preScale(-1.0f, 1.0f);
											bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
										} else if ( VideoTransform.V_FLIP == transform ) {
											matrix = new Matrix();
											matrix.preScale(1.0f, -1.0f);
											bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
										}
									}
								}

								processFrame(bitmap);
							}
						}

						// Resumes just past the end marker by recursion, so several frames in one
						// packet are all delivered.
						readPos = pos + 1;
						if ( readPos >= frameBuffer.length ) readPos = 0;
						scanFrames(false );
						return;

					}
					else if ( prev == 0xFF && curr == 0xD8 ) {
						eof = true;
						// prevPos is where the FF was, so a frame still incomplete at the end of
						// this scan is rebuilt from its marker next time, because eof and
						// tmpEncPos start fresh on every call.
						readPos = prevPos;
						// If the two marker bytes don't fit, assembly restarts at the front of
						// frameTemp.
						if ( tmpEncPos + 2 > frameTemp.length ) tmpEncPos = 0;
						frameTemp[tmpEncPos++] = (byte) prev;
						frameTemp[tmpEncPos++] = (byte) curr;
					}
					else {
						// Bytes outside a frame are skipped; inside one they are copied until
						// frameTemp is full, which drops the frame.
						if ( eof ) {
							if ( tmpEncPos < frameTemp.length ) {
								frameTemp[tmpEncPos++] = (byte) curr;
							} else {
								eof = false;
								tmpEncPos = 0;
							}
						}
					}
				} while (false);

				prevPos = pos;
				if ( ++pos >= frameBuffer.length ) pos = 0;
				prev = curr;
			}

			// With no frame pending, everything scanned is released; otherwise readPos stays on
			// the pending start marker.
			if ( !eof ) readPos = pos;
		}

		/**
		 * Copies as much as fits into the free space and drops the rest of the payload. Example:
		 * with writePos 1048000, readPos 500000 and 1000 bytes, the free space is 1048576 -
		 * 548000, so all 1000 fit; 576 go to the end, 424 to the front, and writePos becomes 424.
		 */
		private void appendData(byte[] data) {
			// When writePos equals readPos, the whole ring counts as free.
			int len = writePos >= readPos ? frameBuffer.length - (writePos - readPos) : readPos - writePos;
			if ( len >= data.length ) len = data.length;
			if ( writePos + len > frameBuffer.length ) {
				System.arraycopy(data, 0, frameBuffer, writePos, frameBuffer.length - writePos);
				System.arraycopy(data, frameBuffer.length - writePos, frameBuffer, 0, writePos + len - frameBuffer.length);
			} else {
				System.arraycopy(data, 0, frameBuffer, writePos, len);
			}

			writePos += len;
			if ( writePos >= frameBuffer.length ) writePos -= frameBuffer.length;
		}

		/**
		 * Called after a sequence gap, so no frame is built across missing data.
		 */
		private void resetBuffer() {
			readPos = writePos = 0;
		}

		private void closeSocket() {
			if ( !socket.isClosed() ) socket.close();
		}

		int getLocalPort() {
			return null != socket ? socket.getLocalPort() : 0;
		}

		@Override
		public void interrupt() {
			super.interrupt();
			closeSocket();
		}

		@Override
		public void run() {
			byte[] buffer = new byte[2048];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

			int seq = 0;
			boolean firstPacket = true;

			while (!isInterrupted()) {
				try {
					// receive blocks; interrupt closes the socket, which makes it throw and end
					// the loop.
					socket.receive(packet);
					// Packets of 4 bytes or fewer carry no payload and are skipped.
					if ( packet.getLength() > 4 ) {
						// Each packet starts with a big-endian sequence number
						int bufferSeq = ByteBuffer.wrap(packet.getData(), 0, 4).order(ByteOrder.BIG_ENDIAN).getInt();

						boolean allowAppend;
						// The first packet sets the expected sequence. After that, a mismatch
						// drops the packet and clears the ring, and seq always becomes the
						// received number plus 1: with 7 expected and 9 received, the packet is
						// dropped and 10 is expected next.
						if ( firstPacket ) {
							allowAppend = true;
							firstPacket = false;
						} else if ( seq != bufferSeq ) {
							Log.i(toString(), "some packets dropped received seq # " + bufferSeq + " expected seq # " + seq + " packet length " + packet.getLength());
							allowAppend = false;
						} else {
							allowAppend = true;
						}
						seq = bufferSeq + 1;

						if ( allowAppend ) {
							byte[] data = new byte[packet.getLength() - 4];
							System.arraycopy(packet.getData(), 4, data, 0, data.length);
							appendData(data);
							scanFrames(true );
						} else {
							resetBuffer();
						}
					}
				} catch ( IOException e ) {
					Log.e(toString(), "Error while receiving video streaming UDP packet: ", e);
					break;
				}
			}

			closeSocket();
		}
	}

	/**
	 * Opens the TCP socket, starts one writer and one reader that share lock, then waits for both
	 * to finish and reports the disconnect. writer is set only after run has connected, so send
	 * calls belong after onConnected.
	 */
	class ConnectionThread extends Thread {
		private InetAddress host;
		private int port;
		private Socket socket;
		private BufferedOutputStream output;
		private BufferedInputStream input;
		private WriterThread writer;
		private ReaderThread reader;
		private final Object lock;

		ConnectionThread(InetAddress addr, int p) {
			lock = new Object();
			host = addr;
			port = p;
		}

		void send(String cmd) {
			writer.enqueue(cmd);
		}

		void send(String cmd, String data) {
			writer.enqueue(cmd, data);
		}

		void send(String cmd, String data, Action action) {
			writer.enqueue(cmd, data, action);
		}

		void send(String cmd, byte[] data, Action action) {
			writer.enqueue(cmd, data, action);
		}

		/**
		 * Closing the socket unblocks the reader's read. The writer and reader are interrupted
		 * only while the socket is open, so a second call does nothing more.
		 */
		@Override
		public void interrupt() {
			super.interrupt();
			if ( null != socket && !socket.isClosed() ) {
				try {
					socket.close();
				} catch ( IOException e ) {
					Log.e(toString(), "Error when disconnecting to J-Robot: ", e);
				}
				writer.interrupt();
				reader.interrupt();
			}
		}

		@Override
		public void run() {
			try {
				socket = new Socket(host, port);
				output = new BufferedOutputStream(socket.getOutputStream());
				input = new BufferedInputStream(socket.getInputStream());

				writer = new WriterThread(output, lock);
				writer.start();
				reader = new ReaderThread(input, lock);
				reader.start();
			} catch ( IOException e ) {
				Log.e(toString(), "Error when connecting to J-Robot: ", e);

				// A failed connect goes straight to disconnect; onConnected never runs, so no
				// timers were started.
				disconnect();
				return;
			}

			// Runs only after both threads exist, so its sends reach a live writer queue.
			onConnected();

			try {
				// Blocks here for the life of the connection; both threads exit when the socket
				// closes or a read or write fails.
				writer.join();
				reader.join();
				input.close();
				output.close();
			} catch ( InterruptedException | IOException e ) {
				Log.e(toString(), "Error when disconnecting to J-Robot: ", e);
			}

			disconnect();
		}
	}
}
