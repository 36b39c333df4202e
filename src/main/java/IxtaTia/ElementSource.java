package IxtaTia;

/**
 * Where an ElementProcessor takes its elements from.
 */
interface ElementSource {
}
