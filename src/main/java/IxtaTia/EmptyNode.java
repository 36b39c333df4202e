package IxtaTia;

/**
 * A result node without columns: an operation that has nothing to return pushes one.
 */
public class EmptyNode extends DocumentKey {
}
