package com.fenlera.vezsdklib.data;

import java.util.HashMap;

/**
 * An empty string, or -1 for gender, means the field is not set.
 */
public class EVMPUserInfo {
    private String userId = "";

    private String msisdn = "";

    private String name = "";

    private int gender = -1;

    private String birthday = "";

    public EVMPUserInfo() {

    }

    public String getBirthday() {
        return birthday;
    }

    public int getGender() {
        return gender;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Puts only the fields that are set into data and leaves the other keys untouched. The phone
     * number goes under "mbphNo".
     */
    public void putData(HashMap<String, Object> data) {
        if (!this.userId.isEmpty()) {
            data.put("userId", this.userId);
        }
        if (!this.msisdn.isEmpty()) {
            data.put("mbphNo", this.msisdn);
        }
        if (!this.name.isEmpty()) {
            data.put("name", this.name);
        }
        if (this.gender != -1) {
            data.put("gender", this.gender);
        }
        if (!this.birthday.isEmpty()) {
            data.put("birthday", this.birthday);
        }
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
