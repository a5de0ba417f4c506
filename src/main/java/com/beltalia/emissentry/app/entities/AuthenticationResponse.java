/*
 * Carries the signed-in user's session details, such as the access token, organisation guid and
 * role ids, as a mutable bean that can pass between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must stay mirror images: both handle the same nine
 * fields in the same order. CREATOR is how the framework rebuilds an instance from a parcel.
 */
package com.beltalia.emissentry.app.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthenticationResponse implements Parcelable {

    private String userName;
    private String hashedCredentials;
    private int cdbNumber;
    private String accessToken;
    private String organisationGuid;
    private int userInRoleId;
    private int userInRoleProfileId;
    private String lastLogin;
    private String lastLoginMode;


    /**
     * No-argument constructor for building an instance field by field. The int fields start at 0
     * and the strings at null.
     */
    public AuthenticationResponse() {

    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getHashedCredentials() {
        return hashedCredentials;
    }

    public void setHashedCredentials(String hashedCredentials) {
        this.hashedCredentials = hashedCredentials;
    }


    public int getCdbNumber() {
        return cdbNumber;
    }


    public void setCdbNumber(int cdbNumber) {
        this.cdbNumber = cdbNumber;
    }


    public String getOrganisationGuid() {
        return organisationGuid;
    }


    public void setOrganisationGuid(String organisationGuid)
    {
        this.organisationGuid = organisationGuid;
    }


    public int getUserInRoleId() {
        return userInRoleId;
    }


    public void setUserInRoleId(int userInRoleId) {
        this.userInRoleId = userInRoleId;
    }


    public int getUserInRoleProfileId() {
        return userInRoleProfileId;
    }


    public void setUserInRoleProfileId(int userInRoleProfileId) {
        this.userInRoleProfileId = userInRoleProfileId;
    }


    public String getLastLogin() {
        return lastLogin;
    }


    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }


    public String getLastLoginMode() {
        return lastLoginMode;
    }

    public void setLastLoginMode(String lastLoginMode) {
        this.lastLoginMode = lastLoginMode;
    }


    /**
     * Reads the fields in exactly the order writeToParcel wrote them, because a Parcel stores no
     * field names. Swapping two reads, or adding a field to only one side, shifts every later
     * value; for example, reading cdbNumber before hashedCredentials would take the string's data
     * as the int.
     */
    protected AuthenticationResponse(Parcel in) {
        userName = in.readString();
        hashedCredentials = in.readString();
        cdbNumber = in.readInt();
        accessToken = in.readString();
        organisationGuid = in.readString();
        userInRoleId = in.readInt();
        userInRoleProfileId = in.readInt();
        lastLogin = in.readString();
        lastLoginMode = in.readString();
    }

    /**
     * Zero tells the framework that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null string is written and read back as null, so unset fields survive the round trip.
        dest.writeString(userName);
        dest.writeString(hashedCredentials);
        dest.writeInt(cdbNumber);
        dest.writeString(accessToken);
        dest.writeString(organisationGuid);
        dest.writeInt(userInRoleId);
        dest.writeInt(userInRoleProfileId);
        dest.writeString(lastLogin);
        dest.writeString(lastLoginMode);
    }

    /**
     * Android looks up this public static field by name when unparcelling, so it must keep this
     * name and type.
     */
    public static final Creator<AuthenticationResponse> CREATOR = new Creator<AuthenticationResponse>() {
        @Override
        public AuthenticationResponse createFromParcel(Parcel in) {
            return new AuthenticationResponse(in);
        }

        @Override
        public AuthenticationResponse[] newArray(int size) {
            // Supplies an empty typed array of the requested size when the framework unparcels
            // arrays of this type.
            return new AuthenticationResponse[size];
        }
    };
}
