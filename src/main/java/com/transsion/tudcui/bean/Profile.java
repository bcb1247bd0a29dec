/*
 * Serializable holder for a user's profile fields, which Account stores as JSON and reads back.
 * Three ways of copying exist, and they differ on the open id. clone and the InternalProfile
 * constructor never touch openid, while the Profile copy constructor carries it over. Sex starts
 * as "F" in every constructor until a setter or copy replaces it, possibly with null.
 */
package com.transsion.tudcui.bean;

import com.transsion.tudcui.ext.InternalProfile;

import java.io.Serializable;

public class Profile implements Serializable {
    private String avatar;
    private String birthdate;
    private String cc;
    private String city;
    private String country;
    private String email;
    private String nickname;
    /**
     * Numeric account id; only setOpenid and the Profile copy constructor assign it.
     */
    private long openid;
    private String phone;
    /**
     * Applies before any constructor body runs, so the copying constructors overwrite it with
     * whatever the source holds, including null.
     */
    private String sex = "F";
    private String state;

    public Profile() {
    }

    // Copies every field except the open id.
    public void clone(Profile profile) {
        // A null argument throws NullPointerException at this first field access. The fields are
        // shared by reference, not deep-copied.
        this.nickname = profile.nickname;
        this.email = profile.email;
        this.sex = profile.sex;
        this.avatar = profile.avatar;
        this.birthdate = profile.birthdate;
        this.country = profile.country;
        this.state = profile.state;
        this.city = profile.city;
        this.phone = profile.phone;
        this.cc = profile.cc;
    }

    public String getAvatar() {
        return this.avatar;
    }

    public String getBirthdate() {
        return this.birthdate;
    }

    public String getCc() {
        return this.cc;
    }

    public String getCity() {
        return this.city;
    }

    public String getCountry() {
        return this.country;
    }

    public String getEmail() {
        return this.email;
    }

    public String getNickname() {
        return this.nickname;
    }

    public long getOpenid() {
        return this.openid;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getSex() {
        return this.sex;
    }

    public String getState() {
        return this.state;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOpenid(long openid) {
        this.openid = openid;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Leaves out avatar and openid. The quoted values follow each other with no separator,
        // e.g. nickname='a'country='b'.
        return "Profile{nickname='" + this.nickname + "'country='" + this.country + "'birthdate='" + this.birthdate + "'city='" + this.city + "'state='" + this.state + "'cc='" + this.cc + "'email='" + this.email + "'sex='" + this.sex + "'phone='" + this.phone + "'}";
    }

    /**
     * Copies ten fields; openid is not among them, so it stays 0 here.
     */
    public Profile(InternalProfile profile) {
        setSex(profile.getSex());
        setCountry(profile.getCountry());
        setCity(profile.getCity());
        setAvatar(profile.getAvatar());
        setEmail(profile.getEmail());
        setNickname(profile.getNickname());
        setCc(profile.getCc());
        setPhone(profile.getPhone());
        setState(profile.getState());
        setBirthdate(profile.getBirthdate());
    }

    /**
     * Unlike clone, this also copies openid, so all eleven fields match the source.
     */
    public Profile(Profile profile) {
        setOpenid(profile.getOpenid());
        setSex(profile.getSex());
        setCountry(profile.getCountry());
        setCity(profile.getCity());
        setAvatar(profile.getAvatar());
        setEmail(profile.getEmail());
        setNickname(profile.getNickname());
        setCc(profile.getCc());
        setPhone(profile.getPhone());
        setState(profile.getState());
        setBirthdate(profile.getBirthdate());
    }
}
