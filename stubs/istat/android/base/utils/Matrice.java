package istat.android.base.utils;

/**
 * Stands in for istat.android.base's Matrice: a small matrix of numbers read by 1-based row and column.
 */
public class Matrice {
    private final double[][] values;

    public Matrice(int rows, int columns) {
        values = new double[rows][columns];
    }

    public int getRowCount() {
        return values.length;
    }

    public int getColumnCount() {
        return values.length > 0 ? values[0].length : 0;
    }

    public double getmij(int i, int j) {
        return values[i - 1][j - 1];
    }

    public int getmijint(int i, int j) {
        return (int) values[i - 1][j - 1];
    }

    public void setmij(int i, int j, double value) {
        values[i - 1][j - 1] = value;
    }
}
