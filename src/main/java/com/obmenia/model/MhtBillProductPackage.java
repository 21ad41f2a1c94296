package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

/**
 * @TableName MhtBillProductPackage
 */
@Table(name = "MhtBillProductPackage")
public class MhtBillProductPackage {




    	/**
    	 * Holds the decimal string of the integer BillProductPackageId from JSON; the JSON
    	 * constructor looks rows up by the integer form.
    	 */
    	@Id(column="billProductPackageId")
    	private String billProductPackageId;

	private Double quantity;
	private Double price;
	/**
	 * discount, discountedPrice, subtotal and specRequest are never read from JSON here. They stay
	 * null on insert and keep their stored values on update.
	 */
	private Double discount;
	private Double discountedPrice;
	private Double subtotal;
	private int  optimisticLockField;
	private String specRequest;
	private Boolean isLoca;
	private String productId;
	private String productPackageId;
	private String billProductId;
	private String unitId;
	/**
	 * @return the billProductPackageId
	 */
	public String getBillProductPackageId() {
		return billProductPackageId;
	}
	/**
	 * @param billProductPackageId the billProductPackageId to set
	 */
	public void setBillProductPackageId(String billProductPackageId) {
		this.billProductPackageId = billProductPackageId;
	}
	/**
	 * @return the quantity
	 */
	public Double getQuantity() {
		return quantity;
	}
	/**
	 * @param quantity the quantity to set
	 */
	public void setQuantity(Double quantity) {
		this.quantity = quantity;
	}
	/**
	 * @return the price
	 */
	public Double getPrice() {
		return price;
	}
	/**
	 * @param price the price to set
	 */
	public void setPrice(Double price) {
		this.price = price;
	}
	/**
	 * @return the discount
	 */
	public Double getDiscount() {
		return discount;
	}
	/**
	 * @param discount the discount to set
	 */
	public void setDiscount(Double discount) {
		this.discount = discount;
	}
	/**
	 * @return the discountedPrice
	 */
	public Double getDiscountedPrice() {
		return discountedPrice;
	}
	/**
	 * @param discountedPrice the discountedPrice to set
	 */
	public void setDiscountedPrice(Double discountedPrice) {
		this.discountedPrice = discountedPrice;
	}
	/**
	 * @return the subtotal
	 */
	public Double getSubtotal() {
		return subtotal;
	}
	/**
	 * @param subtotal the subtotal to set
	 */
	public void setSubtotal(Double subtotal) {
		this.subtotal = subtotal;
	}
	/**
	 * @return the optimisticLockField
	 */
	public int getOptimisticLockField() {
		return optimisticLockField;
	}
	/**
	 * @param optimisticLockField the optimisticLockField to set
	 */
	public void setOptimisticLockField(int optimisticLockField) {
		this.optimisticLockField = optimisticLockField;
	}
	/**
	 * @return the specRequest
	 */
	public String getSpecRequest() {
		return specRequest;
	}
	/**
	 * @param specRequest the specRequest to set
	 */
	public void setSpecRequest(String specRequest) {
		this.specRequest = specRequest;
	}
	/**
	 * @return the isLoca
	 */
	public Boolean getIsLoca() {
		return isLoca;
	}
	/**
	 * @param isLoca the isLoca to set
	 */
	public void setIsLoca(Boolean isLoca) {
		this.isLoca = isLoca;
	}
	/**
	 * @return the productId
	 */
	public String getProductId() {
		return productId;
	}
	/**
	 * @param productId the productId to set
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}
	/**
	 * @return the productPackageId
	 */
	public String getProductPackageId() {
		return productPackageId;
	}
	/**
	 * @param productPackageId the productPackageId to set
	 */
	public void setProductPackageId(String productPackageId) {
		this.productPackageId = productPackageId;
	}
	/**
	 * @return the billProductId
	 */
	public String getBillProductId() {
		return billProductId;
	}
	/**
	 * @param billProductId the billProductId to set
	 */
	public void setBillProductId(String billProductId) {
		this.billProductId = billProductId;
	}
	/**
	 * @return the unitId
	 */
	public String getUnitId() {
		return unitId;
	}
	/**
	 * @param unitId the unitId to set
	 */
	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}
    public MhtBillProductPackage(){

    }
    /**
     * Upserts one row from a JSON object. If a row with this BillProductPackageId already exists,
     * that loaded row is changed and written back, and this new instance stays empty. Only for an
     * unknown id does this instance itself become the saved row, so callers should not read its
     * fields afterwards.
     */
    public MhtBillProductPackage(JSONObject data) throws  Exception{
        try {
            // Must be present and integer-convertible, or this throws before the database is
            // touched.
            int productpackageid = data.getInt("BillProductPackageId");
            MhtBillProductPackage mbpp = ModelBase.db.findById(productpackageid, MhtBillProductPackage.class);
            Boolean isnew = false;
            if (mbpp == null){
                mbpp = this;
                mbpp.setBillProductPackageId(String.valueOf(productpackageid));
                isnew = true;
            }
            // get().toString() accepts a number or a string. A JSON null is stored as the text
            // "null", and a missing key throws.
            mbpp.setBillProductId(data.get("BillProductId").toString());
            mbpp.setProductPackageId(data.get("ProductPackageId").toString());
            mbpp.setQuantity(data.getDouble("Quantity"));
            mbpp.setPrice( data.getDouble("Price"));
            mbpp.setUnitId( data.get("UnitId").toString());
            mbpp.setProductId(data.get("ProductId").toString());
            mbpp.setOptimisticLockField(data.getInt("OptimisticLockField"));
            // isLoca is forced to false only on insert; an update keeps the value already stored.
            if (isnew) {
                mbpp.setIsLoca(false);
                ModelBase.db.save(mbpp);
            }
            else
                ModelBase.db.update(mbpp);
        } catch (Exception e) {
            // Rethrown unchanged. If any read fails, save or update is never reached.
            throw e;
        }
    }
}
