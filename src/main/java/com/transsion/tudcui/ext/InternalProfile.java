/*
 * Parcelable copy of a Profile, returned by ITudcStub's getProfile. The public constructor copies
 * the open id and ten string fields, and writeToParcel writes them. The private Parcel
 * constructor, reached through CREATOR, reads them back on the other side. The fields are final
 * and exposed only through getters.
 */
package com.transsion.tudcui.ext;

import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.tudcui.bean.Profile;

/**
 * A Profile as IRemoteService hands it to bound clients.
 */
public class InternalProfile implements Parcelable {
    private final long openid;
    private final String nickname, email, sex, avatar, birthdate, country, state, city, phone, cc;

    /**
     * Takes each value from the profile's getters; a null profile throws.
     */
    public InternalProfile(Profile profile) {
        openid = profile.getOpenid();
        nickname = profile.getNickname();
        email = profile.getEmail();
        sex = profile.getSex();
        avatar = profile.getAvatar();
        birthdate = profile.getBirthdate();
        country = profile.getCountry();
        state = profile.getState();
        city = profile.getCity();
        phone = profile.getPhone();
        cc = profile.getCc();
    }

    /**
     * Reads in exactly the order writeToParcel writes: the long first, then the strings from
     * nickname to cc. Adding or reordering a field needs the same change in both.
     */
    private InternalProfile(Parcel in) {
        openid = in.readLong();
        nickname = in.readString();
        email = in.readString();
        sex = in.readString();
        avatar = in.readString();
        birthdate = in.readString();
        country = in.readString();
        state = in.readString();
        city = in.readString();
        phone = in.readString();
        cc = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(openid);
        out.writeString(nickname);
        out.writeString(email);
        out.writeString(sex);
        out.writeString(avatar);
        out.writeString(birthdate);
        out.writeString(country);
        out.writeString(state);
        out.writeString(city);
        out.writeString(phone);
        out.writeString(cc);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the proxy in ITudcStub to rebuild the profile from the reply.
     */
    public static final Creator<InternalProfile> CREATOR = new Creator<InternalProfile>() {
        @Override
        public InternalProfile createFromParcel(Parcel in) {
            return new InternalProfile(in);
        }

        @Override
        public InternalProfile[] newArray(int size) {
            return new InternalProfile[size];
        }
    };

    public long getOpenid() {
        return openid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }

    public String getSex() {
        return sex;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getPhone() {
        return phone;
    }

    public String getCc() {
        return cc;
    }
}
