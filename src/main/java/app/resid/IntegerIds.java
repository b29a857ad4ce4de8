/*
 * Holds eleven fixed literal ids and four ids read from the generated R.plurals class, all as
 * mutable public static ints.
 */
package app.resid;

public abstract class IntegerIds {
    public static int integer1 = 2131820545;
    public static int integer2 = 2131820547;
    public static int integer3 = 2131820549;
    public static int integer4 = 2131820550;
    public static int integer5 = 2131820551;
    public static int integer6 = 2131820552;
    public static int integer7 = 2131820553;
    public static int integer8 = 2131820554;
    public static int integer9 = 2131820555;
    public static int integer10 = 2131820556;
    public static int integer11 = 2131820557;

    /**
     * These named fields are plural resource ids, so they are resolved with quantity-string
     * lookups such as Resources.getQuantityString rather than integer lookups.
     */
    public static int days = com.solrozo.qcm.R.plurals.days;
    public static int points_cost = com.solrozo.qcm.R.plurals.points_cost;
    public static int selectedCountPlural = com.solrozo.qcm.R.plurals.selectedCountPlural;
    public static int trial_days = com.solrozo.qcm.R.plurals.trial_days;
}
