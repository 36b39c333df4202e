package IxtaTia;

/**
 * What an ElementProcessor prepares an element from.
 */
interface ElementDefinition {
}
