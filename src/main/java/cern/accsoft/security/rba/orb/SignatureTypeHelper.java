/*
 * Moves the signature value, an octet sequence, between byte arrays and CORBA streams or Any
 * values. The encoding is the byte count as a CORBA long followed by the bytes themselves; read
 * validates the count through checkLength before allocating the array, and write emits the same
 * two parts. type creates the alias TypeCode on first use and returns the cached one afterwards.
 */
package cern.accsoft.security.rba.orb;

import java.io.IOException;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class SignatureTypeHelper {

    private static TypeCode cachedType = null;

    public static void insert(Any a, byte[] that) {
        a.type(type());
        OutputStream out = a.create_output_stream();
        write(out, that);
    }

    public static byte[] extract(Any a) {
        return read(a.create_input_stream());
    }

    public static TypeCode type() {
        if (cachedType == null) {
            cachedType = ORB.init().create_alias_tc(id(), "SignatureType", ORB.init().create_sequence_tc(0, ORB.init()
                    .get_primitive_tc(TCKind.tk_octet)));
        }
        return cachedType;
    }

    public static String id() {
        return "IDL:RBAC/SignatureType:1.0";
    }

    public static byte[] read(InputStream istream) {
        byte value[] = null;
        int length = istream.read_long();
        checkLength(istream, length);
        // A length of zero is valid and yields an empty array.
        value = new byte[length];
        istream.read_octet_array(value, 0, value.length);
        return value;
    }

    private static void checkLength(InputStream istream, int length) {
        if (length < 0) {
            throw new MARSHAL("Invalid sequence length: " + length);
        }
        try {
            int available = istream.available();
            // With 16 bytes reported available, a declared length of 17 is rejected here while 16
            // is accepted.
            if (available > 0 && length > available) {
                throw new MARSHAL("Sequence length " + length + " exceeds available data: " + available);
            }
        } catch (IOException e) {
            // available data unknown; reading fails later if data is missing
        }
    }

    public static void write(OutputStream ostream, byte value[]) {
        ostream.write_long(value.length);
        ostream.write_octet_array(value, 0, value.length);
    }

}
