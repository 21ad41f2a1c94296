/*
 * Bill record mapped to the MHTBill table, keyed by billId as text. The JSON constructor upserts:
 * it finds a stored bill by the integer BillId and updates it, or fills this instance and saves it
 * as a new row. Keys are read with capitalised names, and WeixinUserId is stored in bdWeiXinUser.
 * tableAliases, checkOutTime and fastFoodNo are not read from JSON, so an existing row keeps its
 * values and a new one leaves them null.
 */
package com.obmenia.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

@Table(name = "MHTBill")
public class MHTBill {
	@Id(column = "billId")
	private String billId;
	public String getBillId() {
		return billId;
	}
	public void setBillId(String billId) {
		this.billId = billId;
	}
	
	private String billNo;
	
	private String tableAliases;
	
	private String tableId;
	
	private Date billTime;
	
	private Date checkOutTime;
	
	/**
	 * Primitive, so 0 when unset, unlike the boxed Double fees, which are null until set.
	 */
	private int persons;
	
	private Double totalFee;
	
	private String billNote;
	
	private String fastFoodNo;
	
	private Double needPayFee;
	
	private String bdWeiXinUser;
	
	public String getBillNo() {
		return billNo;
	}
	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}
	
	public String getTableAliases() {
		return tableAliases;
	}
	public void setTableAliases(String tableAliases) {
		this.tableAliases = tableAliases;
	}
	
	public String getTableId() {
		return tableId;
	}
	public void setTableId(String tableId) {
		this.tableId = tableId;
	}
	
	public Date getBillTime() {
		return billTime;
	}
	public void setBillTime(Date billTime) {
		this.billTime = billTime;
	}
	
	public Date getCheckOutTime() {
		return checkOutTime;
	}
	public void setCheckOutTime(Date checkOutTime) {
		this.checkOutTime = checkOutTime;
	}
	
	public int getPersons() {
		return persons;
	}
	public void setPersons(int persons) {
		this.persons = persons;
	}
	
	public Double getTotalFee() {
		return totalFee;
	}
	public void setTotalFee(Double totalFee) {
		this.totalFee = totalFee;
	}
	
	public String getBillNote() {
		return billNote;
	}
	public void setBillNote(String billNote) {
		this.billNote = billNote;
	}
	public String getFastFoodNo() {
		return fastFoodNo;
	}
	public void setFastFoodNo(String fastFoodNo) {
		this.fastFoodNo = fastFoodNo;
	}
	public Double getNeedPayFee() {
		return needPayFee;
	}
	public void setNeedPayFee(Double needPayFee) {
		this.needPayFee = needPayFee;
	}
	
	public String getBdWeiXinUser() {
		return bdWeiXinUser;
	}
	public void setBdWeiXinUser(String bdWeiXinUser) {
		this.bdWeiXinUser = bdWeiXinUser;
	}
	
	/**
	 * Copied from the JSON on each import; nothing here increments or compares it.
	 */
	private int optimisticLockField;
	public int getOptimisticLockField() {
		return optimisticLockField;
	}
	public void setOptimisticLockField(int optimisticLockField) {
		this.optimisticLockField = optimisticLockField;
	}
	public MHTBill(){}
	
	public MHTBill(JSONObject json) throws Exception{
		try {
			// Key is "BillId"; getInt throws JSONException when it is absent, before any lookup.
			int id = json.getInt("BillId");
			MHTBill model = ModelBase.db.findById(id, MHTBill.class);
			
			Boolean isNew = false;
			if (model == null) {//如果获取为空，应该是新增
				model = this;
				model.billId = String.valueOf(id);
				isNew = true;
			}
			
		
			// A new formatter per call; parse throws ParseException if BillTime does not match
			// this pattern, and it reads the text in the device's default time zone.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			model.setBillNo(json.getString("BillNo"));
			model.setBillTime(fmt.parse(json.getString("BillTime")));
			model.setBillNote(json.getString("BillNote"));
			// get(...).toString() accepts either a number or a string, e.g. 12 is stored as "12".
			model.setTableId(json.get("TableId").toString());
			model.setTotalFee(json.getDouble("TotalFee"));
			model.setPersons(json.getInt("Persons"));
			model.setBdWeiXinUser(json.getString("WeixinUserId"));
			model.setNeedPayFee(json.getDouble("NeedPayFee"));
			model.setOptimisticLockField(json.getInt("OptimisticLockField"));
			
			// All fields are set before this point, so any parse or missing-key exception above
			// aborts with no row written.
			if (isNew)
				ModelBase.db.save(model);
			else
				ModelBase.db.update(model);
			
		}catch(Exception ex){
			throw ex;
		}
		
	}
}
