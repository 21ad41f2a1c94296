/*
 * Table record mapped to the MHTTable table, keyed by tableid as text. The JSON constructor
 * upserts: it finds a stored row by the integer TableId and updates it, or fills this instance and
 * saves it as new. TableAreaId is kept as text in mhtTableAreaId, and DeviceCode is stored as
 * posSiteName. editState and bookingTime are not read from JSON, so an existing row keeps its
 * values and a new one leaves them null.
 */
package com.obmenia.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

@Table(name = "MHTTable")
public class MHTTable {
	@Id(column = "tableid")
	private String tableid;

	private String name;
	
	private String code;

	private String mhtTableAreaId;
	
	private int optimisticLockField;
	
	/**
	 * Boxed, so null until set.
	 */
	private Boolean editState;
	
	private int peopleCount;
	
	/**
	 * Integer status copied as-is from TableStatus; no meaning is assigned to its values here.
	 */
	private int tableStatus;
	
	private Date bookingTime;
	
	private Boolean isLocked;
	
	private String posSiteName;

	public MHTTable(){}

	
	
	public String getCode() {
		return code;
	}



	public void setCode(String code) {
		this.code = code;
	}



	public void setTableid(String tableid) {
		this.tableid = tableid;
	}

	public String getTableid() {
		return tableid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getMhtTableAreaId() {
		return mhtTableAreaId;
	}

	public void setMhtTableAreaId(String mhtTableAreaId) {
		this.mhtTableAreaId = mhtTableAreaId;
	}

	public int getOptimisticLockField() {
		return optimisticLockField;
	}

	public void setOptimisticLockField(int optimisticLockField) {
		this.optimisticLockField = optimisticLockField;
	}


	public Boolean getEditState() {
		return editState;
	}

	public void setEditState(Boolean editState) {
		this.editState = editState;
	}
	
	public int getPeopleCount() {
		return peopleCount;
	}

	public void setPeopleCount(int peopleCount) {
		this.peopleCount = peopleCount;
	}



	public int getTableStatus() {
		return tableStatus;
	}

	public void setTableStatus(int tableStatus) {
		this.tableStatus = tableStatus;
	}
	
	
	
	public Date getBookingTime() {
		return bookingTime;
	}



	public void setBookingTime(Date bookingTime) {
		this.bookingTime = bookingTime;
	}



	public Boolean getIsLocked() {
		return isLocked;
	}



	public void setIsLocked(Boolean isLocked) {
		this.isLocked = isLocked;
	}



	public String getPosSiteName() {
		return posSiteName;
	}



	public void setPosSiteName(String posSiteName) {
		this.posSiteName = posSiteName;
	}
	
	public MHTTable(JSONObject json) throws Exception{
		try {
			// getInt throws JSONException when TableId is absent, so nothing is saved.
			int id = json.getInt("TableId");
			MHTTable model = ModelBase.db.findById(id, MHTTable.class);
			
			Boolean isNew = false;
			if (model == null) {//如果获取为空，应该是新增
				model = this;
				model.tableid = String.valueOf(id);
				isNew = true;
			}
			
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			model.setName(json.getString("Name"));
			model.setCode(json.getString("Code"));
			// getString turns a numeric id into text, e.g. 3 becomes "3", the same form
			// MHTTableArea stores from String.valueOf.
			model.setMhtTableAreaId(json.getString("TableAreaId"));
			model.setPeopleCount(json.getInt("PeopleCount"));
			model.setTableStatus(json.getInt("TableStatus"));
			model.setIsLocked(json.getBoolean("IsLocked"));
			model.setPosSiteName(json.getString("DeviceCode"));
			model.setOptimisticLockField(json.getInt("OptimisticLockField"));
			
			// Reached only after every key above was read without an exception.
			if (isNew)
				ModelBase.db.save(model);
			else
				ModelBase.db.update(model);
			
		}catch(Exception ex){
			throw ex;
		}		
	}
}
