/*
 * Holds the RBAC token's fields as a CORBA struct value; every field is public and
 * TokenFieldsHelper marshals them in the same order they are declared here.
 */
package cern.accsoft.security.rba.orb;

import org.omg.CORBA.portable.IDLEntity;

public final class TokenFields implements IDLEntity {

    public int SerialId;

    public int AuthenticationTime;

    public int ExpirationTime;

    /**
     * Leaves the three string fields empty but LocationAddress, Roles and extraFields null, so
     * those arrays must be set before the value is written.
     */
    public TokenFields() {
    }

    public String ApplicationName = "";

    public boolean ApplicationCritical;

    public int ApplicationTimeout;

    public String LocationName = "";

    public byte LocationAddress[];

    public boolean LocationAuthReq;

    public String UserName = "";

    public String Roles[];

    public byte extraFields[];

    /**
     * Stores each argument as given, keeping references to the passed arrays.
     */
    public TokenFields(int SerialId, int AuthenticationTime, int ExpirationTime, String ApplicationName,
            boolean ApplicationCritical, int ApplicationTimeout, String LocationName, byte LocationAddress[],
            boolean LocationAuthReq, String UserName, String Roles[], byte extraFields[]) {
        this.SerialId = SerialId;
        this.AuthenticationTime = AuthenticationTime;
        this.ExpirationTime = ExpirationTime;
        this.ApplicationName = ApplicationName;
        this.ApplicationCritical = ApplicationCritical;
        this.ApplicationTimeout = ApplicationTimeout;
        this.LocationName = LocationName;
        this.LocationAddress = LocationAddress;
        this.LocationAuthReq = LocationAuthReq;
        this.UserName = UserName;
        this.Roles = Roles;
        this.extraFields = extraFields;
    }

}
