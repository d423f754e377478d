/*
 * Carries an extra-fields byte array for CORBA out and inout parameters, handing marshalling and
 * the TypeCode to ExtraTokenFieldsHelper.
 */
package cern.accsoft.security.rba.orb;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class ExtraTokenFieldsHolder implements Streamable {

    /**
     * Null after the default constructor; _read replaces it with a freshly read array, and _write
     * needs it set.
     */
    public byte value[] = null;

    public ExtraTokenFieldsHolder() {
    }

    public ExtraTokenFieldsHolder(byte[] initial) {
        value = initial;
    }

    @Override
    public void _read(InputStream i) {
        value = ExtraTokenFieldsHelper.read(i);
    }

    @Override
    public void _write(OutputStream o) {
        ExtraTokenFieldsHelper.write(o, value);
    }

    @Override
    public TypeCode _type() {
        return ExtraTokenFieldsHelper.type();
    }

}
