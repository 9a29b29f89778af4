package com.evnemex.model;

/**
 * The kind of lock that guards the vault. The code is what "lock_type" in the preferences and the
 * BreakInAlert table store; this flavor has only the PIN.
 */
public enum LockType {
    /**
     * Codes are stored in preferences and in the database: never renumber one, only add new ones.
     */
    PIN(1, "PIN");

    /** Java callers look codes up through LockType.lookup.fromValue(code). */
    public static final Lookup lookup = new Lookup();

    private final int code;
    private final String label;

    LockType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    /**
     * Same as getCode; getDisplayName and fromInt below are likewise the same as getLabel and
     * fromValue.
     */
    public int lockValue() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public String getDisplayName() {
        return label;
    }

    /** Null for a code that names no lock, e.g. -1 when none is set. */
    public static LockType fromValue(int code) {
        // A linear scan; with a single constant this is one comparison.
        for (LockType type : values()) {
            if (type.code == code) return type;
        }
        return null;
    }

    public static LockType fromInt(int code) {
        return fromValue(code);
    }

    public static final class Lookup {
        public LockType fromValue(int code) {
            return LockType.fromValue(code);
        }
    }
}
