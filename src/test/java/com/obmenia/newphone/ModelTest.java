package com.obmenia.newphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obmenia.model.Area;
import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.ModelBase;
import com.obmenia.model.ObmeniaTreeData;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.List;

public class ModelTest extends AppTest {

    @Test
    public void jsonConstructorUpsertsByIdWithEachFieldType() throws Exception {
        JSONObject json = new JSONObject("{BillId:7,BillNo:'B7',BillTime:'2026-12-01 12:30:00',BillNote:'靠窗',"
                + "TableId:101,TotalFee:12.5,Persons:2,WeixinUserId:'',NeedPayFee:12.5,OptimisticLockField:0}");
        new MHTBill(json);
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
        assertTrue(ModelBase.db.findById(9, MHTTable.class).getIsLocked());
        new MHTTable(table.put("IsLocked", false));
        assertFalse(ModelBase.db.findById("9", MHTTable.class).getIsLocked());
    }

    @Test
    public void regionAndShopTypeTreesAreBuiltFromTheEmbeddedRows() {
        ObmeniaTreeData<Integer, String> china = Area.getCities().get(0);
        assertEquals(86, (int) china.getKey());
        ObmeniaTreeData<Integer, String> jiangsu = null;
        for (ObmeniaTreeData<Integer, String> p : china.getItems()) if (p.getValue().equals("江苏省")) jiangsu = p;
        assertEquals("南京", jiangsu.getItems().get(0).getValue());
        assertEquals(2429, (int) jiangsu.getItems().get(0).getParentKey());
        int plusOne = 0;
        for (ObmeniaTreeData<Integer, String> c : Area.getCities()) if (c.getKey() == 1) plusOne++;
        assertEquals(3, plusOne);

        List<ObmeniaTreeData<Integer, String>> shops = Area.getShopCategories();
        assertEquals(5, shops.size());
        assertEquals("餐厅", shops.get(0).getValue());
        assertEquals(20, shops.get(0).getItems().size());
        assertEquals("酒吧", shops.get(2).getItems().get(0).getValue());
    }
}
