/*
 * Holds the account fields of a passport as plain values: the no-argument constructor leaves them
 * unset, the setters fill them, and the getters hand back the jwt, uid, identifier, provider, age
 * and idmd5.
 */
package com.pn.sdk.bean;

/**
 * Account data parsed from the passport (jwt) by PnJwtUtil.parseJwt().
 */
public class PnAccountInfo {
    private String jwt;
    private String uid;
    /**
     * iat, guid, appid, exp and vfp have setters but no getters, so they are stored here without
     * being readable through this class.
     */
    private String iat;
    private String guid;
    private String appid;
    private String exp;
    private String vfp;
    private String identifier;
    private String provider;
    /**
     * A primitive int, so age reads 0 until setAge is called, while the String fields stay null
     * until set.
     */
    private int age;
    private String idmd5;

    public PnAccountInfo() {
    }

    public String getJwt() {
        return jwt;
    }

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setIat(String iat) {
        this.iat = iat;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public void setVfp(String vfp) {
        this.vfp = vfp;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getIdmd5() {
        return idmd5;
    }

    public void setIdmd5(String idmd5) {
        this.idmd5 = idmd5;
    }
}
