/*
 * One fixed id plus two ids copied from R.anim entries.
 */
package app.resid;

public abstract class AttrIds {
    public static int attr1 = 2130771980;

    public static int fadeIn = com.solrozo.qcm.R.anim.fade_in;
    public static int highlight = com.solrozo.qcm.R.anim.highlight;
}
