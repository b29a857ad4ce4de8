package app.contracts;

/**
 * A screen that handles the in-app links of its pages, such as "projectPage", "#refresh" or a
 * "settings:" route.
 */
public interface LinkHost {
    void handleLink(String action);
}
