/*
 * Carries a version, a mode, a name and an Android account across a parcel as one safe-parcel
 * object with field ids 1 to 4, which AccountRequestCreator reads back by the same ids. The
 * constructor fills a missing account from a non-empty name, so a request can be built from a name
 * alone.
 */
package app.accountdata;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class AccountRequest extends AbstractSafeParcelable{
    final int version;
    int mode;
    String name;
    Account account;

    AccountRequest(int version, int mode, String name, Account account){
        this.version = version;
        this.mode = mode;
        this.name = name;
        // Without an account, a Google account is derived from the name.
        if(account == null && !TextUtils.isEmpty(name))
            this.account = new Account(name, "com.google");
        else
            this.account = account;
    }

    public static final Parcelable.Creator<AccountRequest> CREATOR = (Parcelable.Creator<AccountRequest>)new AccountRequestCreator();
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The header start is kept so finishObjectHeader can record the object's length, which the
        // reader's validateObjectHeader uses to find where the fields end.
        final int parcelStart = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, version);
        SafeParcelWriter.writeInt(out, 2, mode);
        SafeParcelWriter.writeString(out, 3, name, false);
        SafeParcelWriter.writeParcelable(out, 4, account, flags, false);
        SafeParcelWriter.finishObjectHeader(out, parcelStart);
    }
}
