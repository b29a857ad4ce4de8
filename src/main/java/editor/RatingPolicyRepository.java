/*
 * Persists rating policy definitions through Repository2 and seeds six default policies the first
 * time it finds the store empty. A separate preferences file holds the seeding timestamp and saved
 * list positions, keyed by each policy's title, or by its creation time when untitled. findAll
 * refreshes a cached list and sorts it by saved positions or creation time, swapOrder writes
 * positions for indexes of that cached list, and isNewPolicy compares creation times with the
 * seeding timestamp.
 */
package editor;

import resources.CheckupStrings;

import data.Repository2;

import app.util.OrderedStore;

import android.content.Context;

import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.utils.SimpleRatingPolicy;

import repository.CrudRepository;
import app.storage.PolicySerializer;
import repository.RepositoryListener;

import app.storage.Cache;
import app.storage.PrefsHelper;

import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RatingPolicyRepository extends Repository2 implements CrudRepository, PolicySerializer, RepositoryListener {
    /**
     * Holds "initialization_time" and one "order_<key>" integer per positioned policy.
     */
    PrefsHelper preferences;
    /**
     * Last result of findAll; swapOrder's indexes refer to this list, so it has to reflect what
     * the caller displayed.
     */
    List policies = new ArrayList();

    public RatingPolicyRepository(Context context){ this(context,new OrderedStore());}

    public RatingPolicyRepository(Context context, Cache cache){
        super(context,"EditorRatingPolicyRepository", RatingPolicyDefinition.class,cache);
        preferences = new PrefsHelper(context).withName("EditorRatingPolicyRepository.properties");
        // Seeding happens whenever size() is not positive at construction; each default uses 1.0
        // as its amounts and formats "1" into its title and description.
        if(size() <= 0){
            addDefinition(SimpleRatingPolicy.createDefinitionAllOrMinus(1.0,1.0).buildUpon().setDescription(context.getString(CheckupStrings.rating_policy_all_or_minus_description,"1","1")).setTitle(context.getString(CheckupStrings.rating_policy_all_or_minus_title,"1","1")).build());
            addDefinition(SimpleRatingPolicy.createDefinitionAllOrNothing(1.0).buildUpon().setDescription(context.getString(CheckupStrings.rating_policy_all_or_nothing_description,"1")).setTitle(context.getString(CheckupStrings.rating_policy_all_or_nothing_title,"1")).build());
            addDefinition(SimpleRatingPolicy.createDefinitionAddPerSuccessAnnulOnFailure(1.0).buildUpon().setDescription(context.getString(CheckupStrings.rating_policy_annul_on_failure_description,"1")).setTitle(context.getString(CheckupStrings.rating_policy_annul_on_failure_title,"1")).build());
            addDefinition(SimpleRatingPolicy.createDefinitionAddPerSuccessAnnulAndDeduceOnFailure(1.0,1.0).buildUpon().setDescription(context.getString(CheckupStrings.rating_policy_annul_and_deduce_on_failure_description,"1","1")).setTitle(context.getString(CheckupStrings.rating_policy_annul_and_deduce_on_failure_title,"1","1")).build());
            addDefinition(SimpleRatingPolicy.createDefinitionAddPerSuccessMinusPerFailure(1.0,1.0).buildUpon().setDescription(context.getString(CheckupStrings.rating_policy_minus_per_failure_description,"1","1")).setTitle(context.getString(CheckupStrings.rating_policy_minus_per_failure_title,"1","1")).build());
            addDefinition(SimpleRatingPolicy.createDefinitionAddMarksPerSuccess(1.0).buildUpon().setDescription(context.getString(CheckupStrings.rating_policy_marks_per_success_description,"1")).setTitle(context.getString(CheckupStrings.rating_policy_marks_per_success_title,"1")).build());

            // Written after the six adds, and rewritten if the store is ever found empty again.
            preferences.putLong("initialization_time",System.currentTimeMillis());
        }
    }

    /**
     * For example, a policy titled "Strict" gives "order_Strict" and an untitled one created at
     * 1000 gives "order_1000"; policies with equal titles share one saved position.
     */
    private String orderKey(RatingPolicyDefinition definition){
        return "order_"+titleOrCreationTime(definition);
    }

    @Override
    public Object toKey(Object entry) {
        return titleOrCreationTime((RatingPolicyDefinition)entry);
    }

    @Override
    public void add(Object entry) {
        addDefinition((RatingPolicyDefinition)entry);
    }

    @Override
    public void swap(Object position1, Object position2) {
        swapOrder((Integer)position1,(Integer)position2);
    }

    /**
     * The list from the superclass replaces the cache on every call and is sorted in place.
     */
    @Override
    public List findAll() {
        policies = super.findAll();
        if(policies != null && !policies.isEmpty()) {
            Collections.sort(policies, new Comparator() {
                // Saved positions win when both entries have one; otherwise the newest comes first.
                int compareDefinitions(RatingPolicyDefinition def1, RatingPolicyDefinition def2) {
                    int result;
                    String key1 = orderKey(def1), key2 = orderKey(def2);
                    if (preferences.containsKey(key1) && preferences.containsKey(key2))
                        result = Integer.compare(preferences.getInt(key1, 0), preferences.getInt(key2, 0));
                    else
                        result = Long.compare(def2.getCreationTime(), def1.getCreationTime());
                    return result;
                }

                @Override
                public int compare(Object def1, Object def2) {
                    return compareDefinitions((RatingPolicyDefinition) def1, (RatingPolicyDefinition) def2);
                }
            });
        }
        return policies;
    }

    @Override
    public boolean isNewPolicy(Object definition) {
        return isCreatedAfterInit((RatingPolicyDefinition)definition);
    }

    @Override
    public String describe(Object definition) {
        return titleOrCreationTime((RatingPolicyDefinition)definition);
    }

    /**
     * An empty title falls back to the creation time in decimal, which also serves as the order
     * and map key.
     */
    public String titleOrCreationTime(RatingPolicyDefinition policy) {
        if (StringUtils.isEmpty(policy.getTitle()))
            return String.valueOf(policy.getCreationTime());
        else return policy.getTitle();
    }

    public boolean isCreatedAfterInit(RatingPolicyDefinition policy) {
        // Null gives false, and with no stored timestamp the default 0 makes any positive creation
        // time count as new.
        return policy != null && policy.getCreationTime() > preferences.getLong("initialization_time", 0);
    }

    /**
     * The cache is filled only when it is empty; otherwise the new definition appears in
     * swapOrder's indexes only after the next findAll.
     */
    public void addDefinition(RatingPolicyDefinition creationTime) {
        super.add(creationTime);
        if (policies == null || policies.isEmpty()) findAll();
    }

    /**
     * Each of the two entries gets the index it currently holds in the cached list as its saved
     * position, for example 0 and 2 for i=0 and j=2. An index outside the list makes List.get
     * throw.
     */
    public void swapOrder(final Integer i, Integer j) {
        if (policies == null || policies.isEmpty()) findAll();
        RatingPolicyDefinition policy1 = (RatingPolicyDefinition) policies.get(i);
        RatingPolicyDefinition policy2 = (RatingPolicyDefinition) policies.get(j);
        preferences.putInt(orderKey(policy1),i);
        preferences.putInt(orderKey(policy2),j);
    }


}
