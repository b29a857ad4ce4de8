package app.auth.scope;

import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

/**
 * Orders Scope objects by their scope URI strings. Any other argument type throws
 * ClassCastException.
 */
public final class ScopeComparator implements Comparator {
    /**
     * Single shared instance; the constructor is private.
     */
    public static final ScopeComparator INSTANCE = new ScopeComparator();

    private ScopeComparator() {}

    @Override
    public final int compare(Object first, Object second) {
        Scope firstScope = (Scope) first;
        Scope secondScope = (Scope) second;
        // unused; only read for loading GoogleSignInAccount
        Parcelable.Creator creator = GoogleSignInAccount.CREATOR;
        return firstScope.getScopeUri().compareTo(secondScope.getScopeUri());
    }
}
