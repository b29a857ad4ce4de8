package screens;

/**
 * The steps of base.BaseActivity under the names the editor screen gives them: views, then
 * components, then the drawer, then listeners once the content view is set; the content is
 * loaded when creation completes.
 */
public abstract class BaseActivity extends base.BaseActivity {

    protected void initViews() {
    }

    protected void initComponents() {
    }

    protected void initDrawer(DrawerControl drawerControl) {
    }

    protected void initListeners() {
    }

    protected void initContent() {
    }

    @Override
    protected void findViews() {
        initViews();
    }

    @Override
    protected void setupToolbar() {
        initComponents();
    }

    @Override
    protected void setupDashboard(DrawerControl drawerControl) {
        initDrawer(drawerControl);
    }

    @Override
    protected void bindViews() {
        initListeners();
    }

    @Override
    protected void loadData() {
        initContent();
    }

    public DrawerControl getDrawer() {
        return getDrawerControl();
    }
}
