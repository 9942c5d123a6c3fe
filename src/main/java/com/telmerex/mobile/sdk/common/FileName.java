/*
 * Immutable value type for a file's namespace and name. The constructor rejects null or empty
 * parts with a ValidationException, and equality, hashing and the "namespace/name" text all use
 * both parts.
 */
package com.telmerex.mobile.sdk.common;

import com.telmerex.mobile.sdk.errors.NeonError;

/**
 * Name of a file: its namespace and its name, both non-empty.
 */
public class FileName {

    private final String namespace;
    private final String name;

    public FileName(String namespace, String name) throws ValidationException {
        // Both null and empty are refused, so equals and hashCode never meet a null field; the
        // error message shows a null part as "null".
        if (namespace == null || namespace.isEmpty() || name == null || name.isEmpty()) {
            throw new ValidationException(new ErrorCode(ErrorCode.Category.SDK_ERROR, "WRONG_PARAMETER", 0,
                    NeonError.NO_ERROR, "Invalid file name " + namespace + "/" + name, null));
        }
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FileName)) return false;
        FileName other = (FileName) o;
        return namespace.equals(other.namespace) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        // Example: namespace "a" and name "b" give 97 * 31 + 98 = 3105. toString can match for
        // unequal names, as with "a/b" + "c" and "a" + "b/c".
        return namespace.hashCode() * 31 + name.hashCode();
    }

    @Override
    public String toString() {
        return namespace + "/" + name;
    }
}
