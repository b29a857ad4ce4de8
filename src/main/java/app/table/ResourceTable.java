/*
 * Base for tables that hold a short array, a byte array, a scale, an enabled flag and a label, all
 * set by the constructor and read through getters.
 */
package app.table;

public abstract class ResourceTable {

    protected short[] shorts;

    protected byte[] bytes;

    protected float scale;

    protected boolean enabled;

    protected String label;

    /**
     * The arrays are stored as given, so later changes made by the caller through its own
     * references show through the getters.
     */
    public ResourceTable(short[] shorts, byte[] bytes, float scale, boolean enabled, String label) {

        this.shorts = shorts;
        this.bytes = bytes;
        this.scale = scale;
        this.enabled = enabled;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    // The key is read as an unsigned byte.
    public short getShort(byte key) {
        // For example, key (byte) -1 masks to 255, so shorts needs 256 elements for every byte key
        // to be valid.
        return shorts[key & 0xff];
    }


    public byte getByte(int key) {
        // The key is used as is, so a negative or too-large key throws
        // ArrayIndexOutOfBoundsException.
        return bytes[key];
    }

    public float getScale() {
        return scale;
    }

}
