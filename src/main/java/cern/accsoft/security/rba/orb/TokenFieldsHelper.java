/*
 * Marshals TokenFields structs to and from CORBA streams and Any values, field by field. write
 * sends the twelve fields in a fixed order, using the octet and string sequence helpers for the
 * address, roles and extra fields, and read consumes them in the same order into a new
 * TokenFields. The struct TypeCode lists its members in that same order and refers to the alias
 * TypeCodes of the nested helpers, so all three places must change together. The TypeCode is built
 * on the first call to type and cached.
 */
package cern.accsoft.security.rba.orb;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class TokenFieldsHelper {

    private static TypeCode cachedType = null;

    public static TypeCode type() {
        if (cachedType == null) {
            // Each member pairs a field name with its CORBA type: int fields map to tk_long,
            // booleans to tk_boolean and strings to unbounded strings (bound 0).
            cachedType = ORB.init().create_struct_tc(
                    id(),
                    "TokenFields",
                    new StructMember[] {
                            new StructMember("SerialId", ORB.init().get_primitive_tc(TCKind.tk_long),
                                    null),
                            new StructMember("AuthenticationTime",
                                    ORB.init().get_primitive_tc(TCKind.tk_long), null),
                            new StructMember("ExpirationTime",
                                    ORB.init().get_primitive_tc(TCKind.tk_long), null),
                            new StructMember("ApplicationName", ORB.init().create_string_tc(0), null),
                            new StructMember("ApplicationCritical", ORB.init().get_primitive_tc(
                                    TCKind.tk_boolean), null),
                            new StructMember("ApplicationTimeout",
                                    ORB.init().get_primitive_tc(TCKind.tk_long), null),
                            new StructMember("LocationName", ORB.init().create_string_tc(0), null),
                            new StructMember("LocationAddress", AddressTypeHelper.type(), null),
                            new StructMember("LocationAuthReq", ORB.init().get_primitive_tc(
                                    TCKind.tk_boolean), null),
                            new StructMember("UserName", ORB.init().create_string_tc(0), null),
                            new StructMember("Roles", RolesTypeHelper.type(), null),
                            new StructMember("extraFields", ExtraTokenFieldsHelper
                                    .type(), null) });
        }
        return cachedType;
    }

    public static void insert(Any a, TokenFields that) {
        // The Any is typed before its stream is filled, so the value carries this struct's
        // TypeCode.
        a.type(type());
        OutputStream out = a.create_output_stream();
        write(out, that);
    }

    public static TokenFields extract(Any a) {
        return read(a.create_input_stream());
    }

    public static String id() {
        return "IDL:RBAC/TokenFields:1.0";
    }

    public static TokenFields read(InputStream istream) {
        // Starts from the default constructor, then overwrites every field, including the arrays
        // it leaves null.
        TokenFields value = new TokenFields();
        value.SerialId = istream.read_long();
        value.AuthenticationTime = istream.read_long();
        value.ExpirationTime = istream.read_long();
        value.ApplicationName = istream.read_string();
        value.ApplicationCritical = istream.read_boolean();
        value.ApplicationTimeout = istream.read_long();
        value.LocationName = istream.read_string();
        // Nested sequences carry their own length prefix, so their checks against negative or
        // oversized counts apply inside the struct too.
        value.LocationAddress = AddressTypeHelper.read(istream);
        value.LocationAuthReq = istream.read_boolean();
        value.UserName = istream.read_string();
        value.Roles = RolesTypeHelper.read(istream);
        value.extraFields = ExtraTokenFieldsHelper.read(istream);
        return value;
    }

    public static void write(OutputStream ostream, TokenFields value) {
        ostream.write_long(value.SerialId);
        ostream.write_long(value.AuthenticationTime);
        ostream.write_long(value.ExpirationTime);
        ostream.write_string(value.ApplicationName);
        ostream.write_boolean(value.ApplicationCritical);
        ostream.write_long(value.ApplicationTimeout);
        ostream.write_string(value.LocationName);
        // A null array in LocationAddress, Roles or extraFields throws NullPointerException
        // partway through, after earlier fields have already been written to the stream.
        AddressTypeHelper.write(ostream, value.LocationAddress);
        ostream.write_boolean(value.LocationAuthReq);
        ostream.write_string(value.UserName);
        RolesTypeHelper.write(ostream, value.Roles);
        ExtraTokenFieldsHelper.write(ostream, value.extraFields);
    }

}
