package com.obmenia.model;

import android.os.Message;

import com.obmenia.newphone.base.URIL;
import com.obmenia.newphone.main.MainActivity;

import org.json.JSONObject;

/**
 * Applies an UPDATE push: "content" holds the changed rows under the same table keys as TB, and
 * each row is upserted through its model's JSON constructor (a key that is absent has no
 * changed rows; a bad row fails the push), and the main screen is told to refresh
 * as for the table pushes. The sync progress is not touched.
 */
public class Update {

    public Update(JSONObject json) throws Exception {
        JSONObject content = new JSONObject(json.get("content").toString());
        TB rows = new TB();
        if (content.has("MhtTableArea")) rows.tbMhtTableArea(content);
        if (content.has("MhtTable")) rows.tbMhtTable(content);
        if (content.has("ProductCategory")) rows.tbProductCateGory(content);
        if (content.has("Product")) rows.tbProduct(content);
        if (content.has("ProductPackage")) rows.tbProductPackage(content);
        if (content.has("ProductPackageGroup")) rows.tbProductPackageGroup(content);
        if (content.has("Unit")) rows.tbUnit(content);
        if (content.has("RejectReason")) rows.tbRejectReason(content);
        if (content.has("MhtBill")) rows.tbMhtBill(content);
        if (content.has("MhtBillProduct")) rows.tbMhtBillProduct(content);
        if (content.has("MhtBillProductPackage")) rows.tbMhtBillProductpackage(content);
        if (MainActivity.mainhandler != null) {
            Message msg = MainActivity.mainhandler.obtainMessage();
            msg.what = URIL.KTRefresh;
            msg.sendToTarget();
        }
    }
}
