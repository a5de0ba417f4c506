/*
 * Gson maps this object to the JSON body that asks the enrollment server for a certificate, with
 * nested device and user objects under the keys "device" and "user". Callers fill it through the
 * setters before it is serialized, and the getters let them read back the common name, device,
 * unique id and user.
 */
package com.beltalia.emissentry.app.entities;

import com.google.gson.annotations.SerializedName;

/**
 * The JSON body of POST {enrollment server}/certificates. The passcode is null for a request that
 * waits for approval.
 */
public class EnrollmentPostBody {
    /**
     * The SerializedName values are the JSON keys on the wire, so a Java field can be renamed
     * freely, but changing an annotation changes what the server receives.
     */
    @SerializedName("commonName")
    private String commonName;
    /**
     * There is no getter for the passcode, so once it is set, only the serialized JSON carries it.
     */
    @SerializedName("passcode")
    private String passcode;
    @SerializedName("device")
    private Device device;
    @SerializedName("user")
    private User user;

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Serialized as the nested object under "device"; its six fields are written with the keys
     * named in their annotations.
     */
    public static class Device {
        @SerializedName("deviceName")
        private String deviceName;
        @SerializedName("deviceMake")
        private String deviceMake;
        @SerializedName("deviceModel")
        private String deviceModel;
        @SerializedName("deviceOs")
        private String deviceOs;
        @SerializedName("deviceType")
        private String deviceType;
        @SerializedName("deviceUniqueId")
        private String deviceUniqueId;

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public void setDeviceMake(String deviceMake) {
            this.deviceMake = deviceMake;
        }

        public void setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
        }

        public void setDeviceOs(String deviceOs) {
            this.deviceOs = deviceOs;
        }

        public void setDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        /**
         * The unique id is the only device value with a getter, so it is the only one code outside
         * this class can read back.
         */
        public String getDeviceUniqueId() {
            return deviceUniqueId;
        }

        public void setDeviceUniqueId(String deviceUniqueId) {
            this.deviceUniqueId = deviceUniqueId;
        }
    }

    /**
     * Serialized as the nested object under "user"; the cdb value is kept as a string here.
     */
    public static class User {
        @SerializedName("cdb")
        private String cdb;
        @SerializedName("userName")
        private String userName;

        public String getCdb() {
            return cdb;
        }

        public void setCdb(String cdb) {
            this.cdb = cdb;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }
    }
}
