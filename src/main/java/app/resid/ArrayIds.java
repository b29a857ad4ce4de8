/*
 * Keeps seven fixed integer ids plus three ids read from the generated R.raw class; every field is
 * non-final, so any caller can overwrite it.
 */
package app.resid;

public abstract class ArrayIds {
    public static int array1 = 2131886080;
    public static int array2 = 2131886081;
    public static int array3 = 2131886082;
    public static int array4 = 2131886083;
    public static int array5 = 2131886086;
    public static int array6 = 2131886089;
    public static int array7 = 2131886091;

    public static int database = com.solrozo.qcm.R.raw.database;
    public static int demo = com.solrozo.qcm.R.raw.demo;
    public static int termsDocument = com.solrozo.qcm.R.raw.terms_document;
}
