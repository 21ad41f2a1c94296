/*
 * Maps one ordered item of a bill to an afinal table and can upsert it from server JSON. The JSON
 * constructor looks up the row by BillProductId. If the row is missing, it fills this new object,
 * marks it as not local and saves it. Otherwise it fills the stored row and updates it, and the
 * constructed object stays empty apart from its defaults. A missing key, a value of the wrong type
 * or an AddTime in the wrong format throws before anything is written.
 */
package com.obmenia.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

@Table(name = "MhtBillProduct")
public class MhtBillProduct {
	/**
	 * The primary key column; it holds the server's numeric id as a String.
	 */
	@Id(column = "billProductId")
	private String billProductId;

	private String billId;

	private String productId;

	private String unitId;

	private Double quantity;

	private Double price;

	private Boolean isBilled;

	private Double returnCount;

	private Double giveCount;

	private Double aliasesQuantity;

	private String specRequest;

	private String tastes;

	/**
	 * A primitive int, so a row without a status reads as 0.
	 */
	private int billProductStatus;

	private String addcheckdate;

	private Date addTime;

	/**
	 * Set to false only when the JSON constructor inserts a row; an update keeps the stored value.
	 */
	private Boolean isLoca;

	private Boolean isComplex;

	public String getBillProductId() {
		return billProductId;
	}

	public void setBillProductId(String billProductId) {
		this.billProductId = billProductId;
	}

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public Double getQuantity() {
		return quantity;
	}

	public void setQuantity(Double quantity) {
		this.quantity = quantity;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public Boolean getIsBilled() {
		return isBilled;
	}

	public void setIsBilled(Boolean isBilled) {
		this.isBilled = isBilled;
	}

	public Double getReturnCount() {
		return returnCount;
	}

	public void setReturnCount(Double returnCount) {
		this.returnCount = returnCount;
	}

	public Double getGiveCount() {
		return giveCount;
	}

	public void setGiveCount(Double giveCount) {
		this.giveCount = giveCount;
	}

	public Double getAliasesQuantity() {
		return aliasesQuantity;
	}

	public void setAliasesQuantity(Double aliasesQuantity) {
		this.aliasesQuantity = aliasesQuantity;
	}

	public String getSpecRequest() {
		return specRequest;
	}

	public void setSpecRequest(String specRequest) {
		this.specRequest = specRequest;
	}

	public String getTastes() {
		return tastes;
	}

	public void setTastes(String tastes) {
		this.tastes = tastes;
	}

	public int getBillProductStatus() {
		return billProductStatus;
	}

	public void setBillProductStatus(int billProductStatus) {
		this.billProductStatus = billProductStatus;
	}

	public String getAddcheckdate() {
		return addcheckdate;
	}

	public void setAddcheckdate(String addcheckdate) {
		this.addcheckdate = addcheckdate;
	}

	public Date getAddTime() {
		return addTime;
	}

	public void setAddTime(Date addTime) {
		this.addTime = addTime;
	}

	public Boolean getIsLoca() {
		return isLoca;
	}

	public void setIsLoca(Boolean isLoca) {
		this.isLoca = isLoca;
	}

	public Boolean getIsComplex() {
		return isComplex;
	}

	public void setIsComplex(Boolean isComplex) {
		this.isComplex = isComplex;
	}

	public MhtBillProduct(){}

	public MhtBillProduct(JSONObject json) throws Exception{
		try {
			// The id is read as an int, and the same number, turned into text, becomes the new
			// row's key.
			int id = json.getInt("BillProductId");
			MhtBillProduct model = ModelBase.db.findById(id, MhtBillProduct.class);

			Boolean isNew = false;
			// On a match, the values below go into the fetched row, not into this object.
			if (model == null) {//如果获取为空，应该是新增
				model = this;
				model.billProductId = String.valueOf(id);
				isNew = true;
			}

			// AddTime must look like 2020-01-31 13:05:00, or parse throws and nothing is saved.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Using get and toString accepts the id keys whether the JSON holds numbers or
			// strings.
			model.setBillId(json.get("BillId").toString());
			model.setProductId(json.get("ProductId").toString());
			model.setUnitId(json.get("UnitId").toString());
			// getDouble throws when the key is missing or not numeric, which aborts the whole
			// upsert.
			model.setQuantity(json.getDouble("Quantity"));
			model.setPrice(json.getDouble("Price"));
			model.setIsBilled(json.getBoolean("IsBilled"));
			model.setReturnCount(json.getDouble("ReturnCount"));
			model.setGiveCount(json.getDouble("GiveCount"));
			model.setAliasesQuantity(json.getDouble("AliasesQuantity"));
			model.setSpecRequest(json.getString("SpecRequest"));
			model.setTastes(json.getString("Tastes"));
			model.setBillProductStatus(json.getInt("BillProductStatus"));
			model.setAddcheckdate(json.getString("AddCheckDate"));
			model.setAddTime(fmt.parse(json.getString("AddTime")));
			model.setIsComplex(json.getBoolean("IsComplex"));

			if (isNew) {
				model.setIsLoca(false);
				ModelBase.db.save(model);
			}
			else
				ModelBase.db.update(model);

		}catch(Exception ex){
			// The exception is rethrown unchanged, so callers see the original JSON or parse
			// error.
			throw ex;
		}
	}
}
