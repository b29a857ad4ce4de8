/*
 * Static shortcuts that forward a RequestSource or class to UserRequest.of, UserRequest.forClass
 * and RequestBinder.of, adding no logic of their own.
 */
package app.form;

public abstract class Validators {
    public static UserRequest validatorOf(RequestSource requestSource) {
        return UserRequest.of(requestSource);
    }
    public static UserRequest  validatorForClass(Class clz) {
        return UserRequest.forClass(clz);
    }


    public static RequestBinder ruleOf(RequestSource requestSource) {
        return RequestBinder.of(requestSource);
    }
 
}
