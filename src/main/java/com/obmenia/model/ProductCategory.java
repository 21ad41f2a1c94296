/*
 * Stores a product category in the ProductCategory table through afinal annotations and upserts it
 * from server JSON. The JSON constructor looks the row up by ProductCategoryId in ModelBase.db, so
 * ModelBase.crateDataBase must have run first. It copies the JSON values into either the found row
 * or this new object, then saves or updates it. The no-argument constructor leaves every field
 * empty for the setters to fill.
 */
package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

@Table(name="ProductCategory")
public class ProductCategory {
    /**
     * When a stored row exists, the values go into that loaded copy, and the object this
     * constructor builds keeps empty fields; only the database row then holds the result.
     */
    public ProductCategory(JSONObject data) throws Exception{
        try {
            int productcategoryid = data.getInt("ProductCategoryId");
            // ParentId must be present and numeric or getInt throws; it is stored as its decimal
            // text, e.g. 7 becomes "7".
            int parentId = data.getInt("ParentId");
            ProductCategory pc = ModelBase.db.findById(productcategoryid, ProductCategory.class);
            Boolean isnew = false;
            if (pc == null){
                pc = this;
                pc.setProductCategoryId(String.valueOf(productcategoryid));
                isnew = true;
            }
            pc.setName(data.getString("Name"));
            pc.setSequence(data.getInt("Sequence"));
            pc.setCode(data.getString("Code"));
            pc.setParentId(String.valueOf(parentId));
            // The lock value from the server overwrites the stored one; it is not compared with it
            // first.
            pc.setOptimisticLockField(data.getInt("OptimisticLockField"));
            // isnew picks insert for an id not yet in the table and update for a row that was
            // found.
            if (isnew)
                ModelBase.db.save(pc);
            else
                ModelBase.db.update(pc);
        } catch (Exception e){
            // Any JSONException or database error is rethrown unchanged; a missing key stops the
            // constructor before save or update runs, so nothing is written.
            throw e;
        }
    }

@Id(column="productCategoryId")
    private String productCategoryId;

    /**
     * @return the productCategoryId
     */
    public String getProductCategoryId() {
        return productCategoryId;
    }
    /**
     * @param productCategoryId the productCategoryId to set
     */
    public void setProductCategoryId(String productCategoryId) {
        this.productCategoryId = productCategoryId;
    }
    private String name;
    private String code;
    private String parentId;
    private int optimisticLockField;

    /**
     * editState is not read from JSON: it is null on insert, and on update it keeps the value
     * loaded with the row.
     */
    private Boolean editState;
    private int sequence;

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
     * @return the sequence
     */
    public int getSequence() {
        return sequence;
    }
    /**
     * @param sequence the sequence to set
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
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
     * @return the parentId
     */
    public String getParentId() {
        return parentId;
    }
    /**
     * @param parentId the parentId to set
     */
    public void setParentId(String parentId) {
        this.parentId = parentId;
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

    public Boolean getEditState() {
        return editState;
    }

    public void setEditState(Boolean editState) {
        this.editState = editState;
    }

    public ProductCategory(){

    }

}
