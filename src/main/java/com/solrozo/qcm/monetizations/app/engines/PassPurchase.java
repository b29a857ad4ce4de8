/*
 * Background task that spends premium points on a timed pass and returns the resulting licence.
 * compute reads the point cost, which the featurePointCost configuration bundle may override, and
 * throws IllegalAccessException when the balance is below it. Otherwise it calls
 * AccessManager.observeValue with the cost; on success purchasePass creates an activation licence
 * that expires after the encoded number of days. completePurchase then stores the licence in the
 * Holder and releases the latch that compute waits on for up to 30 seconds.
 */
package com.solrozo.qcm.monetizations.app.engines;

import promise.Promise;

import app.util.Holder;

import background.BackgroundTask;

import com.solrozo.qcm.monetizations.core.AccessManager;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.SecureStorage;
import com.solrozo.qcm.utils.UriHelper;
import com.quasatro.core.utils.Bundle;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tasks.Task;

import app.util2.StringUtils2;

class PassPurchase extends BackgroundTask<Entitlement> {



    @Override
    protected Entitlement compute(Task.TaskContext value) throws Exception {

        Bundle config = Monetizer.configuration.getBundle("featurePointCost") ;

        int featureViewCost = StringUtils2.stringToInt(SecureStorage.decode("1N6TA=")) ;

        if(config != null)
            featureViewCost = config.getInt(SecureStorage.decode("4dGVt3cG92yY4XJ5X2zF8fZGF5X2x9pY2VuY2U="), featureViewCost);

        int duration = StringUtils2.stringToInt(SecureStorage.decode("2MQ4=="));
        String source = SecureStorage.decode("IcHJlbWl1bCS1w8b2ludHM=");

        if(AccessManager.getInstance().getAmount() >= featureViewCost){
            // compute runs off the main thread, so it blocks on this latch until either the
            // licence callback or the error callback counts it down.
            CountDownLatch cdl = new CountDownLatch(1) ;
            Holder answer = new Holder();

            AccessManager.getInstance().observeValue(featureViewCost)
                    .then(amount -> this.purchasePass(duration, source, answer, cdl, (Double) amount))

                    .catchError(new Task.Callback<Throwable>() {
                        @Override
                        public void onPromise(Throwable throwable) {
                            cdl.countDown();
                        }
                    });
            // The await result is ignored; a timeout or an error shows up as an empty Holder
            // below.
            cdl.await(30, TimeUnit.SECONDS);
            // no licence was delivered before the wait ended
            if(answer.isEmpty()){
                throw new NullPointerException();
            }
            return (Entitlement) answer.getValue() ;
        }
        throw new IllegalAccessException();

    }

    private void purchasePass(int duration, String source, Holder answer, CountDownLatch cdl, Double newAmount) {
        Calendar expiresCal = new GregorianCalendar();
        // Expiry is now plus duration days, with Calendar rolling over into later months and
        // years.
        expiresCal.add(Calendar.DAY_OF_MONTH, duration);

        LicenceManager m = LicenceManager.getInstance() ;
        // The product id embeds the duration, for example a duration of 7 gives pm_pass_d_7.
        Promise e = m.createLicenceAt(Entitlement.TYPE_ACTIVATION, UriHelper.decodeBase64("cmV3YXJkZWQ="), "pm_pass_d_" + duration, expiresCal.getTime(), new SourceParams(this, source));
        e.onSettled(q -> completePurchase(answer, cdl, (Promise.PromiseResult) q));
    }

    private static void completePurchase(Holder answer, CountDownLatch cdl, Promise.PromiseResult q) {
        // The result is read as a map keyed by licence type, and only the activation entry is
        // kept.
        answer.setValue(q.getResult() != null ? (Entitlement) ((HashMap) q.getResult()).get(Entitlement.TYPE_ACTIVATION) : null);
        cdl.countDown();
    }

}
