/*
 * Keeps four fixed literal ids and three ids from the generated R.xml class; despite the class
 * name, the named fields are XML resource ids, not plurals.
 */
package app.resid;

public abstract class PluralsIds {
    public static int plurals1 = 2132148232;
    public static int plurals2 = 2132148233;
    public static int plurals3 = 2132148234;
    public static int plurals4 = 2132148235;

    public static int editorSettings = com.solrozo.qcm.R.xml.editor_settings;
    public static int mainSettings = com.solrozo.qcm.R.xml.main_settings;
    public static int playerSettings = com.solrozo.qcm.R.xml.player_settings;
}
