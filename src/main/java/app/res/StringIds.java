package app.res;

public abstract class StringIds {

    /**
     * This is not final, so any assignment changes the id every reader sees.
     */
    public static int titleId = 2131165292;
}
