package callbacks;

import async.Deferred;

/**
 * A page that the editor host talks to: events by code, and requests that the page may answer.
 * A page that does not handle a request answers it with null.
 */
public interface EditorCallbacks {
    default void onEvent(int event) {
    }

    default void sendRequest(int request, Object value) {
        onEvent(request);
    }

    default promise.Promise forRequest(int request) {
        Deferred answer = new Deferred();
        answer.complete(null);
        return answer;
    }
}
