/*
 * Keeps one TCP command link to a server and turns its replies into Android Handler messages.
 * Connction opens the socket, stores the handler and sends a registration frame. Receive then
 * loops on the socket, gathering UTF-16LE text up to an <EOF> marker and passing it to
 * DistributeMessage, which parses each frame's JSON and posts it by its cmd value. Send writes the
 * same framing the other way. The socket and handler are shared fields, so Connction must run
 * first: until then Send and Receive return without doing anything.
 */
package com.obmenia.network;

import android.os.Handler;
import android.os.Message;

import com.obmenia.newphone.base.URIL;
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

public class CommandNetWork {

    /**
     * Target for parsed replies; when null, frames are still parsed but nothing is posted.
     */
    public Handler handle;
    /**
     * Replaced by a new Socket on each Connction call, and closed by Receive or DistributeMessage
     * on errors and after each batch of frames.
     */
    public Socket commandsocket;

    /**
     * Connects with a 4-second timeout, then registers as LinkType 2. On failure it returns false
     * and, if a handler is given, posts URIL.ConnectServerFailed with the text.
     */
    public boolean Connction(String ip, int port, Handler hand) {
        handle = hand;
        // A fresh Socket each time, since a closed one can't connect again.
        commandsocket = new Socket();
        InetSocketAddress endpoint = new InetSocketAddress(ip, port);
        try {
            commandsocket.connect(endpoint, 4000);
            // Registration goes through Send, so it gets the <EOF> marker and UTF-16LE encoding;
            // macId is pasted into the text as it is.
            Send("{'CMD':'SETLINKTYPE','CONTENT':{'LinkType':2,'PosSiteDevType':4,'DeviceCode':'"+MyApplication.macId+"'}}");
            return true;
        } catch (Exception e) {
            LogToFile.log("连接服务器 " + ip + ":" + port + "失败:", e);
            if (hand != null) {
                Message msg = hand.obtainMessage();
                msg.what = URIL.ConnectServerFailed;
                msg.obj = "连接服务器 " + ip + ":" + port + "失败!";
                msg.sendToTarget();
            }
            return false;
        }
    }


    public void Receive() throws Exception {

        if (commandsocket != null && commandsocket.isConnected()) {

            // 10 KiB buffer holding one read, not a whole message, because decoded text moves into
            // temp after each read.
            byte buffer[] = new byte[1024 * 10];
            try {
                DataInputStream  sockRead = new DataInputStream (commandsocket.getInputStream());

                // Carry is 0 or 1 and is kept across messages, so a byte held back at the end of
                // one batch still joins the next.
                int carry = 0;
                while (true) {
                    String temp = "";
                    // read until a complete message terminated by <EOF> has arrived
                    do {
                        // Chunks are appended until the text ends with "<EOF>". Several frames
                        // read together stay in one string, and DistributeMessage splits them. An
                        // odd last byte is half a UTF-16 unit: it waits at the buffer's start.
                        int size = sockRead.read(buffer, carry, buffer.length - carry) + carry;
                        // Example: with carry 1 and a read of 8 bytes, size is 9, carry stays 1, 8
                        // bytes (4 characters) are decoded and byte 8 moves to buffer[0].
                        carry = size % 2;
                        temp += EncodingUtils.getString(buffer, 0, size - carry, "UTF-16LE");
                        // When carry is 0 this copy does no harm, because the next read starts at
                        // offset 0 and overwrites it.
                        buffer[0] = buffer[size - 1];
                    } while (!temp.endsWith("<EOF>"));
                    // DistributeMessage closes the socket once the batch is handled, so the
                    // following read throws and the catch below ends Receive.
                    DistributeMessage(temp);
                }
            } catch (Exception e) {
                // Closing before rethrowing hands the caller the failure with the link already
                // torn down.
                commandsocket.close();
                throw e;
            }
        }
    }

    public void Send(String content) {

        // With no connected socket the text is dropped without notice.
        if (commandsocket != null && commandsocket.isConnected()) {

            content = content + "<EOF>";

            DataOutputStream sockWrite;
            try {
                sockWrite = new DataOutputStream(commandsocket
                        .getOutputStream());
                // The marker is encoded with the payload, matching what Receive expects: "{}" goes
                // out as 7 characters, 14 bytes.
                sockWrite.write(EncodingUtils.getBytes(content, "UTF-16LE"));
                sockWrite.flush();
            } catch (IOException e) {
                // Write failures are only printed; the caller is not told and the socket is left
                // as it is.
                e.printStackTrace();
            }
        }
    }

    public void DistributeMessage(String json) throws Exception {

        // Empty pieces, from a leading marker or two markers in a row, are skipped below.
        String msgs[] = json.split("<EOF>");
        for (String msg : msgs) {
            if (msg.isEmpty())
                continue;
            // A plain Message is used when there is no handler, so the branches below can fill it
            // without null checks.
            Message message = new Message();
            if (handle != null)
                message = handle.obtainMessage();

            try {
                JSONObject jsonObject = new JSONObject(msg);
                // The key is lowercase cmd; a frame without it throws JSONException, which closes
                // the socket and ends the batch.
                String cmd = jsonObject.get("cmd").toString();
                // Each cmd value maps to the URIL code of the same name except JiaoQi and CuiCai,
                // which map to CmdJiaoQi and CmdCuiCai; the parsed object is the payload.
                if (cmd.equals("KT")) {
                    message.what = URIL.KT;
                    message.obj = jsonObject;
                }
                if (cmd.equals("DL")) {
                    message.what = URIL.DL;
                    message.obj = jsonObject;
                }
                if (cmd.equals("ZHJE")) {
                    message.what = URIL.ZHJE;
                    message.obj = jsonObject;
                }
                if (cmd.equals("WXHY")) {
                    message.what = URIL.WXHY;
                    message.obj = jsonObject;
                }
                if (cmd.equals("BDHY")) {
                    message.what = URIL.BDHY;
                    message.obj = jsonObject;
                }
                if (cmd.equals("BDHYXI")) {
                    message.what = URIL.BDHYXI;
                    message.obj = jsonObject;
                }
                if (cmd.equals("DCTC")) {
                    message.what = URIL.DCTC;
                    message.obj = jsonObject;
                }
                if (cmd.equals("ClearTable")) {
                    message.what = URIL.ClearTable;
                    message.obj = jsonObject;
                }
                if (cmd.equals("GetVersion")) {
                    message.what = URIL.GetVersion;
                    message.obj = jsonObject;
                }
                if (cmd.equals("TC")) {
                    message.what = URIL.TC;
                    message.obj = jsonObject;
                }
                if (cmd.equals("ZC")) {
                    message.what = URIL.ZC;
                    message.obj = jsonObject;
                }
                if (cmd.equals("QXBDHY")) {
                    message.what = URIL.QXBDHY;
                    message.obj = jsonObject;
                }
                if (cmd.equals("GetBillInfo")) {
                    message.what = URIL.GetBillInfo;
                    message.obj = jsonObject;
                }
                if (cmd.equals("CheckOut")) {
                    message.what = URIL.CheckOut;
                    message.obj = jsonObject;
                }
                if (cmd.equals("JiaoQi")) {
                    message.what = URIL.CmdJiaoQi;
                    message.obj = jsonObject;
                }
                if (cmd.equals("CuiCai")) {
                    message.what = URIL.CmdCuiCai;
                    message.obj = jsonObject;
                }
                if (cmd.equals("ISCANSWEEPPAYMENT")) {
                    message.what = URIL.ISCANSWEEPPAYMENT;
                    message.obj = jsonObject;
                }
                if (cmd.equals("SWEEPPAYMENT")) {
                    message.what = URIL.SWEEPPAYMENT;
                    message.obj = jsonObject;
                }
                // URIL.DC is not assigned here.
                if (cmd.equals("ScanQrCodeBill")) {
                    message.what = URIL.ScanQrCodeBill;
                    message.obj = jsonObject;
                }
                if (cmd.equals("AuditQrCodeBill")) {
                    message.what = URIL.AuditQrCodeBill;
                    message.obj = jsonObject;
                }
                if (cmd.equals("DJXX")) {
                    message.what = URIL.DJXX;
                    message.obj = jsonObject;
                }
                // Sent whether or not a branch matched, so an unknown cmd goes out with what at
                // its default and no obj.
                if (handle != null)
                    message.sendToTarget();
            } catch (JSONException e) {
                // A bad frame closes the link and skips the rest of the batch.
                commandsocket.close();
                throw e;
            }
        }
        // Reached once every frame of the batch is handled.
        commandsocket.close();
    }
}
