package IxtaTia;

/**
 * The name of a property, matched without regard to case.
 */
final class PropertyKey {
    private final String name;

    PropertyKey(String name) {
        this.name = name;
    }

    public boolean matches(String name) {
        // A null argument never matches; equalsIgnoreCase returns false for null.
        return this.name.equalsIgnoreCase(name);
    }
}
