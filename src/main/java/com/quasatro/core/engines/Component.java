/*
 * Reads one namespace's settings out of a QPackage, in which every key carries the prefix
 * X-component.<namespace>. and is written under the same layout by the nested Definition builder.
 * A Component holds a namespace, a priority and the package. Its getters either look up a prefixed
 * key directly in the summary, qcm, question or proposition extras, or wrap those extras in a
 * Bundle that adds the prefix on get and then fill a new object or list from it. Definition
 * gathers values for those keys, with summary values in one Bundle and per-qcm values in a map
 * keyed by qcm index, which ComponentManager.apply merges into a package.
 */
package com.quasatro.core.engines;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.ToolKits;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import util.FieldUtils;
import app.util2.StringUtils;

public class Component {
    public static final String FIELD_BUILDER_VERSION_CODE = "builderVersionCode" ;
    public static final String FIELD_NAME = "name" ;
    public static final String FIELD_PRIORITY = "priority" ;
    public static final String FIELD_STATE_ENABLE = "enable" ;
    public static final String NAMESPACE_SUPPORTS_ALL = "all" ;
    public static final String NAMESPACE_SUPPORTS_DEFAULT = "default" ;
    public static final String PREFIX_NAMESPACE = "X-component." ;
    static final String SUPPORTS_BUILDER_VERSION_CODE = "supports.builderVersionCode" ;
    static final String SUPPORTS_ENABLE = "supports.enable" ;
    static final String SUPPORTS_NAME = "supports.name" ;
    static final String SUPPORTS_PRIORITY = "supports.priority" ;
    String nameSpace;
    QPackage qPackage;
    int priority ;

    /**
     * Returns the raw comma-separated namespace list that ComponentManager keeps in the summary
     * extra "supports".
     */
    public static String getSupports(QPackage qp) {
        return qp.getSummary().getStringExtra("supports");
    }

    private static <T>List<T> parseToCollection(String elementNameSpace, Bundle bundle, Class<T> tClass) {
        List<T> list = bundle.get(elementNameSpace, new ArrayList<T>().getClass()) ;
        list.addAll(list);
        return list;
    }

    /**
     * Lookups on the returned Bundle take short keys, because newBundle prefixes them with this
     * component's namespace before reading the proposition extras.
     */
    public Bundle getPropositionProperties(final int qcmPosition, final int propositionPosition) {
        return newBundle(qPackage.getQuestionnaire().getQcm(qcmPosition).getProposition(propositionPosition).getExtras());
    }

    public Bundle getQcmProperties(final int qcmPosition) {
        return newBundle(qPackage.getQuestionnaire().getQcm(qcmPosition).getExtras());
    }

    public Bundle getQuestionProperties(final int qcmPosition) {
        return newBundle(qPackage.getQuestionnaire().getQcm(qcmPosition).getQuestion().getExtras());
    }

    public Bundle getSummaryProperties() {
        return newBundle(qPackage.getSummary().getExtras());
    }

    /**
     * Same lookup as the QPackage overload, for callers that hold only the summary.
     */
    public static String getSupports(QSummary summary) {
        return summary.getStringExtra("supports") ;
    }

    /**
     * Builds a new tClass instance whose fields are read from this proposition's prefixed extras
     * under propertyNameSpace; see parseToObject for how keys are formed.
     */
    public <T> T getPropositionProperties(final int qcmIndex, final int propositionIndex, String propertyNameSpace, Class<T> tClass) {
        return parseToObject(propertyNameSpace, getPropositionProperties(qcmIndex, propositionIndex), tClass) ;
    }

    public <T> T getQcmProperties(final int qcmIndex, String propertyNameSpace, Class<T> tClass) {
        return parseToObject(propertyNameSpace, getQcmProperties(qcmIndex), tClass) ;
    }

    public <T> T getQuestionProperties(final int qcmIndex, String propertyNameSpace, Class<T> tClass) {
        return parseToObject(propertyNameSpace, getQuestionProperties(qcmIndex), tClass) ;
    }

    public <T> T getSummaryProperties(String propertyNameSpace, Class<T> tClass) {
        return parseToObject(propertyNameSpace, getSummaryProperties(), tClass) ;
    }

    /**
     * Reads a whole list in one lookup, passing collectionType to Bundle.get unchanged so that a
     * generic type such as List<String> can be requested, which a raw Class cannot express.
     */
    private static <T>List<T> parseToCollection(String elementNameSpace, Bundle bundle, Type collectionType) {
        return bundle.get(elementNameSpace, collectionType);
    }

    /**
     * Package-private, so instances come from create, ComponentManager.apply or ComponentInfos,
     * each of which supplies the priority.
     */
    Component(String nameSpace, int prior, QPackage qPackage) {
        this.nameSpace = nameSpace ;
        this.qPackage = qPackage ;
        priority = prior ;
    }

    static Component create(String nameSpace, QPackage qPackage) {
        // Priority is read once from the key X-component.<nameSpace>.supports.priority and kept in
        // the field, so later changes to that extra don't reach this instance.
        int priority = qPackage.getSummary().getIntExtra(getPropertyNameFor(nameSpace, SUPPORTS_PRIORITY));
        return new Component(nameSpace, priority, qPackage);
    }

    public static String getPropertyNameFor(String nameSpace, String name) {
        // For example, ("quiz", "supports.enable") gives "X-component.quiz.supports.enable". No
        // separator is added after name, so an empty name gives "X-component.quiz.", which
        // Definition uses as a prefix.
        return PREFIX_NAMESPACE+nameSpace+"."+name ;
    }

    /**
     * Only containsKey and get rewrite keys; other Bundle methods are inherited, and whether they
     * route through these two depends on Bundle.
     */
    private Bundle newBundle(Bundle bundle) {
        return new Bundle(bundle){
            @Override
            public boolean containsKey(Object key) {
                key = "" + key;
                return super.containsKey(getPropertyNameFor(nameSpace, "" + key));
            }

            @Override
            public Object get(Object key) {
                return super.get(getPropertyNameFor(nameSpace, "" + key));
            }
        };
    }

    /**
     * Creates tClass through its no-argument constructor and fills each field listed by FieldUtils
     * from the key propertyNameSpace + "." + fieldName, so with namespace "opts" a field size is
     * read from "opts.size". Fields whose value comes back null keep their default. Any failure,
     * checked or not, escapes through rethrowUnchecked.
     */
    private static <T> T parseToObject(String propertyNameSpace, Bundle bundle, Class<T> tClass) {
        try {
            T object = tClass.newInstance() ;
            List<Field> fields = FieldUtils.getFields(tClass, true, false);
            // A null namespace becomes "", so keys then start with a dot, as in ".size".
            if(propertyNameSpace==null)
                propertyNameSpace="";
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i) ;
                Class<?> fieldType = field.getType() ;
                String fieldName = field.getName();
                String fieldNameSpace = propertyNameSpace+"."+fieldName ;
                Object fieldValue = bundle.get(fieldNameSpace, fieldType) ;
                if(fieldValue!=null) {
                    field.setAccessible(true);
                    // Values of java.* classes such as String or Integer are assigned as they are;
                    // any other type is built by recursion with the field's key as the new
                    // namespace, so a nested field inside "opts.size" is read from
                    // "opts.size.<name>".
                    if(fieldValue.getClass().isPrimitive() || fieldValue.getClass().getCanonicalName().startsWith("java.")) {
                        field.set(object, fieldValue);
                    }
                    else
                        field.set(object, parseToObject(fieldNameSpace, bundle, fieldType));
                }
            }
            return  object ;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Flattens o into a Bundle through ToolKits.toMap under the given key prefix. On
     * IllegalAccessException it prints the trace and returns an empty Bundle, so the caller merges
     * nothing.
     */
    private static Bundle toBundle(String nameSpace, Object o) {
        try {
            return new Bundle(ToolKits.toMap(nameSpace, o));
        }
        catch (IllegalAccessException e) {
            e.printStackTrace() ;
        }
        return  new Bundle() ;
    }

    public final int getBuilderVersionCode() {
        // Reads the value that Definition.getSummaryBundle writes under
        // supports.builderVersionCode for this namespace.
        return getSummary().getIntExtra(getPropertyNameFor(nameSpace, SUPPORTS_BUILDER_VERSION_CODE));
    }

    public final String getName() {
        // Definition stores the namespace under this key when no explicit name was set.
        return getSummaryStringProperty(SUPPORTS_NAME) ;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public int getPriority() {
        return priority;
    }

    public <T> List<T> getPropositionPropertyArray(int questionIndex, int propsitionIndex, String elementNameSpace, Type collectionType) {
        return parseToCollection(elementNameSpace, getPropositionProperties(questionIndex, propsitionIndex), collectionType) ;
    }

    public String getPropositionStringProperty(int questionIndex, int propositionIndex, String name) {
        // Reads the prefixed key straight from the proposition extras, without going through the
        // newBundle wrapper.
        return getQuestionnaire().getQcm(questionIndex).getProposition(propositionIndex).getExtras().getString(getPropertyNameFor(nameSpace, name));
    }

    public QPackage getQPackage() {
        return qPackage;
    }

    public <T> List<T> getQcmPropertyArray(int qcmIndex, String propertyNameSpace, Type collectionType) {
        return parseToCollection(propertyNameSpace, getQcmProperties(qcmIndex), collectionType) ;
    }

    public String getQcmStringProperty(int questionIndex, String name) {
        return getQuestionnaire().getQcm(questionIndex).getExtras().getString(getPropertyNameFor(nameSpace, name));
    }

    /**
     * The nameSpace parameter is the element key inside the wrapped bundle; the component's own
     * namespace prefix is still added by the wrapper.
     */
    public <T> List<T> getQuestionPropertyArray(int questionIndex, String nameSpace, Type collectionType) {
        return parseToCollection(nameSpace, getQuestionProperties(questionIndex), collectionType) ;
    }

    public String getQuestionStringProperty(int questionIndex, String name) {
        return getQuestionnaire().getQcm(questionIndex).getQuestion().getExtras().getString(getPropertyNameFor(nameSpace, name));
    }

    public Questionnaire getQuestionnaire() {
        return getQPackage().getQuestionnaire();
    }

    public QSummary getSummary() {
        return qPackage.getSummary();
    }

    public <T> List<T> getSummaryPropertyArray(String nameSpace, Type collectionType){
        return parseToCollection(nameSpace, getSummaryProperties(), collectionType) ;
    }

    public String getSummaryStringProperty(String name) {
        return getSummary().getStringExtra(getPropertyNameFor(nameSpace, name));
    }

    /**
     * Asks the prefixing wrapper for supports.enable, with false as the default.
     */
    public boolean isEnable() {
        return getSummaryProperties().getBoolean(SUPPORTS_ENABLE, false);
    }

    /**
     * Declared to return RuntimeException so that callers can write throw rethrowUnchecked(e) and
     * satisfy the compiler; it never returns normally, because rethrow always throws.
     */
    static private RuntimeException rethrowUnchecked (Throwable t) {
        return Component.<RuntimeException> rethrow(t);
    }

    // Throws any throwable without having to declare it as checked.
    @SuppressWarnings("unchecked")
    static private <T extends Throwable> RuntimeException rethrow (Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Fluent builder in which each put or set returns this so that calls chain. Keys are prefixed
     * with the namespace current at each put, so calling setNameSpace after puts leaves earlier
     * keys under the old prefix.
     */
    public static class Definition {
        private int builderVersionCode ;
        private String name ;
        private int priority ;
        private String nameSpace ;
        private Bundle summaryBundle ;
        private HashMap<Integer, Bundle> qcmBundleMap;
        private boolean enable ;

        public Definition(String nameSpace) {
            summaryBundle = new Bundle() ;
            qcmBundleMap = new HashMap<>() ;
            // A definition starts enabled unless setEnable(false) is called.
            enable = true;
            this.nameSpace = nameSpace ;
        }

        public Definition putAllQcmProperties(final int qcmIndex, Object object) {
            return putAllQcmProperties(qcmIndex, null, object) ;
        }

        public Definition putAllQuestionProperties(final int questionIndex, Object object) {
            throw new RuntimeException("Not Yet supported") ;
        }

        public Definition putAllSummaryProperties(Object object) {
            return putAllSummaryProperties(null, object) ;
        }

        public Definition putAllQcmProperties(int qcmIndex, String nameSpace, Object object) {
            putAllProperties(optQcmBundle(qcmIndex), nameSpace, object) ;
            return  this ;
        }
        public Definition putAllQuestionProperties(int quetionIndex, String nameSpace, Object object) {
            throw  new RuntimeException("Not Yet supported") ;
        }
        public Definition putAllSummaryProperties(String nameSpace, Object object) {
            putAllProperties(summaryBundle, nameSpace, object) ;
            return  this ;
        }

        /**
         * Creates and stores an empty Bundle on first use of an index, so only indexes that were
         * written to exist in the map.
         */
        private Bundle optQcmBundle(int qcmIndex) {
            Bundle bundle = qcmBundleMap.get(qcmIndex) ;
            if(bundle==null) {
                bundle = new Bundle() ;
                qcmBundleMap.put(qcmIndex, bundle) ;
            }
            return bundle;
        }
        private void putAllProperties(Bundle bundle, String nameSpace, Object object) {
            // A java.* value such as a String is stored as one property named by the nameSpace
            // argument; for example, putAllSummaryProperties("title", "Hi") on namespace quiz
            // stores "X-component.quiz.title". Other objects are flattened field by field.
            if(object !=null  && (object.getClass().isPrimitive() || object.getClass().getCanonicalName().startsWith("java."))) {
                putProperty(bundle, nameSpace, object) ;
                return ;
            }
            if(StringUtils.isEmpty(nameSpace))
                nameSpace="" ;
            else
                nameSpace=nameSpace+"." ;
            // With prefix "cfg" on namespace quiz this gives "X-component.quiz.cfg.", and with no
            // prefix it gives "X-component.quiz."; toBundle passes this on to ToolKits.toMap.
            nameSpace =getPropertyNameFor(this.nameSpace, nameSpace) ;
            bundle.putAll(toBundle(nameSpace, object));
        }
        private void putProperty(Bundle bundle, String name, Object value) {
            bundle.put(getPropertyNameFor(nameSpace, name), value);
        }

        public String getNameSpace() {
            return nameSpace;
        }
        public int getPriority() {
            return priority;
        }
        /**
         * Returns null for an index that was never written; otherwise returns a new Bundle built
         * from the stored one.
         */
        public Bundle getQcmBundle(int qcmIndex) {
            Bundle bundle = qcmBundleMap.get(qcmIndex) ;
            if(bundle==null)
                return null ;
            return  new Bundle(bundle) ;
        }
        /**
         * The four supports.* entries are written into a new Bundle on each call rather than into
         * summaryBundle, so they follow the current setters and the current namespace.
         */
        public Bundle getSummaryBundle() {
            Bundle bundle = new Bundle(summaryBundle) ;
            putProperty(bundle, SUPPORTS_ENABLE, enable);
            putProperty(bundle, SUPPORTS_PRIORITY, priority);
            putProperty(bundle, SUPPORTS_BUILDER_VERSION_CODE, builderVersionCode);
            putProperty(bundle,SUPPORTS_NAME, StringUtils.isEmpty(name)?nameSpace:name);
            return  bundle ;
        }

        public Definition putAllPropoitionProperties(int questionIndex, int propositionIndex, Object object) {
            throw new RuntimeException("Not Yet supported") ;
        }

        public Definition putAllPropositionProperties(int quetionIndex, int propositionIndex, String nameSpace, Object object) {
            throw new RuntimeException("Not Yet supported") ;
        }

        public Definition putQcmProperty(int qcmIndex, String name, Object value) {
            putProperty(optQcmBundle(qcmIndex), name, value);
            return  this ;
        }

        public Definition putSummaryProperty(String name, Object value) {
            putProperty(summaryBundle, name, value) ;
            return  this;
        }

        public Definition setBuilderVersionCode(int builderVersionCode) {
            this.builderVersionCode = builderVersionCode;
            return  this ;
        }

        public Definition setEnable( boolean enable) {
            this.enable = enable ;
            return  this ;
        }

        public Definition setName(String name) {
            this.name = name;
            return  this ;
        }

        public Definition setNameSpace(String nameSpace) {
            this.nameSpace = nameSpace;
            return this ;
        }

        public Definition setPriority(int priority) {
            this.priority = priority ;
            return  this ;
        }
    }
}
