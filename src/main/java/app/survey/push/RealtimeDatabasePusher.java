/*
 * Sends a survey copy sheet to a Firebase Realtime Database. push hands the order and callback to
 * a new RealtimeDatabaseProcess and returns it only when proceed reports true. execute fills empty
 * identity fields from the sheet, selects a Firebase database and writes the sheet as a new child
 * under the repository URI's path. Before writing, the sheet is turned into nested maps and lists
 * by reflection: toMap reads each field, and toFirebaseValue converts arrays, collections, maps
 * and other objects, calling toMap again for nested objects. Results come back through
 * notifySuccess, notifyError or notifyFailure.
 */
package app.survey.push;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.survey.core.engines.PushResult;
import com.quasatro.survey.core.entities.Form;
import com.quasatro.survey.core.entities.PushOrder;
import com.quasatro.survey.core.entities.Repository;
import com.quasatro.survey.core.interfaces.PushProcess;
import com.quasatro.survey.core.interfaces.Pusher;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import util.FieldUtils;
import com.google.firebase.database.DatabaseError;

public final class RealtimeDatabasePusher implements Pusher {
    Context context;

    public RealtimeDatabasePusher(Context context){
        this.context = context;
    }

    @Override
    public String getSupportedAccessType() {
        return "firebasedatabase";
    }

    @Override
    public PushProcess push(PushOrder order, Callback callback) {
        // A null return means proceed reported false, so callers must check for null before using
        // the process.
        PushProcessBase proc = new RealtimeDatabaseProcess();
        if(proc.proceed(order, callback))
            return  proc;
        return null;
    }

    private Object toPayload(CopySheet sheet) throws IllegalAccessException {
        HashMap payload = toMap(sheet);
        // toMap keys entries by field name, so this drops any createdAt field and stores the
        // millisecond value under createdAtMillisec instead.
        payload.remove("createdAt");
        payload.put("createdAtMillisec", sheet.getCreatedAtMillisec());
        return payload;
    }

    private static Object toFirebaseValue(Object value) throws IllegalAccessException{
        if(value == null) return  null;
        // Arrays, including primitive ones, are read element by element through reflection into a
        // List, so int[]{1, 2} becomes [1, 2] and then goes through the Collection branch below.
        if(value.getClass().isArray()){
            List items = new ArrayList();
            for(int i = 0; i < java.lang.reflect.Array.getLength(value); i++)
                items.add(java.lang.reflect.Array.get(value, i));
            value = items;
        }
        if(value instanceof Collection){
            List firebaseValues = new ArrayList();
            for(Object val: (Collection)value){
                // Each element is converted recursively, and a null element stays null in the
                // list.
                Object v = toFirebaseValue(val);
                firebaseValues.add(v);
            }
            return firebaseValues;
        }
        if(value instanceof Map){
           Map firebaseEntries = new LinkedHashMap();
           Map map = (Map)value;
            for(Object entry: map.entrySet()){
               // Keys are stringified, so an Integer key 3 is written as "3"; LinkedHashMap keeps
               // the source map's order.
               String key = ((Map.Entry)entry).getKey().toString();
               boolean plain = isPlainValue(((Map.Entry)entry).getValue());
               Object v = ((Map.Entry)entry).getValue();
               // Plain values are kept as they are. Anything else is converted through toFirebaseValue.
               if(!plain){
                   v = toFirebaseValue(v);
               }
               firebaseEntries.put(key, v);
            }
            return firebaseEntries;
        }
        // Any remaining object that is not plain is flattened into a field-name map by toMap.
        if(!isPlainValue(value))
            return toMap(value);

        return value;
    }

    private static boolean isPlainValue(Object value){
        // Null and any class whose canonical name contains java.lang, such as String, Integer or
        // Boolean, count as plain and are passed through unchanged.
        return value == null || value.getClass().isPrimitive() || value.getClass().getCanonicalName().contains("java.lang");
    }

    /**
     * Préparation de destination Map d'une instance de q'uil faut pousser sur firebase
     */
    static HashMap toMap(Object object) throws IllegalAccessException{
        HashMap mapValues = new HashMap();
        List<Field> fields = FieldUtils.getFields(object.getClass(), true, false);
        for(int i=0; i < fields.size(); i++){
            Field field = fields.get(i);
            // Needed so private fields can be read by field.get.
            field.setAccessible(true);
            Object value = field.get(object);
            // Each field value is converted by toFirebaseValue, so nested objects become nested
            // maps.
            mapValues.put(field.getName(), toFirebaseValue(value));
        }
        return mapValues;
    }

    class RealtimeDatabaseProcess extends PushProcessBase {
        private PushProcess.Error toError(PushOrder order, DatabaseError error){
            return new Error(error.getCode(), error.getMessage(),error.getDetails(), order);
        }

        private void writeSheet(com.google.firebase.database.FirebaseDatabase database, PushOrder order,  String basePath)
                throws IllegalAccessException {

            // push() creates a new child with a generated key under basePath, so every sheet gets
            // its own node instead of overwriting earlier ones; the listener runs once the write
            // completes.
            database.getReference(basePath).push().setValue(toPayload(order.getCopySheet()), new com.google.firebase.database.DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError error, com.google.firebase.database.DatabaseReference ref) {
                    if(error == null) {
                        RealtimeDatabaseProcess.this.notifySuccess(new PushResult(order));
                    } else
                        RealtimeDatabaseProcess.this.notifyError(toError(order, error));
                };
            });
        }

        @Override
        protected void execute(PushOrder order) {
            try {
                Repository repository = order.getRepository();
                Form identities = repository.getIdentities();
                CopySheet sheet = order.getCopySheet();
                // Each empty identity field takes the sheet's string extra of the same name;
                // fields with no such extra stay empty.
                for(Form.Field field: identities.getEmptyFields()){
                    String identity = sheet.getStringExtra(field.getName());
                    if(identity != null){
                        field.setValue(identity);
                    }
                }
                String uri = order.getRepository().getUri();
                String appName = repository.getName();
                // An empty repository name falls back to the application's package name as the
                // FirebaseApp name.
                if(TextUtils.isEmpty(repository.getName()))
                    appName = context.getApplicationInfo().packageName;
                // Only the URI's path is used as the database location: a URI whose path is
                // /surveys/answers writes under that node.
                Uri oUri = Uri.parse(uri);
                com.google.firebase.database.FirebaseDatabase store;
                // With an apiKey identity, a FirebaseApp with this name is reused, or, when
                // getInstance throws, built from the repository's apiKey, projectId, applicationId
                // and databaseUrl identities. Without one, the default app's database is used.
                if(repository.getIdentity("apiKey") != null){
                 FirebaseApp firebaseOptions;
                    try{
                        firebaseOptions = FirebaseApp.getInstance(appName);
                    } catch (Exception e) {
                        FirebaseOptions options = new FirebaseOptions.Builder()
                                .setApiKey(repository.getIdentity("apiKey"))
                                .setProjectId(repository.getIdentity("projectId"))
                                .setApplicationId(repository.getIdentity("applicationId"))
                                .setDatabaseUrl(repository.getIdentity("databaseUrl"))
                                .build();
                        firebaseOptions = FirebaseApp.initializeApp(context, options, appName);
                    }
                    store = com.google.firebase.database.FirebaseDatabase.getInstance(firebaseOptions);
                } else store = com.google.firebase.database.FirebaseDatabase.getInstance();
                writeSheet(store, order, oUri.getPath());
           } catch(Exception e){
                e.printStackTrace();
                this.notifyFailure(e);
            }
        }
    }
}
