package com.ixmedex.doodlejumpandroid;

/**
 * Implemented by every manager that NotificationCenter dispatches messages to.
 */
public interface MessageHandler {
	int handleMessage(int msgId, Object msgData, int sender);
}
