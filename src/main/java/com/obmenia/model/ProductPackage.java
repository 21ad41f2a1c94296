/*
 * Stores one package entry of a product in the ProductPackage table through afinal annotations,
 * filled from server JSON. The JSON constructor finds the row by ProductPackageId through
 * ModelBase.db, so ModelBase.crateDataBase has to run before it. It copies each JSON field into
 * the found row or into this new object, then inserts or updates it. The no-argument constructor
 * leaves all boxed fields null.
 */
package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

@Table(name="ProductPackage")
public class ProductPackage {
    /**
     * On an existing row the loaded copy receives the values and is updated, so the object
     * produced here stays empty; only the database row holds them.
     */
    public ProductPackage(JSONObject data) throws Exception{
        try {
            // A missing or non-numeric ProductPackageId makes getInt throw before any lookup; the
            // id is stored as its decimal text.
            int productpackageid = data.getInt("ProductPackageId");
            ProductPackage pp = ModelBase.db.findById(productpackageid, ProductPackage.class);
            Boolean isnew = false;
            if (pp == null){
                pp = this;
                pp.setProductPackageId(String.valueOf(productpackageid) );
                isnew = true;
            }
            // get(...).toString() takes the raw value, so a number 42 becomes "42" and a JSON null
            // becomes the text "null" rather than a null field.
            pp.setPackageProductId(data.get("PackageProductId").toString());
            pp.setPrice(data.getDouble("Price"));
            pp.setInfluencePrice( data.getDouble("InfluencePrice"));
            // Quantity, Price and Subtotal are copied as sent; Subtotal is not recomputed from the
            // other two here.
            pp.setQuantity(data.getDouble("Quantity"));
            pp.setPrice(data.getDouble("Price"));
            pp.setSubtotal(data.getDouble("Subtotal"));
            // getBoolean accepts JSON true/false or the strings "true"/"false"; any other value
            // throws and aborts the whole upsert.
            pp.setIsOptional(data.getBoolean("IsOptional"));
            pp.setIsAlternative(data.getBoolean("IsAlternative"));
            pp.setIsNeeded(data.getBoolean("IsNeeded"));
            pp.setIsAllowCustomerQuantityOnOrder(data.getBoolean("IsAllowCustomerQuantityOnOrder"));
            pp.setCode(data.getString("Code"));
            pp.setIsDefaultSelectedInPackageGroup(data.getBoolean("IsDefaultSelectedInPackageGroup"));
            pp.setProductId(data.getString("ProductId"));
            pp.setProductPackageGroupId(data.getString("ProductPackageGroupId"));
            // The JSON key UnitId is stored in the unit field, which getUnit returns.
            pp.setUnit(data.getString("UnitId"));
            pp.setInfluencePrice(data.getDouble("InfluencePrice"));

            // The server lock value replaces the stored one without any comparison.
            pp.setOptimisticLockField(data.getInt("OptimisticLockField"));
            // isnew picks insert for an id not yet stored and update for a row that was found.
            if (isnew)
                ModelBase.db.save(pp);
            else
                ModelBase.db.update(pp);
        } catch (Exception e) {
            // Errors are rethrown unchanged; since saving is the last step, a failing key leaves
            // the table untouched.
            throw e;
        }
    }
    @Id(column="productPackageId")
    private String productPackageId;
    /**
     * Numeric fields are boxed Doubles: null when built by the no-argument constructor, set from
     * getDouble by the JSON one.
     */
    private Double price;
    private Double quantity;
    private Double subtotal;
    /**
     * The flags are boxed Booleans, so they are null until the JSON constructor or a setter fills
     * them.
     */
    private Boolean isOptional;
    private Boolean isAlternative;
    private Boolean isDefaultSelectedInPackageGroup;
    private Double influencePrice;
    /**
     * Primitive int, so it is 0 until set.
     */
    private int optimisticLockField;
    private Boolean isAllowCustomerQuantityOnOrder;
	private Boolean isNeeded;
    private String code;
    private String productId;
    private String productPackageGroupId;
    private String packageProductId;
    /**
     * Holds the value of the JSON key UnitId.
     */
    private String unit;
    /**
     * @return the packageProductId
     */
    public String getPackageProductId() {
        return packageProductId;
    }
    /**
     * @param packageProductId the packageProductId to set
     */
    public void setPackageProductId(String packageProductId) {
        this.packageProductId = packageProductId;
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
     * @return the isOptional
     */
    public Boolean getIsOptional() {
        return isOptional;
    }

    /**
     * @param isOptional the isOptional to set
     */
    public void setIsOptional(Boolean isOptional) {
        this.isOptional = isOptional;
    }
    /**
     * @return the isAlternative
     */
    public Boolean getIsAlternative() {
        return isAlternative;
    }
    /**
     * @param isAlternative the isAlternative to set
     */
    public void setIsAlternative(Boolean isAlternative) {
        this.isAlternative = isAlternative;
    }
    /**
     * @return the isDefaultSelectedInPackageGroup
     */
    public Boolean getIsDefaultSelectedInPackageGroup() {
        return isDefaultSelectedInPackageGroup;
    }
    /**
     * @param isDefaultSelectedInPackageGroup the isDefaultSelectedInPackageGroup to set
     */
    public void setIsDefaultSelectedInPackageGroup(
                                                   Boolean isDefaultSelectedInPackageGroup) {
        this.isDefaultSelectedInPackageGroup = isDefaultSelectedInPackageGroup;
    }
    /**
     * @return the influencePrice
     */
    public Double getInfluencePrice() {
        return influencePrice;
    }
    /**
     * @param influencePrice the influencePrice to set
     */
    public void setInfluencePrice(Double influencePrice) {
        this.influencePrice = influencePrice;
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
     * @return the isAllowCustomerQuantityOnOrder
     */
    public Boolean getIsAllowCustomerQuantityOnOrder() {
        return isAllowCustomerQuantityOnOrder;
    }

	public Boolean getIsNeeded() {
		return isNeeded;
	}

	public void setIsNeeded(Boolean isNeeded) {
		this.isNeeded = isNeeded;
	}
    /**
     * @param isAllowCustomerQuantityOnOrder the
     *                                         isAllowCustomerQuantityOnOrder to set
     */
    public void setIsAllowCustomerQuantityOnOrder(
                                                  Boolean isAllowCustomerQuantityOnOrder) {
        this.isAllowCustomerQuantityOnOrder = isAllowCustomerQuantityOnOrder;
    }
    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }
    /**
     * @param code the code to set
     */
    public void setCode(String code) {
        this.code = code;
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
     * @return the productPackageGroupId
     */
    public String getProductPackageGroupId() {
        return productPackageGroupId;
    }
    /**
     * @param productPackageGroupId the productPackageGroupId to
     *                                set
     */
    public void setProductPackageGroupId(String productPackageGroupId) {
        this.productPackageGroupId = productPackageGroupId;
    }

    /**
     * Builds an instance whose boxed fields are all null and whose ints are 0, for the setters to
     * fill.
     */
    public ProductPackage(){

    }

    /**
     * Returns the unit id copied from the JSON key UnitId.
     */
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

}
