/*
 * Loads a synced data set by reading one JSON payload and building model objects table by table,
 * while reporting progress through SyncProcess. The constructor that takes JSON parses the
 * "content" value, then calls the table loaders in a fixed order, setting progress and a status
 * message before each step. Each loader reads one named array and passes every element to the
 * matching model constructor. Progress and message are shared static state in SyncProcess, so
 * whatever reads them sees the last step that started.
 */
package com.obmenia.model;

import android.util.Log;

import com.obmenia.network.SyncProcess;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TB holds no fields, so each loader depends only on the JSON object passed to it and can also be
 * called directly.
 */
public class TB {

    public TB() {
    }

    /**
     * Any failure, in "content" or in a table loader, reaches the caller, and the progress stays
     * below 100.
     */
    public TB(JSONObject json) throws Exception {
        try {
            // The value is read through toString and parsed again, so "content" may be a nested
            // object or a string holding one. A missing key makes get throw before any progress is
            // set.
            JSONObject json2 = new JSONObject(json.get("content").toString());

            // Progress is set before each step runs, not after it. A failure in tbProduct
            // therefore leaves progress at 70 with that step's message still showing.
            SyncProcess.setProcess(55);
            SyncProcess.setProcessMessage("开始写入区域数据");
            // Loaders run in this order, so no element of a later table is built until every
            // earlier table has finished without error.
            tbMhtTableArea(json2);

            SyncProcess.setProcess(60);
            SyncProcess.setProcessMessage("开始写入餐台数据");
            tbMhtTable(json2);

            SyncProcess.setProcess(65);
            SyncProcess.setProcessMessage("开始写入菜类数据");
            tbProductCateGory(json2);

            SyncProcess.setProcess(70);
            SyncProcess.setProcessMessage("开始写入菜品数据");
            tbProduct(json2);

            SyncProcess.setProcess(75);
            SyncProcess.setProcessMessage("开始写入套餐数据");
            // Packages and package groups share the step at 75, so a failure in either one leaves
            // the same progress value.
            tbProductPackage(json2);
            tbProductPackageGroup(json2);

            SyncProcess.setProcess(80);
            SyncProcess.setProcessMessage("开始写入多单位数据");
            tbUnit(json2);

            SyncProcess.setProcess(85);
            SyncProcess.setProcessMessage("开始写入特殊要求数据");
            tbRejectReason(json2);

            SyncProcess.setProcess(90);
            SyncProcess.setProcessMessage("开始写入订单数据");
            // The three bill tables share the step at 90, and a failure in any of them reports the
            // same stage.
            tbMhtBill(json2);
            tbMhtBillProduct(json2);
            tbMhtBillProductpackage(json2);

            // Progress reaches 100 only after every loader above has returned normally.
            SyncProcess.setProcess(100);
            SyncProcess.setProcessMessage("同步完成");


        } catch (Exception e) {
            throw e;
        }
    }



    // Each table loader rethrows a missing or malformed table, which fails the whole sync.
    public void tbMhtTable(JSONObject json) throws Exception {
        try{
            // A missing key or a value that is not an array fails the sync here, with no rows
            // read.
            JSONArray content = new JSONArray(json.get("MhtTable").toString());
            // Only the element count is logged, with tag "1" at error level. Row contents are
            // never logged.
            Log.e("1",content.length()+"");
            // An empty array runs no iterations and builds nothing, and it does not fail the sync.
            for(int index = 0; index<content.length();index++)
            {
                // Each element is parsed again from its string form, so it may be an object or a
                // string holding one. A bad element fails the sync, but rows before it have
                // already been passed to their constructors.
                JSONObject object = new JSONObject(content.get(index).toString());
                // Each row is handed to its model constructor as a parsed JSONObject.
                MHTTable data = new MHTTable(object);
            }
        }catch (Exception e){
            throw e;
        }
    }

    public void tbMhtTableArea(JSONObject json) throws Exception {
        try{
            // This loader reads the "MhtTableArea" key, and it runs first in the sync, before the
            // table loader above.
            JSONArray content = new JSONArray(json.get("MhtTableArea").toString());
            Log.e("1",content.length()+"");
            for(int index = 0; index<content.length();index++)
            {
                JSONObject object = new JSONObject(content.get(index).toString());
                MHTTableArea data = new MHTTableArea(object);
            }
        }catch (Exception e){
            throw e;
        }
    }

    public void tbProductCateGory(JSONObject json) throws Exception {
        try{
            // The key is "ProductCategory", which differs in case from the method name. JSON keys
            // are case-sensitive, so the key string is what must match the payload.
            JSONArray content = new JSONArray(json.get("ProductCategory").toString());
            Log.e("1",content.length()+"");
            for(int index = 0; index<content.length();index++)
            {
                JSONObject object = new JSONObject(content.get(index).toString());
                ProductCategory data = new ProductCategory(object);
            }
        }catch (Exception e){
            throw e;
        }
    }
    public void tbProduct(JSONObject json) throws Exception {
        try{
            JSONArray content = new JSONArray(json.get("Product").toString());
            Log.e("1",content.length()+"");
            for(int index = 0; index<content.length();index++)
            {
                JSONObject object = new JSONObject(content.get(index).toString());
                Product data = new Product(object);
            }
        }catch (Exception e){
            throw e;
        }
    }

    public void tbProductPackage(JSONObject json) throws Exception {
        try{
            JSONArray content = new JSONArray(json.get("ProductPackage").toString());
            Log.e("1",content.length()+"");
            for(int index = 0; index<content.length();index++)
            {
                JSONObject object = new JSONObject(content.get(index).toString());
                ProductPackage data = new ProductPackage(object);
            }
        }catch (Exception e){
            throw e;
        }
    }


    public void tbProductPackageGroup(JSONObject json) throws Exception {
        try{
            JSONArray content = new JSONArray(json.get("ProductPackageGroup").toString());
            Log.e("1",content.length()+"");
            for(int index = 0; index<content.length();index++)
            {
                JSONObject object = new JSONObject(content.get(index).toString());
                ProductPackageGroup data = new ProductPackageGroup(object);
            }
        }catch (Exception e){
            throw e;
        }
    }


    public void tbUnit(JSONObject json) throws Exception {
        try{
            // Unit rows are read from the "Unit" key at the 80 step.
            JSONArray content = new JSONArray(json.get("Unit").toString());
            Log.e("1",content.length()+"");
            for(int index = 0; index<content.length();index++)
            {
                JSONObject object = new JSONObject(content.get(index).toString());
                Unit data = new Unit(object);
            }
        }catch (Exception e){
            throw e;
        }
    }

    public void tbRejectReason(JSONObject json) throws Exception {
        try{
            // Rows under "RejectReason" are loaded during the step labelled as special
            // requirements, at 85.
            JSONArray content = new JSONArray(json.get("RejectReason").toString());
            Log.e("1",content.length()+"");
            for(int index = 0; index<content.length();index++)
            {
                JSONObject object = new JSONObject(content.get(index).toString());
                RejectReason data = new RejectReason(object);
            }
        }catch (Exception e){
            throw e;
        }
    }


    public void tbMhtBill(JSONObject json) throws Exception {
        try{
            JSONArray content = new JSONArray(json.get("MhtBill").toString());
            Log.e("1",content.length()+"");
            for(int index = 0; index<content.length();index++)
            {
                JSONObject object = new JSONObject(content.get(index).toString());
                MHTBill data = new MHTBill(object);
            }
        }catch (Exception e){
            throw e;
        }
    }

    public void tbMhtBillProduct(JSONObject json) throws Exception {
        try{
            JSONArray content = new JSONArray(json.get("MhtBillProduct").toString());
            Log.e("1",content.length()+"");
            for(int index = 0; index<content.length();index++)
            {
                JSONObject object = new JSONObject(content.get(index).toString());
                MhtBillProduct data = new MhtBillProduct(object);
            }
        }catch (Exception e){
            throw e;
        }
    }

    public void tbMhtBillProductpackage(JSONObject json) throws Exception {
        try{
            // The key is "MhtBillProductPackage" with a capital P, unlike the method name. For an
            // array of three where the third element is a number, elements 0 and 1 are built, and
            // then new JSONObject throws on the third.
            JSONArray content = new JSONArray(json.get("MhtBillProductPackage").toString());
            Log.e("1",content.length()+"");
            for(int index = 0; index<content.length();index++)
            {
                JSONObject object = new JSONObject(content.get(index).toString());
                // This is the last loader the sync calls, so returning from here is what lets the
                // constructor set progress to 100.
                MhtBillProductPackage data = new MhtBillProductPackage(object);
            }
        }catch (Exception e){
            throw e;
        }
    }

}
