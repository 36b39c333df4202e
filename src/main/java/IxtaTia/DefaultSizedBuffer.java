/*
 * SizedBuffer that starts with a capacity of 10.
 */
package IxtaTia;

class DefaultSizedBuffer extends SizedBuffer {
    public DefaultSizedBuffer() {
        this.setCapacity(10);
    }
}
