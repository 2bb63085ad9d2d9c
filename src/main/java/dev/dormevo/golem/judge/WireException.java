package dev.dormevo.golem.judge;

/** A judge message that does not read: truncated, or a count out of bounds. */
final class WireException extends RuntimeException {

    /**
     * Unchecked, so every WireIn reader can throw it without a throws clause.
     */
    WireException(String message) {
        super(message);
    }
}
