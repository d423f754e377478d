/*
 * Holds a TokenFields value for CORBA out and inout parameters, passing reading, writing and the
 * TypeCode through to TokenFieldsHelper.
 */
package cern.accsoft.security.rba.orb;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class TokenFieldsHolder implements Streamable {

    public TokenFields value = null;

    public TokenFieldsHolder() {
    }

    public TokenFieldsHolder(TokenFields initial) {
        value = initial;
    }

    @Override
    public void _read(InputStream i) {
        // Replaces the held reference with a new struct rather than filling the existing one.
        value = TokenFieldsHelper.read(i);
    }

    @Override
    public void _write(OutputStream o) {
        TokenFieldsHelper.write(o, value);
    }

    @Override
    public TypeCode _type() {
        return TokenFieldsHelper.type();
    }

}
