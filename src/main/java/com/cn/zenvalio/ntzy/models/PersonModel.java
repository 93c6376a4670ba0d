/*
 * Holds the signed-in user's profile and session token as a serializable object. initData fills it
 * from a loosely typed map, toMap turns it back into string pairs tagged with method "account",
 * and the getters normalise the authentication flag and a null token.
 */
package com.cn.zenvalio.ntzy.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PersonModel implements Serializable {
    String phone;
    String adress;
    String sex;
    String password;
    String headImg;
    String userId;
    String isAuthentication;
    String idCard;
    private String name;
    private String token;

    public String getAdress() {
        return adress;
    }

    public String getHeadImg() {
        return headImg;
    }

    public String getIdCard() {
        return idCard;
    }

    public boolean getIsAuthentication() {
        // Only the exact string "1" counts as authenticated; null, empty and any other value give
        // false.
        if (TextUtils.isEmpty(isAuthentication))return false;
        return "1".equals(isAuthentication);
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    public String getSex() {
        return sex;
    }

    public String getToken() {
        // Stores the empty string in place of null, so once this has run toMap also sends an empty
        // token instead of null.
        if (token == null) token = "";
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public void initData(Map map) {
        // Each key read here without a containsKey check must be present with a non-null value,
        // otherwise toString throws a NullPointerException.
        setIdCard(map.get("idCard").toString());
        setHeadImg(map.get("headImg").toString());
        setSex(map.get("sex").toString());
        setPhone(map.get("phone").toString());
        setAdress(map.get("adress").toString());
        setUserId(map.get("userId").toString());
        if (map.containsKey("userName")) {
            setName(map.get("userName").toString());
        }
        // Checked after userName, so when the map holds both keys the "name" value wins.
        if (map.containsKey("name")) {
            setName(map.get("name").toString());
        }
        setIsAuthentication(map.get("isAuthentication").toString());
    }


    public void setAdress(String adress) {
        this.adress = adress;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public void setIsAuthentication(String isAuthentication) {
        this.isAuthentication = isAuthentication;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Map<String, String> toMap() {
        Map<String, String> m = new HashMap<>();
        m.put("method", "account");
        // Reads the fields directly, so nulls go into the map as null values; password and headImg
        // are not included.
        m.put("token", token);
        m.put("phone", phone);
        m.put("name", name);
        m.put("adress", adress);
        m.put("idCard", idCard);
        m.put("sex", sex);
        m.put("userId", userId);
        m.put("isAuthentication", isAuthentication);
        return m;
    }
}
