/*
 * Declares one method that accepts a byte array and returns nothing.
 */
package vert.vcom;

public interface WriteToPort {

    public void write(byte[] buffer);
}
