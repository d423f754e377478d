/*
 * Carries a roles string array for CORBA out and inout parameters, with reading, writing and the
 * TypeCode all handled by RolesTypeHelper.
 */
package cern.accsoft.security.rba.orb;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class RolesTypeHolder implements Streamable {

    /**
     * Null after the default constructor; _read replaces it with a freshly read array.
     */
    public String value[] = null;

    public RolesTypeHolder() {
    }

    public RolesTypeHolder(String[] initial) {
        value = initial;
    }

    @Override
    public void _read(InputStream i) {
        value = RolesTypeHelper.read(i);
    }

    @Override
    public void _write(OutputStream o) {
        RolesTypeHelper.write(o, value);
    }

    @Override
    public TypeCode _type() {
        return RolesTypeHelper.type();
    }

}
