/*
 * Generates licence activation codes and registers them in a Firebase Realtime Database. generate
 * hands its arguments to a GenerateCodesTask on the activation task executor. The task either
 * takes given codes or reserves a block of numbers by raising the codeCount counter and turning
 * each number into a code with buildCode. registerCodes then builds one ActivationCode per code,
 * each wrapping an encoded entitlement, and writes the whole batch under codeRegistry/codes in a
 * single update before it reports success or failure to the task's listeners.
 */
package com.solrozo.qcm.monetizations.app.engines;

import tasks.Task;
import tasks.TaskManager;

import app.callback.Callback2;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.utils.TextCodec;
import com.solrozo.qcm.utils.UriHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import crypto.CipherUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public abstract class LicenceCodeGenerator {

    public static class GenerateCodesTask extends Task{

        private static String concat(String left, String right){
            return left + right;
        }

        @Override
        protected void onRun(TaskContext context) {
            // Arguments are read by position and must match the order startGeneration passes them:
            // database, entitlement, expiration, code length, code count, given codes, builder. A
            // missing length defaults to 4 and a missing count to 5.
            FirebaseDatabase rootRef = (FirebaseDatabase) context.getArgument(0);
            Entitlement entitlement = (Entitlement) context.getArgument(1);
            Long expirationDate = context.getTypedArgument(2, Long.class);
            int codeLength = context.hasArgument(3) ? context.getInt(3) : 4;
            int requestedCode = context.hasArgument(4) ? context.getInt(4) : 5;
            List givenCodes = context.hasArgument(5) ? (List) context.getArgument(5) : null;
            ActivationCodeManager.ActivationCodeBuilder codeBuilder = context.hasArgument(6) ? context.getArgumentOrDefault(6, ActivationCodeManager.ActivationCodeBuilder.class, new ActivationCodeManager.ActivationCodeBuilder()) : new ActivationCodeManager.ActivationCodeBuilder();
            // A negative expiresAt on the entitlement marks a lifetime licence, which selects the
            // seed-licence encryption in registerCodes.
            boolean lifeTime = entitlement.expiresAt < 0;
            if (requestedCode == 0) {
                throw new IllegalArgumentException("The requestedCode count should be upper than 0");
            }
            Callback2 registerCodes = codeList -> registerCodes(codeBuilder, expirationDate, entitlement, lifeTime, rootRef, (List) codeList);
            if(givenCodes == null || givenCodes.isEmpty()){
                fetchCodeCount(requestedCode, rootRef, codeLength, registerCodes);
            }
            else{
                registerCodes.onComplete(givenCodes);
            }
        }

        private void registerCodes(ActivationCodeManager.ActivationCodeBuilder codeBuilder, Long expirationDate, Entitlement oEntitlement, final boolean lifeTime, FirebaseDatabase rootRef, final List giventCodes){
            // The raw-licence mode is decided once, from the builder as passed in, before the loop
            // starts setting fields on it. The same builder is reused for every code, so each
            // field that must differ per code is set again in each pass.
            boolean returnRawLicence = codeBuilder.rawLicenceString != null;
            codeBuilder.setUsageCount(0);
            if(expirationDate != null){
                codeBuilder.setExpiresAt(expirationDate);
            }
            HashMap codeMap = new HashMap();
            List<ActivationCodeManager.ActivationCode> codeList = new ArrayList<>();
            CipherUtils cipherUtils = new CipherUtils();
            cipherUtils.setScope("qcm_licence_store");
            for (String code : (List<String>)giventCodes){
                try{
                    Entitlement.EntitlementBuilder licenceBuilder = oEntitlement.toBuilder().putExtra("passCode", code);
                    if(!oEntitlement.getBundle().containsKey("orderId")){
                        licenceBuilder.putExtra("orderId", "A-CODE:"+code);
                    }
                    // Newlines are stripped from the entitlement text before it is encoded and
                    // possibly encrypted.
                    String licenceData = licenceBuilder.build().toString().replaceAll("\n", "");
                    licenceData = TextCodec.encode(licenceData);
                    codeBuilder.setValue(code);
                    codeBuilder.setCreatedAt(System.currentTimeMillis());
                    // The seed licence is cleared before the builder is built for the key, so a
                    // previous code's seed never enters this code's key.
                    codeBuilder.setSeedLicence(null);
                    if(lifeTime){
                        // Lifetime licences are keyed on the sorted field values of the code itself
                        String secretKey = ((java.util.Map<String, Object>) codeBuilder.build().toMap()).values().stream().filter(Objects::nonNull).map(o -> String.valueOf(o)).sorted().reduce("", LicenceCodeGenerator.GenerateCodesTask::concat);
                        // Example: if the code's non-null field values print as ABCD, 0 and 123,
                        // they sort to 0, 123, ABCD and join into the key 0123ABCD.
                        licenceData = cipherUtils.encrypt(licenceData, secretKey);
                        codeBuilder.setSeedLicence(licenceData);
                    }
                    else{
                        if(returnRawLicence){
                            codeBuilder.setRawLicence(licenceData);
                        }
                        else{
                            // Non-lifetime licences are encrypted with the signature of the code
                            // as it is built at this point.
                            licenceData = cipherUtils.encrypt(licenceData, codeBuilder.build().computeSignature());
                            codeBuilder.setEncryptedLicence(licenceData);
                        }
                    }
                    ActivationCodeManager.ActivationCode activationCode = codeBuilder.build();
                    codeList.add(activationCode);
                    // Codes are keyed by their value, so a duplicate code in the list overwrites
                    // its earlier map entry while codeList keeps both.
                    codeMap.put(activationCode.value, activationCode.toMap());
                }
                catch (Exception e){
                    e.printStackTrace();
                    // Any failure ends the whole batch. Nothing has been written yet, so no code
                    // from this run is registered.
                    notifyError(e);
                    return;
                }
            }
            // All codes are sent in one updateChildren call. Its completion either reports the
            // database error or hands the built codes to the success listeners.
            rootRef.getReference("codeRegistry").child("codes").updateChildren(codeMap, (databaseError, databaseReference) -> {
                if(databaseError != null){
                    notifyFailure(new ActivationCodeManager.ActivationException(databaseError));
                }
                else{
                    notifySuccess(codeList);
                }
            });
        }

        // Encodes the counter value and pads it with random characters up to codeLength
        static String buildCode(long j, int codeLength) {
            // The alphabet has 36 characters, the digits and then the upper-case letters. Each =
            // in the encoded number is replaced by a single random pick; the pick is made once per
            // call, so every = in one code gets the same character. A result already at or beyond
            // codeLength is returned without trimming.
            String[] digits = new String[]{"0","1","2","3","4","5","6","7","8","9","A",
                    "B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"
            };
            String str = TextCodec.encode(j + "");
            str = str.replaceAll("=", (String) UriHelper.pickRandom(digits));
            StringBuilder builder = new StringBuilder(str);
            while (builder.length() < codeLength) {
                builder.append((String) UriHelper.pickRandom(digits));
            }
            return builder.toString();
        }

        /**
         * Reserves i numbers by adding i to codeRegistry/info/codeCount and builds codes from the
         * new total downward. Example: with a stored count of 100 and i = 5, it writes 105 and
         * builds codes from 105, 104, 103, 102 and 101. When no number is stored, the count
         * becomes i and the codes come from i down to 1.
         */
        private void fetchCodeCount(final int i, final FirebaseDatabase rootRef, final int codeLength, final Callback2 onSuccess) {
            rootRef.getReference("codeRegistry").child("info").child("codeCount").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    notifyFailure(new ActivationCodeManager.ActivationException(databaseError));
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    final Object valueOf;
                    Object value = dataSnapshot.getValue();
                    if (value instanceof Number) {
                        valueOf = Long.valueOf(((Long) value).longValue() + ((long) i));
                    } else {
                        valueOf = Integer.valueOf(i);
                    }
                    HashMap value2 = new HashMap();
                    value2.put("codeCount", valueOf);
                    rootRef.getReference("codeRegistry").child("info").updateChildren(value2, (databaseError, databaseReference) -> {
                        List list = new ArrayList();
                        for (int index = 0; index < i; index++) {
                            list.add(buildCode(((Number) valueOf).longValue() - ((long) index), codeLength));
                        }
                        if (onSuccess != null) {
                            onSuccess.onComplete(list);
                        }
                    });
                }
            });
        }
    }

    private static GenerateCodesTask startGeneration(int requestedCode, Entitlement entitlement, Long endTime, Integer codeLength, List givenCodes, ActivationCodeManager.ActivationCodeBuilder activationCodeBuilder) {
        GenerateCodesTask task = new GenerateCodesTask();
        return (GenerateCodesTask)TaskManager.obtain(ActivationCodeManager.cacheName).executor().execute(task, ActivationCodeManager.getInstance().database, entitlement, endTime, codeLength, requestedCode, givenCodes, activationCodeBuilder);
    }

    public static GenerateCodesTask generate(int requestedCode, Entitlement withEntitlement, Long expirationDate, Integer codeLength, ActivationCodeManager.ActivationCodeBuilder codeBuilder){
        return startGeneration(requestedCode, withEntitlement, expirationDate, codeLength, null, codeBuilder);
    }
}
