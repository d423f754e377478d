/*
 * Marshals the roles list, a sequence of strings, to and from CORBA streams and Any values. write
 * sends the number of roles as a CORBA long and then each string in order; read reads the count,
 * checks it in checkLength and reads that many strings back into a new array. The alias TypeCode
 * over an unbounded sequence of unbounded strings is built once by type and cached.
 */
package cern.accsoft.security.rba.orb;

import java.io.IOException;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class RolesTypeHelper {

    private static TypeCode cachedType = null;

    public static void insert(Any a, String[] that) {
        a.type(type());
        OutputStream out = a.create_output_stream();
        write(out, that);
    }

    public static String[] extract(Any a) {
        return read(a.create_input_stream());
    }

    public static TypeCode type() {
        if (cachedType == null) {
            cachedType = ORB.init().create_alias_tc(id(), "RolesType",
                    ORB.init().create_sequence_tc(0, ORB.init().create_string_tc(0)));
        }
        return cachedType;
    }

    public static String id() {
        return "IDL:RBAC/RolesType:1.0";
    }

    public static String[] read(InputStream istream) {
        String value[] = null;
        int length = istream.read_long();
        checkLength(istream, length);
        value = new String[length];
        for (int i = 0; i < value.length; ++i) {
            value[i] = istream.read_string();
        }
        return value;
    }

    private static void checkLength(InputStream istream, int length) {
        if (length < 0) {
            throw new MARSHAL("Invalid sequence length: " + length);
        }
        try {
            int available = istream.available();
            // Here the count is of strings, not bytes, but a count above the available byte total
            // is still rejected; for example 20 roles with 12 bytes left raise MARSHAL.
            if (available > 0 && length > available) {
                throw new MARSHAL("Sequence length " + length + " exceeds available data: " + available);
            }
        } catch (IOException e) {
            // available data unknown; reading fails later if data is missing
        }
    }

    public static void write(OutputStream ostream, String value[]) {
        ostream.write_long(value.length);
        for (int i = 0; i < value.length; ++i) {
            ostream.write_string(value[i]);
        }
    }

}
