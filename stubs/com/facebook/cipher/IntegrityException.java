// Stand-in for Facebook Conceal's IntegrityException: a ciphertext whose authentication tag does not
// match (wrong key, wrong entity or altered data).
package com.facebook.cipher;

import java.io.IOException;

public class IntegrityException extends IOException {
    public IntegrityException(String message, Throwable cause) {
        super(message, cause);
    }
}
