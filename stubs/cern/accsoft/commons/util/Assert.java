/*
 * Stand-in for the Assert class of the accsoft commons library, which no registry serves: only the checks that
 * this project calls. A failed check throws IllegalArgumentException.
 */
package cern.accsoft.commons.util;

import java.util.Collection;

/**
 * Argument checks.
 */
public abstract class Assert {

    private Assert() {
    }

    /** Fails when the object is null */
    public static void notNull(Object obj) {
        notNull(obj, "Argument is null");
    }

    /** Fails with the message when the object is null */
    public static void notNull(Object obj, String msg) {
        isTrue(obj != null, msg);
    }

    /** Fails when the condition is false */
    public static void isTrue(boolean cond) {
        isTrue(cond, "Condition is false");
    }

    /** Fails with the message when the condition is false */
    public static void isTrue(boolean cond, String msg) {
        if (!cond) {
            throw new IllegalArgumentException(msg);
        }
    }

    /** Fails with the message when the string is null or holds only white space */
    public static void hasText(String str, String msg) {
        isTrue(str != null && str.trim().length() > 0, msg);
    }

    /** Fails with the message when the array is null or empty */
    public static void notEmpty(Object[] array, String msg) {
        isTrue(array != null && array.length > 0, msg);
    }

    /** Fails when the collection is null or empty */
    public static void notEmpty(Collection<?> collection) {
        isTrue(collection != null && !collection.isEmpty(), "Collection is null or empty");
    }
}
