/*
 * Runs once the confirmed import has been saved. It posts the owner's badge-and-debit task after
 * 500 ms, then starts a new thread running QcmIndexRefresher, which syncs each imported question
 * with the session.
 */
package app.editor.session;

import promise.Promise;

import com.android.quasatro.creator.entities.ImportResult;

class ImportSavedListener implements Promise.PromiseCallback {

    final ImportConfirmListener confirmListener;
    final ImportResult importResult;

    ImportSavedListener(ImportConfirmListener listener, ImportResult result) {
        this.confirmListener = listener;
        this.importResult = result;
    }

    @Override
    public void onPromise(Object result) {
        onImportSaved((Void) result);
    }

    public void onImportSaved(Void result) {
        ImportConfirmListener listener = confirmListener;
        listener.owner.postDelayed(listener.refreshTask, 500);

        Thread asyncIndexRefresh = new Thread(new QcmIndexRefresher(this));
        asyncIndexRefresh.start();
    }
}
