package app.resources;

/**
 * Non-final statics read at run time; values rise from layoutA to layoutI.
 */
public abstract class LayoutIds {
    public static int layoutA = 2131492900;

    public static int layoutB = 2131492914;

    public static int layoutC = 2131492919;

    public static int layoutD = 2131493031;

    public static int layoutE = 2131493076;

    public static int layoutF = 2131493176;

    public static int layoutG = 2131493178;

    public static int layoutH = 2131493179;

    public static int layoutI = 2131493180;


}
