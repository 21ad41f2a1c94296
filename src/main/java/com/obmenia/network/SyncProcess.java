/*
 * Holds a sync progress number and message in static fields any code can read or set; they start
 * at 0 and null, with no locking.
 */
package com.obmenia.network;

public class SyncProcess {
	private static int process = 0;

	private static String processMessage;

	public static int getProcess() {
		return process;
	}

	public static void setProcess(int process) {
		SyncProcess.process = process;
	}

	public static String getProcessMessage() {
		return processMessage;
	}

	public static void setProcessMessage(String processMessage) {
		SyncProcess.processMessage = processMessage;
	}

}
