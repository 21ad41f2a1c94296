package com.obmenia.model;

import android.os.Message;

import com.obmenia.newphone.main.MainActivity;

import org.json.JSONObject;

/**
 * Applies an UPDATE push: "content" holds the changed rows under the same table keys as TB, and
 * each row is upserted through its model's JSON constructor, and the main screen is told to refresh
 * as for the table pushes. The sync progress is not touched.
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
        if (MainActivity.mainhandler != null) {
            Message msg = MainActivity.mainhandler.obtainMessage();
            msg.what = 5;
            msg.sendToTarget();
        }
    }
}
