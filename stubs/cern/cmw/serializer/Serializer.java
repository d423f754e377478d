/*
 * Stand-in for the serializer of the CMW library, which no registry serves: only the members that this project
 * calls, in a text form of its own. One line a field, in the order appended: "name=value" for a single value,
 * "name[n]=v1,v2,..." for an array of n values. In values a backslash, a comma and a line break are escaped as
 * "\\", "\," and "\n", so any string and an empty array come back as they went in.
 */
package cern.cmw.serializer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named fields to and from text.
 */
public class Serializer {

    /** Field name to its value: a String, or a String[] for an array. */
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    /** An empty serializer to append fields to. */
    public Serializer() {
    }

    /** A serializer holding the fields of the given text. */
    public Serializer(String text) {
        for (String line : split(text, '\n')) {
            if (line.isEmpty()) {
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("Malformed field: " + line);
            }
            String name = line.substring(0, eq);
            String value = line.substring(eq + 1);
            int open = name.indexOf('[');
            if (open < 0) {
                fields.put(name, unescape(value));
            } else {
                int n = Integer.parseInt(name.substring(open + 1, name.length() - 1));
                List<String> items = (n == 0) ? new ArrayList<String>() : split(value, ',');
                if (items.size() != n) {
                    throw new IllegalArgumentException("Array " + name + " holds " + items.size() + " values");
                }
                String[] array = new String[n];
                for (int i = 0; i < n; i++) {
                    array[i] = unescape(items.get(i));
                }
                fields.put(name.substring(0, open), array);
            }
        }
    }

    public void append(String name, int value) {
        fields.put(name, String.valueOf(value));
    }

    public void append(String name, long value) {
        fields.put(name, String.valueOf(value));
    }

    public void append(String name, boolean value) {
        fields.put(name, String.valueOf(value));
    }

    public void append(String name, byte value) {
        fields.put(name, String.valueOf(value));
    }

    public void append(String name, String value) {
        fields.put(name, value);
    }

    /** Appends the array; a null array appends nothing. */
    public void appendArray(String name, byte[] values) {
        if (values != null) {
            String[] array = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                array[i] = String.valueOf(values[i]);
            }
            fields.put(name, array);
        }
    }

    /** Appends the array; a null array appends nothing. */
    public void appendArray(String name, String[] values) {
        if (values != null) {
            fields.put(name, values.clone());
        }
    }

    /** Appends the array; a null array appends nothing. */
    public void appendArray(String name, int[] values) {
        if (values != null) {
            String[] array = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                array[i] = String.valueOf(values[i]);
            }
            fields.put(name, array);
        }
    }

    /** The text of all fields. */
    public String serialize() {
        StringBuilder buf = new StringBuilder();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            buf.append(field.getKey());
            if (field.getValue() instanceof String[]) {
                String[] array = (String[]) field.getValue();
                buf.append('[').append(array.length).append("]=");
                for (int i = 0; i < array.length; i++) {
                    buf.append(i == 0 ? "" : ",").append(escape(array[i]));
                }
            } else {
                buf.append('=').append(escape((String) field.getValue()));
            }
            buf.append('\n');
        }
        return buf.toString();
    }

    public boolean exists(String name) {
        return fields.containsKey(name);
    }

    public int getInt(String name) {
        return Integer.parseInt(getString(name));
    }

    public long getLong(String name) {
        return Long.parseLong(getString(name));
    }

    public byte getByte(String name) {
        return Byte.parseByte(getString(name));
    }

    public boolean getBool(String name) {
        return Boolean.parseBoolean(getString(name));
    }

    public String getString(String name) {
        return (String) get(name);
    }

    public String[] getStringArray(String name) {
        return ((String[]) get(name)).clone();
    }

    public byte[] getByteArray(String name) {
        String[] array = (String[]) get(name);
        byte[] values = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            values[i] = Byte.parseByte(array[i]);
        }
        return values;
    }

    public int[] getIntArray(String name) {
        String[] array = (String[]) get(name);
        int[] values = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            values[i] = Integer.parseInt(array[i]);
        }
        return values;
    }

    private Object get(String name) {
        Object value = fields.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No field: " + name);
        }
        return value;
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace(",", "\\,").replace("\n", "\\n");
    }

    private static String unescape(String value) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
                buf.append(c == 'n' ? '\n' : c);
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /** Splits at the separators that no backslash escapes, keeping the escapes. */
    private static List<String> split(String text, char separator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == separator) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }
}
