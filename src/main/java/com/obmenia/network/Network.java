/*
 * Runs the app's long-lived server link from static state: one socket, a connected flag and a
 * locked queue of received frames. Connect opens the socket and registers as LinkType 1. Receive
 * reads UTF-16LE text, cuts it at each <EOF> marker and queues the pieces, while HandleMessage, on
 * another thread, takes one piece every half second and hands it to DistributeMessage. That method
 * builds update and TB objects, or writes table status and lock changes to the local database and
 * tells the main screen to refresh. A receive error closes the socket and clears the flag.
 */
package com.obmenia.network;

import android.database.DatabaseUtils;
import android.os.Message;
import android.util.Log;

import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.MhtBillProductPackage;
import com.obmenia.model.ModelBase;
import com.obmenia.model.TB;
import com.obmenia.model.Update;
import com.obmenia.newphone.base.URIL;
import com.obmenia.newphone.main.MainActivity;
import com.obmenia.newphone.start.LogToFile;
import com.obmenia.newphone.start.MyApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Network {

	/**
	 * Shared by every method here; closeConnection swaps in a new unconnected Socket so Connect
	 * can run again.
	 */
	public static Socket socket = new Socket();
	/**
	 * Set by Connect and cleared by Receive on error; getConnectionConnected needs it as well as
	 * an open socket.
	 */
	public static Boolean isConnected = false;

	/**
	 * Filled by the reader thread and drained by HandleMessage; both go through msgLocker because
	 * LinkedList does no locking of its own.
	 */
	private static Queue<String> _recievedMessages = new LinkedList<>();
	private static Lock msgLocker = new ReentrantLock();

	/**
	 * 连接服务器
	 *
	 * @param ip
	 * @param port
	 */
	public static boolean Connect(String ip, int port) {
		InetSocketAddress endpoint = new InetSocketAddress(ip, port);
		try {
			socket.connect(endpoint, 10000);
			socket.setKeepAlive(true);
			Send("{'CMD':'SETLINKTYPE','CONTENT':{'LinkType':1,'PosSiteDevType':4,'DeviceCode':'"
					+ MyApplication.macId + "'}}");
			isConnected = true;
			// Returns false on success and when the socket was already connected; true only after
			// a failed connect, once a fresh Socket is in place.
			return false;
		} catch (Exception e) {
			// A second call on a connected socket lands here; the flag is set and the method falls
			// through to return false.
			if (e.getMessage().equals("Already connected")) {
				isConnected = true;
			}else {
				socket = new Socket();
				return true;
			}

		}
		return false;
	}

	/**
	 * 接收
	 *
	 * @throws Exception
	 */
	public static void Receive() throws Exception {
		LogToFile.i("info", "长连接开始接收数据!");
		Log.w("1", "长连接开始接收数据！");
		if (socket != null && socket.isConnected()) {
			// 1 MiB per read; reads start at offset carry so a held-back odd byte stays in front.
			byte buffer[] = new byte[1024 * 1024];
			int size = 0;
			String temp = "";
			int carry = 0;

			try {
				int index;
				DataInputStream sockRead = new DataInputStream(
						socket.getInputStream());
				while (true) {
					// End of stream means the server closed the link; the catch below clears the
					// flag so the link error shows and a reconnect follows.
					if((size = sockRead.read(buffer, carry, buffer.length - carry))==-1){
						throw new EOFException("连接已被服务器关闭");
					}
					// An odd last byte is half a UTF-16 unit: it waits at the buffer's start for the rest.
					size += carry;
					carry = size % 2;
					temp += EncodingUtils.getString(buffer, 0, size - carry, "UTF-16LE");
					buffer[0] = buffer[size - 1];
					index = temp.indexOf("<EOF>");
					Log.d("收到消息", "temp="+temp);
					Log.d("收到消息", "temp.length="+temp.length());
					// Cuts off each frame that has text before the marker; tmpLength counts what
					// follows the 5-character marker. Example: temp "ab<EOF>cd" gives index 2,
					// tmpLength 9-7=2, and leaves "cd" for the next read.
					while(index>0){
						String msgJson = temp.substring(0, index);
						Log.d("收到消息", "msg="+msgJson);
						Log.d("收到消息", "msg.length="+msgJson.length());
						Log.d("收到消息", "eofIndex="+msgJson.length());
						int tmpLength = temp.length() - (msgJson.length() + 5);
						if (tmpLength > 0)
							temp = temp.substring(index + 5, index + 5 + tmpLength);
						else
							temp = "";

						// Queued rather than handled here, so database work runs on the
						// HandleMessage thread, not the reader.
						AddMessageToQueue(msgJson);
						index = temp.indexOf("<EOF>");
					}
					// Reads are spaced half a second apart; bytes arriving meanwhile wait in the
					// socket's receive buffer.
					Thread.sleep(500);
				}
			} catch (Exception e) {
				// Closing and clearing the flag before rethrowing lets getConnectionConnected
				// report the loss at once.
				closeConnection();
				isConnected = false;
				LogToFile.log("TCP连接出现异常:", e);
				Log.w("接收出现异常", "接收出现异常");
				Log.w("接收出现异常", e.toString());
				Log.w("接收出现异常", Log.getStackTraceString(e));
				throw e;
			}
		}
	}
	/**
	 * The lock is held while a frame is handled, so AddMessageToQueue waits for DistributeMessage
	 * to finish; errors are logged and the loop goes on, at most one frame per 500 ms.
	 */
	public static void HandleMessage() throws Exception {
		LogToFile.i("info", "启动处理消息线程");
		while (true) {
			try{
				msgLocker.lock();
				String r = _recievedMessages.poll();
				if(r!=null) DistributeMessage(r);
			}catch (Exception e){
				LogToFile.log("处理消息发生错误:", e);
			}
			finally {
				msgLocker.unlock();
			}
			Thread.sleep(500);
		}
	}
	private static void AddMessageToQueue(String msgJson){
		msgLocker.lock();
		try {
			_recievedMessages.add(msgJson);
		}catch (Exception e){}
		finally {
			msgLocker.unlock();
		}
	}

	/**
	 * 发送
	 *
	 * @param content
	 */
	public static void Send(String content) {

		if (socket != null && socket.isConnected()) {

			content = content + "<EOF>";

			DataOutputStream sockWrite;
			try {
				sockWrite = new DataOutputStream(socket.getOutputStream());
				// The marker is encoded too, so "{}" becomes 14 bytes on the wire.
				sockWrite.write(EncodingUtils.getBytes(content, "UTF-16LE"));
				sockWrite.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * JSON消息分发
	 *
	 * @param json
	 * @throws Exception
	 */
	public static void DistributeMessage(String json) throws Exception {


		String msgs[] = json.split("<EOF>");
		for (String msg : msgs) {
			if (msg.isEmpty())
				continue;
			try {
				JSONObject jsonObject = new JSONObject(msg);
				// Lowercase cmd key; other cmd values are ignored. A JSONException is logged with
				// the whole input and rethrown to HandleMessage, which logs it again and carries
				// on.
				String cmd = jsonObject.get("cmd").toString();
				switch (cmd) {
					case "UPDATE":
						new Update(jsonObject);
						break;
					case "TB":
						Log.w("1", "收完了！");
						new TB(jsonObject);
						break;
					case "TABLESTATUSCHANGED":
						// content is parsed again from its string form, so it may arrive as a
						// nested object or as a JSON string.
						TABLESTATUSCHANGED(new JSONObject(jsonObject.get("content").toString()));
						break;
					case "TABLELOCKEDCHANGED":
						TABLELOCKEDCHANGED(new JSONObject(jsonObject.get("content").toString()));
						break;
				}
			} catch (JSONException e) {
				LogToFile.log("处理消息出现异常", e);
				LogToFile.i("消息命令",json);
				Log.w("1", "处理消息出现异常");
				Log.w("1", e.toString());
				throw e;
			}
		}
	}

	public static Boolean getConnectionConnected() {
		if (socket != null && socket.isConnected() && !socket.isClosed()) {
			if (isConnected) {
				return true;
			}
		}
		return false;
	}

	private static Boolean heartTest() {
		try {
			// Writes one urgent byte; success means only that the local write went through, and an
			// IOException gives false.
			socket.sendUrgentData(0xFF);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}

	private static boolean startPing(String ip) {

		Log.e("Ping", "startPing...");
		Process process = null;
		try {
			// One echo request, 0.2 s interval, 1 s wait for a reply; exit status 0 means a reply
			// came.
			process = Runtime.getRuntime().exec(
					"ping -c 1 -i 0.2 -W 1 " + ip);
			int status = process.waitFor();
			if (status == 0) {
				return true;
			} else {
				return false;
			}
		} catch (IOException | InterruptedException e) {

		} finally {
			process.destroy();
		}
		return false;
	}

	public static void closeConnection() {
		if (socket != null && socket.isConnected() && !socket.isClosed()) {
			try {
				socket.close();
				// A closed socket can't connect again, so a new unconnected one takes its place; a
				// socket that never connected is left as is.
				socket = null;
				socket = new Socket();
			} catch (IOException e) {
				LogToFile.log("连接断开:", e);
				e.printStackTrace();
			}
		}
	}


	/**
	 * 餐台状态变更
	 * @param objJson
     */
	public static void TABLESTATUSCHANGED(JSONObject objJson) {
		try {
			String tableId = objJson.getString("TableId");
			int tableStatus = objJson.getInt("TableStatus");
			MHTTable table = ModelBase.db.findById(tableId, MHTTable.class);
			//清台处理
			if (tableStatus == 1) {
				deleteLocalBill(tableId);
			} else {
				MHTBill bill;
				// org.json gives the text "null" for a JSON null, so this test catches a null
				// value; a missing key throws and is logged below.
				if (!objJson.get("MhtBill").toString().equals("null")) {
					JSONObject MhtBill = new JSONObject(objJson.get("MhtBill").toString());
					bill = new MHTBill(MhtBill);
				} else {
					deleteLocalBill(tableId);
				}
				if (!objJson.get("MhtBillProduct").toString().equals("null")) {
					JSONArray MhtBillProducts = new JSONArray(objJson.get("MhtBillProduct").toString());
					for (int i = 0; i < MhtBillProducts.length(); i++) {
						JSONObject MhtBillProduct = new JSONObject(MhtBillProducts.get(i).toString());
						MhtBillProduct M = new MhtBillProduct(MhtBillProduct);
					}
					if (!objJson.get("MhtBillProductPackage").toString().equals("null")) {
						JSONArray MhtBillProductPackages = new JSONArray(objJson.get("MhtBillProductPackage").toString());
						for (int i = 0; i < MhtBillProductPackages.length(); i++) {
							JSONObject MhtBillProductPackage = new JSONObject(MhtBillProductPackages.get(i).toString());
							MhtBillProductPackage M = new MhtBillProductPackage(MhtBillProductPackage);
						}
					}
				}
			}
			table.setTableStatus(tableStatus);
			ModelBase.db.update(table);
			if (MainActivity.mainhandler != null) {
				// URIL.KTRefresh tells the main screen to refresh.
				Message msg = MainActivity.mainhandler.obtainMessage();
				msg.what = URIL.KTRefresh;
				msg.sendToTarget();
			}
		} catch (Exception e){
			LogToFile.log("处理餐台状态发生异常", e);
			LogToFile.i("消息内容", objJson.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the table's first local bill and that bill's products, if it has a bill.
	 */
	private static void deleteLocalBill(String tableId) {
		// sqlEscapeString quotes the id and doubles inner quotes: a'b becomes 'a''b'.
		List<MHTBill> bills = ModelBase.db.findAllByWhere(MHTBill.class, "tableId=" + DatabaseUtils.sqlEscapeString(tableId));
		if (bills.size() > 0) {
			MHTBill bill = bills.get(0);
			List<MhtBillProduct> products = ModelBase.db.findAllByWhere(MhtBillProduct.class, "billId=" + DatabaseUtils.sqlEscapeString(String.valueOf(bill.getBillId())));
			for (MhtBillProduct product : products) {
				ModelBase.db.delete(product);
			}
			ModelBase.db.delete(bill);
		}
	}

	/**
	 * 餐台锁定变更
	 * @param objJson
	 */
	public static void TABLELOCKEDCHANGED(JSONObject objJson) {
		try {
			String tableId = objJson.get("TableId").toString();
			// 0 clears the lock; any other number sets it.
			int isLock = objJson.getInt("IsLocked");
			String posName = objJson.getString("DeviceCode");
			MHTTable table = ModelBase.db.findById(tableId, MHTTable.class);
			if (isLock == 0) {
				table.setIsLocked(false);
			} else {
				table.setIsLocked(true);
			}
			table.setPosSiteName(posName);
			ModelBase.db.update(table);
			if (MainActivity.mainhandler != null) {
				Message msg = MainActivity.mainhandler.obtainMessage();
				msg.what = URIL.KTRefresh;
				msg.sendToTarget();
			}
		} catch (JSONException e) {
			LogToFile.log("处理餐台锁定状态发生异常", e);
			LogToFile.i("消息内容", objJson.toString());
			e.printStackTrace();
		}
	}

}
