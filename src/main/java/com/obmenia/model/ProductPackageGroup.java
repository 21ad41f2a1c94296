/*
 * Stores a package group of a product in the ProductPackageGroup table through afinal annotations,
 * upserted from server JSON. The JSON constructor looks the row up by ProductPackageGroupId
 * through ModelBase.db, which crateDataBase must have opened. It writes Name, LimtAmount,
 * ProductId and the lock value into the found row or this object, then saves or updates it.
 */
package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

@Table(name="ProductPackageGroup")
public class ProductPackageGroup {
    /**
     * When the row exists, the loaded copy is changed and updated, and the object built here keeps
     * empty fields.
     */
    public ProductPackageGroup(JSONObject data) throws Exception{
        try {
            int productpackagegroupid = data.getInt("ProductPackageGroupId");
            ProductPackageGroup pgp = ModelBase.db.findById(productpackagegroupid, ProductPackageGroup.class);
            Boolean isnew = false;
            if (pgp == null){
                pgp = this;
                pgp.setProductPackageGroupId(String.valueOf(productpackagegroupid));
                isnew = true;
            }
            pgp.setName(data.getString("Name"));
            // getInt truncates a fractional number, e.g. 2.9 becomes 2, and throws on a missing or
            // non-numeric LimtAmount.
            pgp.setLimtAmount( data.getInt("LimtAmount"));
            // ProductId is kept as text, not parsed to a number.
            pgp.setProductId(data.getString("ProductId"));
            pgp.setOptimisticLockField(data.getInt("OptimisticLockField"));
            // isnew chooses insert for a new id and update for a found row.
            if (isnew)
                ModelBase.db.save(pgp);
            else
                ModelBase.db.update(pgp);
        } catch (Exception e) {
            // Errors propagate unchanged; a failing key stops the constructor before the write.
            throw e;
        }
    }
    @Id(column="productPackageGroupId")
    private String productPackageGroupId;
    private String name;
    /**
     * Primitive int, so it is 0 when built by the no-argument constructor.
     */
    private int limtAmount;
    private String productId;
    private int optimisticLockField;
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
     * @return the name
     */
    public String getName() {
        return name;
    }
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
    /**
     * @return the limtAmount
     */
    public int getLimtAmount() {
        return limtAmount;
    }
    /**
     * @param limtAmount the limtAmount to set
     */
    public void setLimtAmount(int limtAmount) {
        this.limtAmount = limtAmount;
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
    
    public ProductPackageGroup(){
    	
    }
    

}
