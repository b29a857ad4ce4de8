/*
 * Looks up a per-install record in Firebase Realtime Database and credits the premium access
 * balance based on the outcome. startLoading issues one read with a 15-second main-thread timeout.
 * An existing record credits one amount at once. A missing record triggers writeSyncRecord, whose
 * completion credits an amount chosen by whether the write failed or a rewarded ad is loaded.
 * chargeAccount adds the reward through AdManager and reports success, error and completion
 * through the Task callbacks. The handler and dbReference are shared by the read listener, the
 * timeout and the write.
 */
package com.solrozo.qcm.monetizations.app.engines;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import tasks.Task;

import android.os.Handler;
import android.os.Looper;

import com.solrozo.qcm.monetizations.core.AccessManager;
import com.solrozo.qcm.monetizations.core.AdManager;
import com.solrozo.qcm.monetizations.core.SecureStorage;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;

import app.util2.StringUtils2;

class FirebaseLoader extends Task {

    /**
     * Set in startLoading and used by writeSyncRecord and onTimeout, so those run only after
     * startLoading has assigned it.
     */
    DatabaseReference dbReference;

    private static void forwardError(FirebaseLoader firebaseLoader, Throwable throwable) {
        firebaseLoader.notifyError(throwable);
    }


    private void onSuccess(Void amount) {
        notifyCompleted();
    }


    /**
     * Completion callback of setValue: its first argument is non-null when the write failed, and
     * that choice picks which encoded amount is credited.
     */
    private void onRemoteResult(DatabaseError snapshot, DatabaseReference dbError) {

        if (snapshot != null) {
            chargeAccount("1M3g==");
        } else {
            chargeAccount(Monetizer.hasRewardedAdLoaded() ? "4MzA=2" : "2MTFU=");
        }
    }

    private void applyBalanceDelta(double oldAmount, Double newAmount) {
        double delta = newAmount - oldAmount;
        // Reports the old balance only when the balance grew and was positive before, otherwise 0;
        // for example old 5 and new 8 give 5, while old 0 and new 8 give 0.
        notifySuccess(delta > 0 && oldAmount > 0 ? oldAmount : 0);

    }

    void writeSyncRecord() {
        // Writes the current time and a fixed number under this install's node; onRemoteResult
        // runs once the write finishes.
        dbReference.setValue(new LinkedHashMap<String, Object>() {
            {
                put(SecureStorage.decode("1d5GltZX7N0YW1w"), System.currentTimeMillis());
                put(SecureStorage.decode("5dmVyc42lvb2kN4vZGU5="), 159);
            }
        }, this::onRemoteResult);


    }

    private void onTimeout(ValueEventListener value) {
        // Detaching the listener keeps a late answer from crediting the account after the task has
        // already reported failure.
        dbReference.removeEventListener(value);
        notifyError(new SocketTimeoutException("The request took too many time to complete."));
    }

    @Override
    protected void startLoading(Task.TaskContext taskContext) {
        Handler handler = new Handler(Looper.getMainLooper());
        // The node is keyed by the TrialManager instance id, so each install reads and writes its
        // own record.
        DatabaseReference ref = dbReference = FirebaseDatabase.getInstance().getReference(SecureStorage.decode("7L3Jld2F2yZ7HMvd2Vs5Y29tZ5Q==")).child(TrialManager.getInstance().getInstanceId());
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError snapshot) {
                // Cancels the pending timeout so it does not report a second error.
                handler.removeCallbacksAndMessages(null);
                notifyFailed(snapshot.toException());
            }

            @Override
            public void onDataChange(DataSnapshot err) {
                handler.removeCallbacksAndMessages(null);
                if (err.exists()) {
                    chargeAccount("3Mg=2=");
                } else {
                    writeSyncRecord();
                }
            }
        };
        ref.addListenerForSingleValueEvent(listener);
        // give up when the database does not answer in time
        handler.postDelayed(() -> onTimeout(listener), 15000);
    }

    void chargeAccount(String s) {
        AdManager adManager = AdManager.getInstance();

        // The balance before crediting is captured so applyBalanceDelta can compare it with the
        // amount the credit resolves to.
        double oldAmount = adManager.getRewardValue(AccessManager.PREMIUM_ACCESS_KEY);
        adManager.addRewardItem(AccessManager.PREMIUM_ACCESS_KEY, StringUtils2.toDouble(SecureStorage.decode(s)), SecureStorage.decode("3d2X9eN85r4LJ5=="))
                .then(amount -> this.applyBalanceDelta(oldAmount, (Double) amount))
                .onError(error -> forwardError(FirebaseLoader.this, (Throwable) error)).onComplete(task -> onSuccess((Void) null));
    }

}
