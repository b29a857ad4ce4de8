package app.editor.session;

/**
 * When run, removes its controller from the registry's controllers. It touches nothing else.
 */
class ActivityRegistry$RemoveItemTask implements Runnable {
    final ActivityRegistry registry;
    final ProjectMenuController controller;

    ActivityRegistry$RemoveItemTask(ActivityRegistry registry, ProjectMenuController controller) {
        this.registry = registry;
        this.controller = controller;
    }

    @Override
    public void run() {
        registry.controllers.remove(this.controller);
    }
}
