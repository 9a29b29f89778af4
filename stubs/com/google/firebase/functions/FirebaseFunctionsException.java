// Stand-in for Firebase Functions' FirebaseFunctionsException: part of the local replacement of the
// private cloud's server, see com.google.firebase.internal.LocalCloud. A callable's failure: a code,
// and a message meant for the user unless the code is INTERNAL.
package com.google.firebase.functions;

public class FirebaseFunctionsException extends Exception {
    /**
     * Firebase's enum also has OK and UNAVAILABLE.
     */
    public enum Code {
        INVALID_ARGUMENT,
        NOT_FOUND,
        UNAUTHENTICATED,
        INTERNAL
    }

    private final Code code;

    FirebaseFunctionsException(String message, Code code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
