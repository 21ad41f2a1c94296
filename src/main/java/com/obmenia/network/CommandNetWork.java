package com.obmenia.network;

import android.os.Handler;
import android.os.Message;

import com.obmenia.newphone.start.LogToFile;
import com.obmenia.newphone.start.MyApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-instance command link that frames UTF-16LE text with a trailing "<EOF>" and forwards each
 * parsed command to a Handler.
 */
public class CommandNetWork {

    public Handler handle;
    public Socket commandsocket;

    /**
     * Connects with a 4-second timeout, then registers as LinkType 2. On failure it returns false
     * and, if a handler is given, posts what=-100 with the text.
     */
    public boolean Connction(String ip, int port, Handler hand) {
        handle = hand;
        commandsocket = new Socket();
        InetSocketAddress endpoint = new InetSocketAddress(ip, port);
        try {
            commandsocket.connect(endpoint, 4000);
            // Registration is the first frame after connecting. Send does nothing unless the
            // socket is connected.
            Send("{'CMD':'SETLINKTYPE','CONTENT':{'LinkType':2,'PosSiteDevType':4,'DeviceCode':'"+MyApplication.macId+"'}}");
            return true;
        } catch (Exception e) {
            LogToFile.log("连接服务器 " + ip + ":" + port + "失败:", e);
            if (hand != null) {
                Message msg = hand.obtainMessage();
                msg.what = -100;
                msg.obj = "连接服务器 " + ip + ":" + port + "失败!";
                msg.sendToTarget();
            }
            return false;
        }
    }


    public void Receive() throws Exception {

        if (commandsocket != null && commandsocket.isConnected()) {

            byte buffer[] = new byte[1024 * 10];
            try {
                DataInputStream  sockRead = new DataInputStream (commandsocket.getInputStream());

                int carry = 0;
                while (true) {
                    String temp = "";
                    // read until a complete message terminated by <EOF> has arrived
                    do {
                        // Chunks are appended until the text ends with "<EOF>". Several frames
                        // read together stay in one string, and DistributeMessage splits them. An
                        // odd last byte is half a UTF-16 unit: it waits at the buffer's start.
                        int size = sockRead.read(buffer, carry, buffer.length - carry) + carry;
                        carry = size % 2;
                        temp += EncodingUtils.getString(buffer, 0, size - carry, "UTF-16LE");
                        buffer[0] = buffer[size - 1];
                    } while (!temp.endsWith("<EOF>"));
                    DistributeMessage(temp);
                }
            } catch (Exception e) {
                // Any read or dispatch error closes the socket and rethrows, so the caller has to
                // call Connction again.
                commandsocket.close();
                throw e;
            }
        }
    }

    public void Send(String content) {

        if (commandsocket != null && commandsocket.isConnected()) {

            // This is the terminator the receiver splits on, so the payload must not contain
            // "<EOF>" itself.
            content = content + "<EOF>";

            DataOutputStream sockWrite;
            try {
                sockWrite = new DataOutputStream(commandsocket
                        .getOutputStream());
                // UTF-16LE uses 2 bytes per code unit: "A<EOF>" is 6 units, so 12 bytes.
                sockWrite.write(EncodingUtils.getBytes(content, "UTF-16LE"));
                sockWrite.flush();
            } catch (IOException e) {
                // Write failures are only printed, and the caller gets no signal.
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the "cmd" value to message.what. A cmd not listed still sends a message with what left
     * as obtained.
     */
    public void DistributeMessage(String json) throws Exception {

        String msgs[] = json.split("<EOF>");
        for (String msg : msgs) {
            if (msg.isEmpty())
                continue;
            Message message = new Message();
            if (handle != null)
                message = handle.obtainMessage();

            try {
                JSONObject jsonObject = new JSONObject(msg);
                // A missing "cmd" throws JSONException, which closes the socket and rethrows.
                String cmd = jsonObject.get("cmd").toString();
                if (cmd.equals("KT")) {
                    message.what = 4;
                    message.obj = jsonObject;
                }
                if (cmd.equals("DL")) {
                    message.what = 6;
                    message.obj = jsonObject;
                }
                if (cmd.equals("ZHJE")) {
                    message.what = 7;
                    message.obj = jsonObject;
                }
                if (cmd.equals("WXHY")) {
                    message.what = 8;
                    message.obj = jsonObject;
                }
                if (cmd.equals("BDHY")) {
                    message.what = 9;
                    message.obj = jsonObject;
                }
                if (cmd.equals("BDHYXI")) {
                    message.what = 10;
                    message.obj = jsonObject;
                }
                if (cmd.equals("DCTC")) {
                    message.what = 11;
                    message.obj = jsonObject;
                }
                if (cmd.equals("ClearTable")) {
                    message.what = 12;
                    message.obj = jsonObject;
                }
                if (cmd.equals("GetVersion")) {
                    message.what = 13;
                    message.obj = jsonObject;
                }
                if (cmd.equals("TC")) {
                    message.what = 14;
                    message.obj = jsonObject;
                }
                if (cmd.equals("ZC")) {
                    message.what = 15;
                    message.obj = jsonObject;
                }
                if (cmd.equals("QXBDHY")) {
                    message.what = 16;
                    message.obj = jsonObject;
                }
                if (cmd.equals("GetBillInfo")) {
                    message.what = 17;
                    message.obj = jsonObject;
                }
                if (cmd.equals("CheckOut")) {
                    message.what = 18;
                    message.obj = jsonObject;
                }
                if (cmd.equals("JiaoQi")) {
                    message.what = 19;
                    message.obj = jsonObject;
                }
                if (cmd.equals("CuiCai")) {
                    message.what = 20;
                    message.obj = jsonObject;
                }
                if (cmd.equals("ISCANSWEEPPAYMENT")) {
                    message.what = 23;
                    message.obj = jsonObject;
                }
                if (cmd.equals("SWEEPPAYMENT")) {
                    message.what = 24;
                    message.obj = jsonObject;
                }
                // The what codes do not follow list order: 21 and 22 come after 23 and 24, and 25
                // is not assigned here.
                if (cmd.equals("ScanQrCodeBill")) {
                    message.what = 21;
                    message.obj = jsonObject;
                }
                if (cmd.equals("AuditQrCodeBill")) {
                    message.what = 22;
                    message.obj = jsonObject;
                }
                if (cmd.equals("DJXX")) {
                    message.what = 26;
                    message.obj = jsonObject;
                }
                if (handle != null)
                    message.sendToTarget();
            } catch (JSONException e) {
                commandsocket.close();
                throw e;
            }
        }
        // The socket is closed after each batch, so the next read in Receive throws and Receive
        // rethrows.
        commandsocket.close();
    }
}
