package app.zalmerel;

/**
 * How a package list is laid out: the row layout and the number of grid columns. A span count of
 * 0 or less gives a plain vertical list.
 */
public class LayoutSpec {
    public final int layoutRes;
    public final int spanCount;

    public LayoutSpec(int layoutRes, int spanCount) {
        this.layoutRes = layoutRes;
        this.spanCount = spanCount;
    }
}
