/*
 * Stores a reject reason in the RejectReason table through afinal annotations and upserts it from
 * server JSON. The JSON constructor looks the row up by RejectReasonId through ModelBase.db, which
 * crateDataBase must have opened. It writes Reason, RejectReasonType and the lock value into the
 * found row or this object, then saves or updates it.
 */
package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

@Table(name="RejectReason")
public class RejectReason {
    /**
     * On an existing row the loaded copy receives the values; the object built here then keeps
     * empty fields.
     */
    public RejectReason(JSONObject data) throws Exception{
        try {
            int rejectreasonid = data.getInt("RejectReasonId");
            RejectReason rr = ModelBase.db.findById(rejectreasonid, RejectReason.class);
            Boolean isnew = false;
            if (rr == null){
                rr = this;
                rr.setRejectReasonId(String.valueOf(rejectreasonid));
                isnew = true;
            }
            rr.setReason(data.getString("Reason"));
            // The type is kept as the raw integer from JSON; getInt throws if it is missing or not
            // numeric.
            rr.setRejectReasonType(data.getInt("RejectReasonType"));
            rr.setOptimisticLockField(data.getInt("OptimisticLockField"));
            if (isnew)
                ModelBase.db.save(rr);
            else
                ModelBase.db.update(rr);
        } catch (Exception e) {
            // Errors are rethrown unchanged; a bad key stops the constructor before save or
            // update.
            throw e;
        }
    }
    @Id(column = "rejectReasonId")
    private String rejectReasonId;

    /**
     * @return the rejectReasonId
     */
    public String getRejectReasonId() {
        return rejectReasonId;
    }

    /**
     * @param rejectReasonId
     *            the rejectReasonId to set
     */
    public void setRejectReasonId(String rejectReasonId) {
        this.rejectReasonId = rejectReasonId;
    }

    private String reason;

    /**
     * @return the reason
     */
    public String getReason() {
        return reason;
    }

    /**
     * @param reason
     *            the reason to set
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    private int rejectReasonType;

    /**
     * @return the rejectReasonType
     */
    public int getRejectReasonType() {
        return rejectReasonType;
    }

    /**
     * @param rejectReasonType
     *            the rejectReasonType to set
     */
    public void setRejectReasonType(int rejectReasonType) {
        this.rejectReasonType = rejectReasonType;
    }

    /**
     * shortCode is not read from JSON: it is null on insert, and on update it keeps the stored
     * value because the loaded row is written back.
     */
    private String shortCode;

    /**
     * @return the shortCode
     */
    public String getShortCode() {
        return shortCode;
    }

    /**
     * @param shortCode
     *            the shortCode to set
     */
    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    /**
     * editState follows the same rule as shortCode and is left untouched by the JSON constructor.
     */
    private Boolean editState;

    /**
     * @return the editState
     */
    public Boolean getEditState() {
        return editState;
    }

    /**
     * @param editState
     *            the editState to set
     */
    public void setEditState(Boolean editState) {
        this.editState = editState;
    }

    private int optimisticLockField;

    /**
     * @return the optimisticLockField
     */
    public int getOptimisticLockField() {
        return optimisticLockField;
    }

    /**
     * @param optimisticLockField
     *            the optimisticLockField to set
     */
    public void setOptimisticLockField(int optimisticLockField) {
        this.optimisticLockField = optimisticLockField;
    }
    public RejectReason(){

    }
}
