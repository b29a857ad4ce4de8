/*
 * Keeps static, named arrays of int ids, with each element's position marked in a comment so that
 * code can pick an id by index.
 */
package app.res;

public abstract class StyleableIds {

    public static int attrIndex;

    /**
     * Elements are addressed by position, so inserting or removing one shifts every later index;
     * the arrays are public and mutable.
     */
    public static int mainAttrs[] = {
          /*0*/  16843173,
          /*1*/  16843551,
          /*2*/  16844359,
          /*3*/  2130968632,
          /*4*/  2130969322
    };

    public static int layoutAttrs[] = {
          /*0*/  2130969066
    };

    public static int themeAttrs[] = {
          /*0*/  2130969172,
          /*1*/  2130969173,
          /*2*/  2130969174,
          /*3*/  2130969175,
          /*4*/  2130969176,
          /*5*/  2130969177,
          /*6*/  2130969178
    };

    public static int textAttrs[] = {
          /*0*/  16844082,
          /*1*/  16844083,
          /*2*/  16844095,
          /*3*/  16844143,
          /*4*/  16844144,
          /*5*/  2130969170,
          /*6*/  2130969179,
          /*7*/  2130969180,
          /*8*/  2130969181,
          /*9*/  2130969993
    };

    public static int colorAttrs[] = {
            /*0*/  16843165,
            /*1*/  16843166,
            /*2*/  16843169,
            /*3*/  16843170,
            /*4*/  16843171,
            /*5*/  16843172,
            /*6*/  16843265,
            /*7*/  16843275,
            /*8*/  16844048,
            /*9*/  16844049,
            /*10*/  16844050,
            /*11*/  16844051,
    };


    /**
     * Element 0 holds the same value as element 0 of mainAttrs.
     */
    public static int extraAttrs[] = {
          /*0*/  16843173,
          /*1*/  16844052,
    };

}
