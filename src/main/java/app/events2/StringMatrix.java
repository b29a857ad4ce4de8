/*
 * Holds a rows-by-cols grid of strings addressed from 1, with a text form such as "[a,b;c,d]". The
 * inner MatrixText converts both ways: format writes cells row by row, and parse checks the text
 * and builds a new matrix. toString and the String constructor both delegate to it.
 */
package app.events2;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class StringMatrix {
    class MatrixText {
        boolean flag = false;

        /**
         * Cells are joined as they are, with ',' between cells and ';' between rows. A null cell
         * prints as "null".
         */
        String format(StringMatrix m) {
            String key = "";
            for (int i = 1; i <= m.rows; i++) {
                for (int j = 1; j <= m.cols; j++) {
                    key = key + m.getCell(i, j);
                    if (j < m.cols) {
                        key = key + ",";
                    }
                }
                if (i < m.rows) {
                    key = key + ";";
                }
            }
            return "[" + key + "]";
        }

        // Parses text like "[a,b;c,d]"; cells are separated by ',' and rows by ';'.
        StringMatrix parse(String s) {
            List<String> lt = new ArrayList<String>();
            String data = "";
            char[] carr = s.toCharArray();
            int i;
            int semis = 0;
            int firstRowCommas = 0;
            int sep = 0;
            int commas = 0;
            int rowCommas = 0;
            boolean h = false;
            // The first and last characters are skipped here; only after the matrix is built are
            // they checked to be brackets.
            for (i = 1; i <= carr.length - 2; i++) {
                char cx = carr[i];
                if (cx == ',') {
                    lt.add(data);
                    ++commas;
                    ++rowCommas;
                    ++sep;
                    // Until the first ';' this counts the first row's commas, which every later
                    // row must match at its ';' and at the end.
                    if (!h) {
                        ++firstRowCommas;
                    }
                    data = "";
                } else if (cx == ';') {
                    if (rowCommas != firstRowCommas) {
                        return null;
                    }
                    rowCommas = 0;
                    lt.add(data);
                    ++semis;
                    ++sep;
                    data = "";
                    h = true;
                } else {
                    data += carr[i];
                }
            }
            if (rowCommas != firstRowCommas) {
                return null;
            }

            // Example "[a,b;c,d]": semis 1, sep 3 and firstRowCommas 1 give rows 2 and total 4,
            // and (1+1)*2 = 4 passes.
            int rows = semis + 1;
            int total = sep + 1;
            if ((firstRowCommas + 1) * rows != total && semis != 0 && commas != 0) {
                return null;
            }
            // The last cell has no trailing separator, so it is added after the loop.
            lt.add(data);
            String[] gh = new String[total];
            for (i = 0; i < lt.size(); i++) {
                gh[i] = lt.get(i);
            }
            // With rows 2 and total 4, cols is 2, and the flat list fills the grid row by row.
            int cols = total / rows;
            int p = 0;
            StringMatrix m = new StringMatrix(rows, cols);
            for (i = 1; i <= rows; i++) {
                for (int j = 1; j <= cols; j++) {
                    m.setCell(i, j, String.valueOf(gh[p]));
                    ++p;
                }
            }
            // Empty text and text without both outer brackets return null even after the grid has
            // been built.
            if (carr.length > 0 && !(carr[0] != '[' || carr[carr.length - 1] != ']')) {
                return m;
            }
            return null;
        }
    }

    String[][] data;
    int rows;
    int cols;

    public StringMatrix(int rows, int cols) {
        this.data = (String[][]) Array.newInstance(String.class, new int[]{rows, cols});
        this.rows = rows;
        this.cols = cols;
    }

    public StringMatrix(String s) {
        // If parse returns null, reading mx throws a NullPointerException.
        StringMatrix mx = new MatrixText().parse(s);
        this.data = mx.data;
        this.rows = mx.rows;
        this.cols = mx.cols;
    }

    public String getCell(int r, int c) {
        // Indices are 1-based, so (1,1) is data[0][0]; indices outside the grid throw
        // ArrayIndexOutOfBoundsException.
        return this.data[r - 1][c - 1];
    }

    public Integer getNumber(int r, int c) {
        double v = Double.NaN;
        try {
            v = Double.valueOf(this.data[r - 1][c - 1]).doubleValue();
        } catch (Exception e) {
        }
        // An unparseable cell leaves NaN, and (int) NaN is 0. Fractions truncate toward zero:
        // "2.7" gives 2 and "-2.7" gives -2.
        return Integer.valueOf((int) v);
    }

    public void setCell(int r, int c, String v) {
        this.data[r - 1][c - 1] = v;
    }

    @Override
    public String toString() {
        return new MatrixText().format(this);
    }
}
