/*
 * Checks the model layer without the screens: JSON constructors that insert or update rows by id,
 * a sync that stops on a bad row, the network reader joining a frame split across reads, and the
 * region and shop-type trees in Area. The frame test plays the server with a local ServerSocket,
 * links Network to it and runs Network.Receive on its own thread while the test writes the bytes.
 */
package com.obmenia.newphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmenia.model.Area;
import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.ModelBase;
import com.obmenia.model.ObmeniaTreeData;
import com.obmenia.model.TB;
import com.obmenia.network.Network;
import com.obmenia.network.SyncProcess;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Queue;

public class ModelTest extends AppTest {

    @Test
    public void jsonConstructorUpsertsByIdWithEachFieldType() throws Exception {
        JSONObject json = new JSONObject("{BillId:7,BillNo:'B7',BillTime:'2026-12-01 12:30:00',BillNote:'靠窗',"
                + "TableId:101,TotalFee:12.5,Persons:2,WeixinUserId:'',NeedPayFee:12.5,OptimisticLockField:0}");
        new MHTBill(json);
        // The second object has the same BillId, so it replaces the first row: one bill remains,
        // with the later fee, persons, note and time.
        new MHTBill(json.put("TotalFee", 30.25).put("Persons", 4).put("BillNote", "加座").put("BillTime", "2026-12-01 13:00:00"));
        List<MHTBill> all = ModelBase.db.findAll(MHTBill.class);
        assertEquals(1, all.size());
        MHTBill bill = all.get(0);
        assertEquals("7", bill.getBillId());
        assertEquals(30.25, bill.getTotalFee(), 0);
        assertEquals(4, bill.getPersons());
        assertEquals("加座", bill.getBillNote());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-01 13:00:00"), bill.getBillTime());

        JSONObject table = new JSONObject("{TableId:9,Name:'A9',Code:'A09',TableAreaId:1,PeopleCount:0,TableStatus:1,"
                + "IsLocked:true,DeviceCode:'pos',OptimisticLockField:0}");
        new MHTTable(table);
        // The table is found by its id given both as an int and as a string.
        assertTrue(ModelBase.db.findById(9, MHTTable.class).getIsLocked());
        new MHTTable(table.put("IsLocked", false));
        assertFalse(ModelBase.db.findById("9", MHTTable.class).getIsLocked());
    }

    @Test
    public void syncWithABadRowFailsBelow100AndTheLinkJoinsSplitCharacters() throws Exception {
        stopTimers();
        // The first table row lacks its name: the sync stops there instead of reporting success.
        JSONObject tb = new JSONObject("{cmd:'TB',content:{MhtTableArea:[],MhtTable:[{TableId:9}],ProductCategory:[]}}");
        try {
            new TB(tb);
            fail("the sync went on");
        } catch (JSONException expected) {
        }
        // Progress stays at 60 instead of reaching 100.
        assertEquals(60, SyncProcess.getProcess());

        // A frame whose bytes arrive cut inside a UTF-16 unit is read whole.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            Network.Connect(HOST, listener.getLocalPort());
            // Receive blocks on the socket, so it runs on its own thread while this one writes;
            // any exception it throws just ends that thread.
            Thread receive = new Thread(() -> {
                try {
                    Network.Receive();
                } catch (Exception ignored) {
                }
            });
            receive.start();
            try (Socket server = listener.accept()) {
                byte[] frame = "{\"cmd\":\"桌\"}<EOF>".getBytes(StandardCharsets.UTF_16LE);
                // In UTF-16LE each of these characters takes 2 bytes, so 7 bytes end halfway
                // through the fourth character, and the reader has to hold that odd byte until the
                // rest arrives.
                server.getOutputStream().write(frame, 0, 7);
                // The pause keeps the two writes apart in time, so the reader sees the cut.
                Thread.sleep(700);
                server.getOutputStream().write(frame, 7, frame.length - 7);
                Queue<?> frames = receivedFrames();
                waitReal("the frame", () -> !frames.isEmpty());
                // The queued frame is the text before <EOF>, with the Chinese character intact.
                assertEquals("{\"cmd\":\"桌\"}", frames.peek());
            }
        }
    }

    @Test
    public void regionAndShopTypeTreesAreBuiltFromTheEmbeddedRows() {
        ObmeniaTreeData<Integer, String> china = Area.getCities().get(0);
        assertEquals(86, (int) china.getKey());
        ObmeniaTreeData<Integer, String> jiangsu = null;
        // Finds the province by its name among the children of the first entry.
        for (ObmeniaTreeData<Integer, String> p : china.getItems()) if (p.getValue().equals("江苏省")) jiangsu = p;
        assertEquals("南京", jiangsu.getItems().get(0).getValue());
        assertEquals(2429, (int) jiangsu.getItems().get(0).getParentKey());
        int plusOne = 0;
        // Three top-level entries share key 1.
        for (ObmeniaTreeData<Integer, String> c : Area.getCities()) if (c.getKey() == 1) plusOne++;
        assertEquals(3, plusOne);

        List<ObmeniaTreeData<Integer, String>> shops = Area.getShopCategories();
        assertEquals(5, shops.size());
        assertEquals("餐厅", shops.get(0).getValue());
        assertEquals(20, shops.get(0).getItems().size());
        assertEquals("酒吧", shops.get(2).getItems().get(0).getValue());
    }
}
