/*
 * Table area record mapped to the MHTTableArea table, keyed by tableAreaId as text, which is the
 * value MHTTable keeps in mhtTableAreaId. The JSON constructor upserts Name, Code and
 * OptimisticLockField into a stored row found by the integer TableAreaId, or into this instance
 * saved as new. editState is not read from JSON.
 */
package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

@Table(name = "MHTTableArea")
public class MHTTableArea {
	public MHTTableArea(){}
	
	@Id(column = "tableAreaId")
	private String tableAreaId;

	public String getTableAreaId() {
		return tableAreaId;
	}

	public void setTableAreaId(String tableAreaId) {
		this.tableAreaId = tableAreaId;
	}
	
	private String name;
	
	private String code;
	
	private int optimisticLockField;

	/**
	 * Boxed, so null unless set by a caller.
	 */
	private Boolean editState;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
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

	
	public MHTTableArea(JSONObject json) throws Exception{
		try {
			// getInt throws JSONException when TableAreaId is absent, and no lookup or save
			// happens.
			int id = json.getInt("TableAreaId");
			MHTTableArea model = ModelBase.db.findById(id, MHTTableArea.class);
			
			Boolean isNew = false;
			if (model == null) {//如果获取为空，应该是新增
				model = this;
				model.tableAreaId = String.valueOf(id);
				isNew = true;
			}
			
			model.setName(json.getString("Name"));
			model.setCode(json.getString("Code"));
			model.setOptimisticLockField(json.getInt("OptimisticLockField"));
			
			// When a row was found, update writes the loaded copy and this instance stays
			// unfilled.
			if (isNew)
				ModelBase.db.save(model);
			else
				ModelBase.db.update(model);
			
		}catch(Exception ex){
			throw ex;
		}
		
	}
	
}
