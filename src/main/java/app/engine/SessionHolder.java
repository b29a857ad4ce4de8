/*
 * getInstance creates one shared SessionHolder from the first context given, running its empty
 * init once; later calls ignore their context. index copies static nextId at construction.
 */
package app.engine;

import android.content.Context;

public class SessionHolder {
    public static  int nextId =0;
    static SessionHolder instance;
    int index = nextId;
    Context context;
    String key = null;
    SessionHolder(Context context){
        this.context = context;
    }

    public static SessionHolder getInstance(Context context) {
        if( instance == null){
            instance = new SessionHolder(context);
            instance.init();
        }
        return instance;
    }

    private void init() {

    }
}
