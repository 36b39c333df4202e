package IxtaTia;

/**
 * A DER element that cannot be written.
 */
class CodecException extends Exception {
}
