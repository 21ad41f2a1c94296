package com.obmenia.newphone;

import org.json.JSONObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A second device on the restaurant server, speaking its protocol: sets up state and watches pushes. */
public class Pos implements AutoCloseable {
    public static final String DEVICE = "second-device";
    private final Socket socket;
    private final BlockingQueue<JSONObject> pushes = new LinkedBlockingQueue<>();

    /** Opens a main link and collects what the server pushes on it. */
    public Pos() throws Exception {
        socket = link(1);
        Reader in = reader(socket);
        Thread reader = new Thread(() -> {
            try {
                while (true) pushes.add(new JSONObject(read(in)));
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    private static Socket link(int type) throws Exception {
        Socket s = new Socket(AppTest.HOST, 11012);
        send(s, "{'CMD':'SETLINKTYPE','CONTENT':{'LinkType':" + type + ",'PosSiteDevType':4,'DeviceCode':'" + DEVICE + "'}}");
        return s;
    }

    private static void send(Socket s, String frame) throws Exception {
        s.getOutputStream().write((frame + "<EOF>").getBytes(StandardCharsets.UTF_16LE));
    }

    private static Reader reader(Socket s) throws Exception {
        return new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_16LE);
    }

    private static String read(Reader in) throws Exception {
        StringBuilder sb = new StringBuilder();
        while (!sb.toString().endsWith("<EOF>")) {
            int c = in.read();
            if (c == -1) throw new java.io.EOFException();
            sb.append((char) c);
        }
        return sb.substring(0, sb.length() - 5);
    }

    /** One command on a command link; returns the reply. */
    public static JSONObject command(String cmd, String content) throws Exception {
        try (Socket s = link(2)) {
            send(s, "{'CMD':'" + cmd + "','CONTENT':" + content + "}");
            return new JSONObject(read(reader(s)));
        }
    }

    /** The next push with this command, within five seconds. */
    public JSONObject next(String cmd) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        JSONObject p;
        while ((p = pushes.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (p.getString("cmd").equals(cmd)) return p;
        }
        throw new AssertionError("no " + cmd + " push");
    }

    /** Opens a table for the given number of guests. */
    public static void open(String tableCode, int persons) throws Exception {
        command("KT", "{'MhtTableCode':'" + tableCode + "','Persons':" + persons + ",'UserName':'pos','TableAliases':'','BillNote':''}");
    }

    /** Orders one plain dish on an open table, sent with the given status. */
    public static void order(String tableCode, String productCode, int unitId, int quantity, int status) throws Exception {
        command("DCTC", "{'MhtTableCode':'" + tableCode + "','UserName':'pos','BillNote':'','MhtBillProduct':[{'ProductCode':'"
                + productCode + "','UnitId':" + unitId + ",'Quantity':" + quantity + ",'AddCheckDate':'','BillProductStatus':" + status
                + ",'AliasesQuantity':0,'Price':'0','RejectReasonCode':[{'RejectReasonCode':''}],'Taste':'','MhtBillProductPackage':[]}]}");
    }

    /** Opens a table and orders one plain dish on it. */
    public static void openAndOrder(String tableCode, int persons, String productCode, int unitId) throws Exception {
        open(tableCode, persons);
        order(tableCode, productCode, unitId, 1, 0);
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
