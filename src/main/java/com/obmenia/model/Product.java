package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

@Table(name="Product")
public class Product {
	@Id(column="productId")
	private String productId;
    /**
     * Primitive double, so an unset price reads 0.0 rather than null, unlike the Double prices in
     * the package models.
     */
    private double price;
    private String name;
    private String productCategoryId;
    private String photoCrc;
    private String code;
    private String shortCode;
    private String imageName;
    private Boolean isCurrentPrice;
    private Boolean isPackage;
    private Boolean isMultiUnit;
    private int optimisticLockField;
    private int selectedUnit;
    private  Boolean needWeigh;
    private Boolean editState;
    private String detail;
    private Boolean isUnitAliases;
    private String unitAliasesName;
    private String tastes;
    private int sequence;



    public Boolean getIsMultiUnit() {
        return isMultiUnit;
    }
    public void setIsMultiUnit(Boolean isMultiUnit) {
        this.isMultiUnit = isMultiUnit;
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
     * @return the tastes
     */
    public String getTastes() {
        return tastes;
    }
    /**
     * @param tastes the tastes to set
     */
    public void setTastes(String tastes) {
        this.tastes = tastes;
    }
    /**
     * @return the isUnitAliases
     */
    public Boolean getIsUnitAliases() {
        return isUnitAliases;
    }
    /**
     * @param isUnitAliases the isUnitAliases to set
     */
    public void setIsUnitAliases(Boolean isUnitAliases) {
        this.isUnitAliases = isUnitAliases;
    }
    /**
     * @return the unitAliasesName
     */
    public String getUnitAliasesName() {
        return unitAliasesName;
    }
    /**
     * @param unitAliasesName the unitAliasesName to set
     */
    public void setUnitAliasesName(String unitAliasesName) {
        this.unitAliasesName = unitAliasesName;
    }
    /**
     * @return the detail
     */
    public String getDetail() {
        return detail;
    }
    /**
     * @param detail the detail to set
     */
    public void setDetail(String detail) {
        this.detail = detail;
    }
    /**
     * @return the selectedUnit
     */
    public int getSelectedUnit() {
        return selectedUnit;
    }
    /**
     * @param selectedUnit the selectedUnit to set
     */
    public void setSelectedUnit(int selectedUnit) {
        this.selectedUnit = selectedUnit;
    }
    /**
     * @return the isPackage
     */
    public Boolean getIsPackage() {
        return isPackage;
    }
    /**
     * @param isPackage the isPackage to set
     */
    public void setIsPackage(Boolean isPackage) {
        this.isPackage = isPackage;
    }
    /**
     * @return the isCurrentPrice
     */
    public Boolean getIsCurrentPrice() {
        return isCurrentPrice;
    }
    /**
     * @param isCurrentPrice the isCurrentPrice to set
     */
    public void setIsCurrentPrice(Boolean isCurrentPrice) {
        this.isCurrentPrice = isCurrentPrice;
    }
    /**
     * @return the shortCode
     */
    public String getShortCode() {
        return shortCode;
    }
    /**
     * @param shortCode the shortCode to set
     */
    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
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
    /**
     * @return the imageName
     */
    public String getImageName() {
        return imageName;
    }
    /**
     * @param imageName the imageName to set
     */
    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
    /**
     * @return the photoCrc
     */
    public String getPhotoCrc() {
        return photoCrc;
    }
    /**
     * @param photoCrc the photoCrc to set
     */
    public void setPhotoCrc(String photoCrc) {
        this.photoCrc = photoCrc;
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
     * @return the price
     */
    public double getPrice() {
        return price;
    }
    /**
     * @param price the price to set
     */
    public void setPrice(double price) {
        this.price = price;
    }
    /**
     * @return the needWeigh
     */
    public Boolean getNeedWeigh() {
        // Unlike the other Boolean getters, a null needWeigh reads as false, so callers can unbox
        // it directly.
        return needWeigh==null ?false : needWeigh;
    }
    /**
     * @param needWeigh the needWeigh to set
     */
    public void setNeedWeigh(Boolean needWeigh) {
        this.needWeigh = needWeigh;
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
     * @return the editState
     */
    public Boolean getEditState() {
        return editState;
    }
    /**
     * @param editState the editState to set
     */
    public void setEditState(Boolean editState) {
        this.editState = editState;
    }

    /**
     * The ORM builds loaded rows through this no-argument constructor.
     */
    public Product(){

    }
    /**
     * Upserts from a JSON object. An existing row with the same ProductId is loaded, changed and
     * updated, and this instance stays empty. Only for a new id does this instance become the
     * saved row.
     */
    public Product(JSONObject data) throws  Exception{
        try {
            // ProductId must be integer-convertible; it is stored as its decimal string, e.g. 42
            // becomes "42".
            int productid = data.getInt("ProductId");
            Product product = ModelBase.db.findById(productid, Product.class);
            Boolean isnew = false;
            if (product == null){
                product = this;
                product.setProductId(String.valueOf(productid));
                isnew = true;
            }
            // Every key below is required. org.json throws on a missing key, and the typed getters
            // also throw when the value cannot be converted.
            product.setName(data.getString("Name"));
            product.setSequence(data.getInt("Sequence"));
            product.setCode(data.getString("Code"));
            product.setShortCode(data.getString("ShortCode"));
            product.setDetail(data.getString("Detail"));
            product.setTastes(data.getString("Tastes"));
            product.setPrice(data.getDouble("Price"));
            product.setIsUnitAliases(data.getBoolean("IsUnitAliases"));
            product.setUnitAliasesName(data.getString("UnitAliasesName"));
            product.setIsMultiUnit(data.getBoolean("IsMultiUnit"));
            product.setIsPackage(data.getBoolean("IsPackage"));
            product.setProductCategoryId(data.getString("ProductCategoryId"));
            product.setIsCurrentPrice(data.getBoolean("IsCurrentPrice"));
            product.setPhotoCrc(data.getString("PhotoCrc"));
            // The JSON key Photo fills imageName.
            product.setImageName( data.getString("Photo"));
            product.setOptimisticLockField(data.getInt("OptimisticLockField"));
            // A product with a unit alias (e.g. 斤) is sold by weight.
            product.setNeedWeigh(product.getIsUnitAliases());
            // editState and selectedUnit are not read from JSON. They are null or 0 on insert and
            // keep their stored values on update.
            if (isnew)
                ModelBase.db.save(product);
            else
                ModelBase.db.update(product);
        } catch (Exception e) {
            throw e;
        }
    }
}
