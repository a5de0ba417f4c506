/*
 * Gson target for an object with PascalCase keys, exposed through plain getters and setters.
 */
package com.beltalia.emissentry.app.entities;

import com.google.gson.annotations.SerializedName;

public class RoleFromPayload {

    @SerializedName("OrganisationGuid")
    private String organisationGuid;
    /**
     * Int fields become 0 when their key is absent, so a stored 0 cannot be told apart from a
     * missing value.
     */
    @SerializedName("UserInRoleId")
    private int userInRoleId;
    /**
     * The JSON key UserInRoleRoleProfileId binds to userInRoleProfileId. The field can be renamed
     * freely, but the annotation string must match the payload exactly.
     */
    @SerializedName("UserInRoleRoleProfileId")
    private int userInRoleProfileId;
    @SerializedName("Cdb")
    private int cdb;
    @SerializedName("Password")
    private String password;

    public String getOrganisationGuid() {
        return organisationGuid;
    }

    public void setOrganisationGuid(String organisationGuid) {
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

    public int getCdb() {
        return cdb;
    }

    public void setCdb(int cdb) {
        this.cdb = cdb;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
