/*
 * Implements ProjectAdapter by keeping the Context passed to its constructor; it defines no other
 * members.
 */
package app.defaults;

import android.content.Context;

import app.contract.ProjectAdapter;

public class DefaultProjectAdapter implements ProjectAdapter {
    final Context context;

    public DefaultProjectAdapter(Context context) {
        this.context = context;
    }
}
