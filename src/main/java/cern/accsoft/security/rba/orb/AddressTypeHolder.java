/*
 * Holds an address byte array for CORBA out and inout parameters, delegating its marshalling and
 * TypeCode to AddressTypeHelper.
 */
package cern.accsoft.security.rba.orb;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class AddressTypeHolder implements Streamable {

    /**
     * Stays null with the no-argument constructor, so _write fails until a value is set or read.
     */
    public byte value[] = null;

    public AddressTypeHolder() {
    }

    public AddressTypeHolder(byte[] initial) {
        value = initial;
    }

    @Override
    public void _read(InputStream i) {
        value = AddressTypeHelper.read(i);
    }

    @Override
    public void _write(OutputStream o) {
        AddressTypeHelper.write(o, value);
    }

    @Override
    public TypeCode _type() {
        return AddressTypeHelper.type();
    }

}
