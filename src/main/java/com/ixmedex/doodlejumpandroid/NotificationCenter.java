/*
 * Static message bus that joins Java message handlers, the UI thread and native game code.
 * Messages sent from Java go to every registered handler on the calling thread and are then queued
 * on the GL thread through the surface view, where native code receives them. Messages from native
 * code are either handled at once on the native caller's thread or posted to a UI-thread Handler
 * that dispatches them to the same handlers. initialize must run first, since both posting paths
 * use the Handler it creates.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;

public class NotificationCenter {
	
	/**
	 * Set from outside; while it is null, messages sent from Java never reach native code.
	 */
	public static GLSurfaceView mSurfaceView;
	/**
	 * Bound to the Looper of the thread that called initialize, because the no-argument Handler
	 * constructor uses the current thread.
	 */
	public static LocalMessageHandler mUIThreadHandler;
	
	public static class LocalMessageHandler extends android.os.Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			// arg1 and arg2 carry target and sender, matching how both posting methods fill the
			// message.
			NotificationCenter.handleNativeMessage(msg.what, msg.obj, msg.arg1, msg.arg2);
		}
	}

	private static class Message implements Runnable {
		public Message(int _msgId, Object _msgData, int _target, int _sender) {
			msgId = _msgId;
			msgData = _msgData;
			target = _target;
			sender = _sender;
		}
		public int msgId;
		public Object msgData;
		public int target;
		public int sender;

		
		/**
		 * Runs on the GL thread when queued through queueEvent.
		 */
		public void run() {
			sendMessageNative(msgId, msgData, target, sender);
		}
	}
	
	/**
	 * Handlers are called in registration order and stay referenced until they are unregistered.
	 */
	private static ArrayList<MessageHandler> messageHandlers = new ArrayList<MessageHandler>(16);
	
	public static AssetManager assetManager = null;
	
	public static void initialize(AssetManager _assetManager) {
		assetManager = _assetManager;
		mUIThreadHandler = new LocalMessageHandler();
		
		sendMessageNative(Messages.Msg_Initialize_Native_Environment, null, 0, 0);
	}
	
	public static int handleNativeMessage(int msgId, Object msgData, int target, int sender) {
		int n = messageHandlers.size();
		for (int i = 0; i < n; i++) {
			MessageHandler handler = messageHandlers.get(i);
			// The target is not passed on, and handler return values are ignored; the method
			// always returns 0.
			handler.handleMessage(msgId, msgData, sender);
		}
		
		return 0;
	}

	private static native int sendMessageNative(int msgId, Object msgData, int target, int sender);
	
	public static int sendMessage(int msgId, Object msgData, int target, int sender) {
		
		// these go straight to native code only
		switch (msgId) {
			// These two bypass the Java handlers and reach native code synchronously on the
			// calling thread, not through the GL queue.
			case Messages.Msg_System_Configuration:
			case Messages.Msg_Rebuild_Graphics_Data:
				sendMessageNative(msgId, msgData, target, sender);
				return 0;
		}

		int n = messageHandlers.size();
		for (int i = 0; i < n; i++) {
			MessageHandler handler = messageHandlers.get(i);
			handler.handleMessage(msgId, msgData, sender);
		}
		
		if (mSurfaceView != null) {
			mSurfaceView.queueEvent(new Message(msgId, msgData, target, sender));
		}
		
		return 0;
	}
	
	/**
	 * Unlike sendMessage, the handlers run later on the Handler's thread, so their order relative
	 * to native delivery on the GL thread is not fixed.
	 */
	public static int sendMessageThreadSafe(int msgId, Object msgData, int target, int sender) {
		
		android.os.Message nativeMsg = mUIThreadHandler.obtainMessage();
		nativeMsg.what = msgId;
		nativeMsg.arg1 = target;
		nativeMsg.arg2 = sender;
		nativeMsg.obj = msgData;
		
		mUIThreadHandler.sendMessage(nativeMsg);
		
		if (mSurfaceView != null) {
			mSurfaceView.queueEvent(new Message(msgId, msgData, target, sender));
		}
		
		return 0;
	}
	
	public static int receiveMessageFromNative(int msgId, Object msgData, int target, int sender) {
		// these are handled directly on the calling thread, the rest is posted to the UI thread
		switch (msgId) {
			// Handled synchronously so the native caller can read results the handlers write into
			// msgData as soon as this returns, such as the status and texture_id the renderer
			// fills for the texture messages.
			case Messages.Msg_Map_File_To_Memory:
			case Messages.Msg_Save_Text_File:
			case Messages.Msg_Load_Text_File:
			case Messages.Msg_Generate_Scoremarker_Texture:
			case Messages.Msg_Does_File_Exist:
			case Messages.Msg_Request_Ad_Status:
			case Messages.Msg_Show_Ad:
			case Messages.Msg_Swap_Buffer:
			case Messages.Msg_Generate_Currency_Texture:
				return handleNativeMessage(msgId, msgData, target, sender);
		}

		android.os.Message nativeMsg = mUIThreadHandler.obtainMessage();
		nativeMsg.what = msgId;
		nativeMsg.arg1 = target;
		nativeMsg.arg2 = sender;
		nativeMsg.obj = msgData;
		
		mUIThreadHandler.sendMessage(nativeMsg);
		
		return 0;
	}

	/**
	 * rightVolume becomes the volume field: Msg_Play_Sound gets id, volume and loop flag,
	 * Msg_Set_Sound_Volume gets id and volume, and any other id gets only the sound id.
	 */
	public static int receiveAudioMessageFromNative(int msgId, long soundId, float rightVolume, int loopFlag) {
		Object msgData;
		switch (msgId) {
			case Messages.Msg_Play_Sound:
				msgData = new Messages.MsgPlaySoundData();
				((Messages.MsgPlaySoundData)msgData).identifier = soundId;
				((Messages.MsgPlaySoundData)msgData).volume = rightVolume;
				((Messages.MsgPlaySoundData)msgData).loop = loopFlag;
				break;
			case Messages.Msg_Set_Sound_Volume:
				msgData = new Messages.MsgSoundVolumeData();
				((Messages.MsgSoundVolumeData)msgData).identifier = soundId;
				((Messages.MsgSoundVolumeData)msgData).volume = rightVolume;
				break;
			default:
				msgData = new Messages.MsgSoundIdData();
				((Messages.MsgSoundIdData)msgData).identifier = soundId;
		}
		
		return receiveMessageFromNative(msgId, msgData, 0, 0);
	}
	
	public static void onDestroy() {
		mSurfaceView = null;
	}
	
	public static native int runGameLoopNative(int n_touches, float[] touches, int n_accels, float[] accels, int n_keys, int[] keys);

	public static Object getAssetManager() {
		return assetManager;
	}
	
	public static void registerMessageHandler(MessageHandler handler) {
		if (!messageHandlers.contains(handler)) { 
			messageHandlers.add(handler);
		}
	}
	
	public static void unregisterMessageHandler(MessageHandler handler) {
		messageHandlers.remove(handler);
	}
}
