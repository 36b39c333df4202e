package IxtaTia;

/**
 * A value bound to a parameter of an ElementProcessor.
 */
interface ParameterValue {
}
