package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "Setting")
public class Setting {
    /**
     * Unlike the other models, the key is a public int, and there is no JSON constructor, so rows
     * come only from callers setting fields.
     */
    @Id(column="settingId")
    public int settingId;
    private String serverHost;
    private String currentuserName;
    /**
     * Boxed Boolean that reads null until set; unboxing it before then throws.
     */
    private Boolean enableHandValidata;
    private int defaultPayMethod;
    /**
     * Primitive ints such as runCount and defaultPayMethod start at 0 on a new instance.
     */
    private int runCount;
    private String serverdbid;
    public int getSettingId() {
        return settingId;
    }

    public void setSettingId(int settingId) {
        this.settingId = settingId;
    }

    /**
     * @return the serverHost
     */
    public String getServerHost() {
        return serverHost;
    }

    /**
     * @param serverHost the serverHost to set
     */
    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    /**
     * @return the currentuserName
     */
    public String getCurrentuserName() {
        return currentuserName;
    }

    /**
     * @param currentuserName the currentuserName to set
     */
    public void setCurrentuserName(String currentuserName) {
        this.currentuserName = currentuserName;
    }

    /**
     * @return the enableHandValidata
     */
    public Boolean getEnableHandValidata() {
        return enableHandValidata;
    }

    /**
     * @param enableHandValidata the enableHandValidata to set
     */
    public void setEnableHandValidata(Boolean enableHandValidata) {
        this.enableHandValidata = enableHandValidata;
    }

    /**
     * @return the defaultPayMethod
     */
    public int getDefaultPayMethod() {
        return defaultPayMethod;
    }

    /**
     * @param defaultPayMethod the defaultPayMethod to set
     */
    public void setDefaultPayMethod(int defaultPayMethod) {
        this.defaultPayMethod = defaultPayMethod;
    }

    /**
     * @return the runCount
     */
    public int getRunCount() {
        return runCount;
    }

    /**
     * @param runCount the runCount to set
     */
    public void setRunCount(int runCount) {
        this.runCount = runCount;
    }

    public String getServerdbid() {
        return serverdbid;
    }

    public void setServerdbid(String serverdbid) {
        this.serverdbid = serverdbid;
    }

    /**
     * The ORM builds loaded rows through this no-argument constructor.
     */
    public Setting(){

    }
}
