/*
 * Holds a set of glyph lookup arrays together with the unsigned byte range they cover, and gives
 * value-based equality and hashing over the range and the contents of every array.
 */
package glyphs;

import equality.ArrayEquality;
import hashing.ArrayHashing;

public class GlyphTable {
    private short[] values;
    private short[][][] planes, altPlanes;
    private short[][] rows;
    private int start,end,length;
    public GlyphTable(byte start, byte end, short[][][] planes, short[][][] altPlanes, short[][] rows, short[] values){
        // Masking with 0xFF reads the bytes as unsigned, so (byte)-1 becomes 255 and a range never
        // starts below 0.
        this.start=start&0xFF;
        this.end=end&0xFF;
        // Example: start 0x20 and end 0x7F give length 95; an end below the start gives a negative
        // length.
        this.length=this.end-this.start;
        // The arrays are kept by reference, and the getters return those same arrays.
        this.planes=planes;
        this.altPlanes=altPlanes;
        this.rows=rows;
        this.values=values;
    }
    public short[][][] getPlanes(){
        return planes;
    }
    public short[][][] getAltPlanes(){
        return altPlanes;
    }
    public short[] getValues(){
        return values;
    }
    public short[][] getRows(){
        return rows;
    }

    public int getLength() {
        return length;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj==null || !(obj instanceof GlyphTable))
            return false;
        GlyphTable table=(GlyphTable)obj;
        // Compares array contents rather than references, so two tables built from equal copies
        // are equal.
        return start==table.getStart()&&end==table.getEnd()&&length==table.getLength()&&ArrayEquality.equals3d(planes,table.getPlanes())
                &&ArrayEquality.equals3d(altPlanes,table.getAltPlanes())&&ArrayEquality.equals2d(rows,table.getRows())&&ArrayEquality.equals1d(values,table.getValues());
    }

    public int getStart() {
        return start;
    }
    public int getEnd(){
        return end;
    }

    @Override
    public int hashCode() {
        // Mixes every field compared by equals with a multiplier of 37, letting the int overflow.
        int hc=start;
        hc=hc*37+end;
        hc=hc*37+length;
        hc=hc*37+ArrayHashing.hash3d(planes);
        hc=hc*37+ArrayHashing.hash3d(altPlanes);
        hc=hc*37+ArrayHashing.hash2d(rows);
        hc=hc*37+ArrayHashing.hash1d(values);
        return hc;
    }
}
