/*
 * Keeps a shared afinal FinalDb in static fields. crateDataBase stores the context and name, then
 * opens the database with UpdateModel as its upgrade listener. The models' JSON constructors read
 * db, so crateDataBase must run before them.
 */
package com.obmenia.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.tsz.afinal.FinalDb;

public class ModelBase {
    public static Context context;
    public static String dbName;
    public static FinalDb db;
    public static UpdateModel upModel = new UpdateModel();
    public static Boolean isupdate = false;

    public static FinalDb crateDataBase(Context cxt,String dbname){
        context = cxt;
        dbName = dbname;
        db = FinalDb.create(context,dbName,false,19,upModel);
        return db;
    }

    public static class UpdateModel implements FinalDb.DbUpdateListener{
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

}
