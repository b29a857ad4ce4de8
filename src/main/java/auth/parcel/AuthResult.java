/*
 * Holds the outcome of a sign-in: token, email, server auth code, scopes, Google account and
 * pending intent, all fixed at construction. equals and hashCode cover the same six fields.
 * writeToParcel writes those fields under ids 1 to 6, between the calls to c_2.a and c_2.b.
 */
package auth.parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;

import java.util.List;

import w3.a_2;
import w3.c_2;

public final class AuthResult extends a_2 {
    public static final Parcelable.Creator<AuthResult> CREATOR = new AuthResultCreator();

    private final String token, email, serverAuthCode;
    private final List scopes;
    private final PendingIntent pendingIntent;
    private final GoogleSignInAccount account;

    public AuthResult(String token, String email, String serverAuthCode, List scopes, GoogleSignInAccount account, PendingIntent pendingIntent) {
        this.token = token;
        this.email = email;
        this.serverAuthCode = serverAuthCode;
        // Scopes must be non-null, because Preconditions.checkNotNull throws NullPointerException
        // otherwise; every other argument may be null.
        this.scopes = (List) Preconditions.checkNotNull(scopes);
        this.pendingIntent = pendingIntent;
        this.account = account;
    }

    @Override
    public boolean equals(Object o) {
        // Also rejects null, since instanceof is false for it.
        if (!(o instanceof AuthResult))
            return false;

        AuthResult authResult = (AuthResult) o;
        // Objects.equal treats two nulls as equal, so results with the same missing fields compare
        // equal.
        return Objects.equal(token, authResult.token) &&
                Objects.equal(email, authResult.email) &&
                Objects.equal(serverAuthCode, authResult.serverAuthCode) &&
                Objects.equal(scopes, authResult.scopes) &&
                Objects.equal(pendingIntent, authResult.pendingIntent) &&
                Objects.equal(account, authResult.account);
    }

    public String getEmail() {
        return email;
    }

    public List getScopes() {
        return scopes;
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals. A new field must go into both methods so that equal
        // results keep hashing alike.
        return Objects.hashCode(token, email, serverAuthCode, scopes, pendingIntent, account);
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public String getToken() {
        return token;
    }

    public GoogleSignInAccount getAccount() {
        return account;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int header = c_2.a(parcel);
        // These ids are the keys a reading creator switches on, so renumbering one breaks reading
        // of parcels that use the old number.
        c_2.E(parcel, 1, this.getToken(), false);
        c_2.E(parcel, 2, this.getEmail(), false);
        c_2.E(parcel, 3, this.serverAuthCode, false);
        c_2.G(parcel, 4, this.getScopes(), false);
        c_2.C(parcel, 5, this.getAccount(), flags, false);
        c_2.C(parcel, 6, this.getPendingIntent(), flags, false);
        c_2.b(parcel, header);
    }
}
