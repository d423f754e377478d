/*
 * Holds three reserved token fields (a type byte, an optional list of role hints and an optional
 * renew-till date) together with their binary encoding. The public constructor builds the encoding
 * from the values, and the package-private constructor rebuilds the values from an encoding. The
 * two must therefore keep the same field order: the type byte; then a presence flag, a count and
 * UTF names for the roles; then a presence flag and epoch milliseconds for the date. The role
 * array and the date are cloned on the way in and out. createWrapper passes fresh copies of the
 * values to a plain holder.
 */
package cern.accsoft.security.rba;

import cern.accsoft.security.rba.spi.RoleImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Reserved extra fields of the RBA token.
 * 
 */
public class ExtraFields {

    /** Application token. */
    public static final int TTYPE_APPLICATION = 0;

    /** Master token. */
    public static final int TTYPE_MASTER = 1;

    /** Local master token. */
    public static final int TTYPE_LOCAL_MASTER = 2;

    /**
     * Prints renew-till in the JVM's default time zone without any offset, so the same token can
     * print differently on hosts in other zones.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    private final byte[] encoded;
    private final byte tokenType;
    private final Role[] rolesHint;
    private final Date renewTill;

    /**
     * Create new extra fields.
     * 
     * @param type
     *            one of TTYPE_.. constants
     * @param rolesHint
     *            role names hint
     * @param till
     *            date until which the token can be renewed
     */
    public ExtraFields(int type, Role[] rolesHint, Date till) {
        // IOExceptions from the in-memory streams are rethrown as IllegalArgumentException, so
        // this constructor declares no checked exception.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            try {
                // Only the low eight bits are kept: a type of 258 is stored as 2.
                this.tokenType = (byte) (type & 0xFF);
                out.writeByte(this.tokenType);
                // The flag written before the count lets decoding tell null from empty. Null
                // writes false; a zero-length array writes true and then a count of 0.
                if (rolesHint != null) {
                    out.writeBoolean(true);
                    out.writeInt(rolesHint.length);
                    for (Role role : rolesHint) {
                        // Only the role name is stored, and decoding rebuilds each role as a
                        // RoleImpl from that name.
                        out.writeUTF(role.getName());
                    }
                    this.rolesHint = rolesHint.clone();
                } else {
                    out.writeBoolean(false);
                    this.rolesHint = null;
                }
                // The date is encoded as milliseconds since the epoch.
                if (till != null) {
                    out.writeBoolean(true);
                    out.writeLong(till.getTime());
                    this.renewTill = (Date) till.clone();
                } else {
                    out.writeBoolean(false);
                    this.renewTill = null;
                }
                // ObjectOutputStream buffers primitive data internally, so it must be flushed
                // before the bytes are taken from bos.
                out.flush();
                this.encoded = bos.toByteArray();

            } finally {
                out.close();
            }
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Reads the fields in exactly the order the public constructor writes them; a bad stream
     * header or truncated data surfaces as an IOException. The input is copied first, so later
     * changes to the caller's array don't alter getEncoded.
     */
    ExtraFields(byte[] encoded) throws IOException {
        this.encoded = new byte[encoded.length];
        System.arraycopy(encoded, 0, this.encoded, 0, encoded.length);

        ObjectInputStream inp = new ObjectInputStream(new ByteArrayInputStream(encoded));
        try {
            this.tokenType = inp.readByte();
            if (inp.readBoolean()) {
                int n = inp.readInt();
                this.rolesHint = new Role[n];
                for (int i = 0; i < n; i++) {
                    this.rolesHint[i] = new RoleImpl(inp.readUTF());
                }
            } else {
                this.rolesHint = null;
            }
            if (inp.readBoolean()) {
                this.renewTill = new Date(inp.readLong());
            } else {
                this.renewTill = null;
            }
        } finally {
            inp.close();
        }
    }

    /**
     * Get token type (one of TTYPE_..)
     * 
     * @return token type.
     */
    public int getTokenType() {
        // The stored byte is widened with its sign, so a stored 0xFF comes back as -1.
        return this.tokenType;
    }

    /**
     * Get roles hint.
     * 
     * @return preset of roles to use, or null
     */
    public Role[] getRolesHint() {
        return this.rolesHint == null ? null : this.rolesHint.clone();
    }

    /**
     * Get the date until which the token can be renewed.
     * 
     * @return renew-till date or null
     */
    public Date getRenewTill() {
        return this.renewTill == null ? null : (Date) this.renewTill.clone();
    }

    /**
     * Get human-readable representation of reserved token's extensions.
     * 
     * @return human-readable representation
     */
    @Override
    public String toString() {
        // buf stays null when there are no hints, and the output then reads "roles-hint=null".
        // Because buf starts with "[", a length over 1 means a role is already appended, so commas
        // fall only between roles, e.g. "[a,b]".
        StringBuffer buf = null;
        if (this.rolesHint != null) {
            buf = new StringBuffer();
            buf.append("[");
            for (Role role : this.rolesHint) {
                if (buf.length() > 1)
                    buf.append(",");
                buf.append(role);
            }
            buf.append("]");
        }
        return "ExtraFields[type=" + this.tokenType + ";roles-hint=" + buf + ";renew-till="
                + (this.renewTill == null ? null : DATE_FMT.format(this.renewTill.toInstant())) + "]";
    }

    /**
     * Create wrapper.
     * 
     * @return implementation detail
     */
    public ExtraFieldsWrapper createWrapper() {
        // The getters return copies, so the wrapper shares no array or date with this instance.
        return new ExtraFieldsWrapper((byte) (getTokenType() & 0xFF), getRolesHint(), getRenewTill());
    }

    byte[] getEncoded() {
        return this.encoded.clone();
    }

    /**
     * Plain value holder that neither copies nor validates what it is given.
     */
    static final class ExtraFieldsWrapper {

        private byte tokenType;
        private Role[] rolesHint;
        private Date renewTill;

        ExtraFieldsWrapper(byte tokenType, Role[] rolesHint, Date renewTill) {
            this.tokenType = tokenType;
            this.rolesHint = rolesHint;
            this.renewTill = renewTill;
        }

        byte getTokenType() {
            return this.tokenType;
        }

        Role[] getRolesHint() {
            return this.rolesHint;
        }

        Date getRenewTill() {
            return this.renewTill;
        }
    }
}
