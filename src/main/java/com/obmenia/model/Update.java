package com.obmenia.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies an UPDATE push: "content" holds the changed rows under the same table keys as TB, and
 * each row is upserted through its model's JSON constructor. The sync progress is not touched.
 */
public class Update {

    public Update(JSONObject json) throws Exception {
        JSONObject content = new JSONObject(json.get("content").toString());
        TB rows = new TB();
        rows.tbMhtTableArea(content);
        rows.tbMhtTable(content);
        rows.tbProductCateGory(content);
        rows.tbProduct(content);
        rows.tbProductPackage(content);
        rows.tbProductPackageGroup(content);
        rows.tbUnit(content);
        rows.tbRejectReason(content);
        rows.tbMhtBill(content);
        rows.tbMhtBillProduct(content);
        rows.tbMhtBillProductpackage(content);
    }
}
