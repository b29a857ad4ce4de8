/*
 * Lets a component expose and replace a Disposition, an immutable pair of a layout value and a
 * column count.
 */
package com.solrozo.qcm.interfaces;

public interface Disposable {

    Disposition getDisposition();

    void setDisposition(Disposition disposition);

    public static class Disposition {

        public final int layout;
        public final int columnCount;

        public Disposition(int layout, int columnCount) {
            this.layout = layout;
            this.columnCount = columnCount;
        }
    }
}
