/*
 * Tracks which dining table this device has locked, keeping the local MHTTable row and the server
 * in step. LockTable and UnlockTable check the row's lock owner against MyApplication.macId, send
 * an SDJS command through MyApplication.CallServer and update the row at once without waiting for
 * a reply. lastLockedTableId caches the last table this device locked, and IsMeLocked checks it
 * before reading the database.
 */
package com.obmenia.newphone.start;

import android.os.Handler;

import com.obmenia.model.MHTTable;
import com.obmenia.model.ModelBase;

public class TableUtils {
	/**
	 * Empty means no cached lock; UnlockTable clears it even when it then refuses to unlock.
	 */
	private static String lastLockedTableId = "";

	public static String getLastLockedTableId() {
		return lastLockedTableId;
	}

	/**
	 * 锁定桌台
	 * @param tableId
	 * @param handler
	 */
	public static void LockTable(final String tableId, Handler handler) {
		MHTTable table = ModelBase.db.findById(tableId, MHTTable.class);
		if (table == null) {
			return;
		}
		String pos = table.getPosSiteName();
		// Already locked by this device: only the cache is updated and no command is sent.
		if (table.getIsLocked() && pos.equals(MyApplication.macId)) {
			lastLockedTableId = tableId;
			return;
		}
		// Locked by another device: that lock stays theirs.
		if (table.getIsLocked()) {
			return;
		}

		lastLockedTableId = tableId;

		// IsLocked 1 asks the server to lock; the command ends with the <EOF> terminator.
		String cmd = "{'CMD':'SDJS','CONTENT':" + "{" + "'DeviceCode':'"
				+ MyApplication.macId + "'," + "'MhtTableCode':'"
				+ table.getCode() + "'," + "'IsLocked':" + 1 + "}}<EOF>";
		MyApplication.CallServer(cmd, handler);
		// The row is marked right after CallServer returns, before its network thread has run.
		table.setIsLocked(true);
		table.setPosSiteName(MyApplication.macId);
		ModelBase.db.update(table);

	}

	/**
	 * 解锁桌台
	 * @param tableId
	 * @param handler
	 */
	public static void UnlockTable(String tableId, Handler handler) {
		lastLockedTableId = "";
		MHTTable table = ModelBase.db.findById(tableId, MHTTable.class);
		if (table == null) {
			return;
		}
		String pos = table.getPosSiteName();
		// A lock held by another device is left alone; an unlocked table still gets an unlock
		// command sent.
		if (table.getIsLocked() && !pos.equals(MyApplication.macId)) {
			return;
		}

		String cmd = "{'CMD':'SDJS','CONTENT':" + "{" + "'DeviceCode':'"
				+ MyApplication.macId + "'," + "'MhtTableCode':'"
				+ table.getCode() + "'," + "'IsLocked':" + 0 + "}}<EOF>";
		MyApplication.CallServer(cmd, handler);
		table.setIsLocked(false);
		table.setPosSiteName("");
		ModelBase.db.update(table);
	}

	/**
	 * 检测我是否锁定桌台
	 * @param tableId
	 * @return
	 */
	public static boolean IsMeLocked(String tableId) {
		// A cache hit returns true without reading the row, so a table locked here counts as this
		// device's until UnlockTable clears the cache.
		if (lastLockedTableId.equals(tableId)) {
			return true;
		}
		MHTTable table = ModelBase.db.findById(tableId, MHTTable.class);
		if (table == null) {
			return false;
		}
		String pos = table.getPosSiteName();
		if (table.getIsLocked() && pos.equals(MyApplication.macId)) {
			return true;
		}
		return false;
	}
}
