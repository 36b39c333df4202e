package IxtaTia;

/**
 * An element made ready to run by an ElementProcessor.
 */
interface PreparedElement {
}
