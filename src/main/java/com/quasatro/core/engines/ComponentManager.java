/*
 * Maintains the comma-separated "supports" extra of a package summary, which either lists
 * component namespaces or holds the word all, and creates Component instances from it. apply
 * merges a Component.Definition into a package: it updates the list, copies the definition's
 * summary bundle and per-qcm bundles into the matching extras, and returns a Component.
 * disableComponent drops a namespace from the list and sets that namespace's supports.enable key
 * to false. fetch returns a ComponentInfos that reads the list once and caches the Components it
 * creates, keyed by namespace.
 */
package com.quasatro.core.engines;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.util2.StringUtils;

public class ComponentManager {
    static final String SUPPORT_DIVIDER = "," ;
    static ComponentManager instance ;
    private ComponentManager(){}
    /**
     * Returns the supports list with the definition's namespace added. The word all is first
     * replaced by default, so a list set by applySupportAll loses it, and a namespace that is
     * already listed returns the list as it was, without sorting.
     */
    private static  String createSupport(QSummary summary, Component.Definition definition)  {
        String supportsDesc = summary.getStringExtra("supports") ;
        if(supportsDesc.equals(Component.NAMESPACE_SUPPORTS_ALL))
            supportsDesc = Component.NAMESPACE_SUPPORTS_DEFAULT ;

        if(Arrays.asList(getSupports(supportsDesc)).contains(definition.getNameSpace()))
            return  supportsDesc ;
        supportsDesc = StringUtils.isEmpty(supportsDesc) ? definition.getNameSpace() : supportsDesc+SUPPORT_DIVIDER+definition.getNameSpace() ;

        String[] supports = getSupports(supportsDesc) ;
        if(supports.length<=0)
            return definition.getNameSpace() ;
        List<String> list = Arrays.asList(supports) ;
        // Orders namespaces by their supports.priority in the summary, highest first, so with a at
        // 1 and b at 5 the list "a,b" becomes "b,a". apply calls this before writing the
        // definition's own entries, so the new namespace is ranked by whatever priority the
        // summary held for it beforehand.
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return  summary.getIntExtra(Component.getPropertyNameFor(o1, Component.SUPPORTS_PRIORITY)) <
                        summary.getIntExtra(Component.getPropertyNameFor(o2, Component.SUPPORTS_PRIORITY))?1:-1;
            }
        });
        supportsDesc = "" ;
        for (int i = 0 ; i < list.size() ; i++) {
            supportsDesc+=list.get(i) ;
            if(i < list.size()-1)
                supportsDesc+=SUPPORT_DIVIDER ;
        }
        return  supportsDesc ;
    }
    /**
     * Creates the single instance on the first call.
     */
    public static ComponentManager getInstance() {
        if(instance==null)
            instance = new ComponentManager() ;
        return instance;
    }
    /**
     * An empty list gives an empty array, whereas "".split would give one empty entry.
     */
    private static String[] getSupports(String supports) {
        if(StringUtils.isEmpty(supports))
            return  new String[0] ;
        return  supports.split(SUPPORT_DIVIDER) ;
    }
    /**
     * An empty list means every namespace counts as enabled. Otherwise the namespace must be an
     * entry of the list.
     */
    private static boolean isEnable(String supports, String nameSpace) {
        if(StringUtils.isEmpty(supports))
            return true ;
        return  Arrays.asList(getSupports(supports)).contains(nameSpace);
    }
    /**
     * Unlike isEnable, this treats all as covering every namespace; other entries must match
     * exactly, so "quiz" does not match "quizzes".
     */
    private static boolean isSupported(String supports, String nameSpace) {
        if(StringUtils.isEmpty(supports) || supports.equals(Component.NAMESPACE_SUPPORTS_ALL))
            return  true ;
        return  Arrays.asList(getSupports(supports)).contains(nameSpace);
    }
    /**
     * Qcm bundles are matched by list position, so definition index 0 goes to the first qcm, and
     * indexes beyond the qcm list are not copied. The returned Component takes its priority from
     * the definition rather than reading the summary again.
     */
    public Component apply(Component.Definition definition, QPackage qPackage)  {
        qPackage.getSummary().putExtra("supports", createSupport(qPackage.getSummary(), definition));
        qPackage.getSummary().putExtras(definition.getSummaryBundle());
        List<Qcm> qcms = qPackage.getQuestionnaire().getQcms() ;
        Qcm qcmi ;
        for (int i = 0; i < qcms.size(); i++) {
            qcmi = qcms.get(i) ;
            qcmi.putExtras(definition.getQcmBundle(i));
        }
        return new Component(definition.getNameSpace(), definition.getPriority(), qPackage) ;
    }
    public void applySupportAll(QPackage qPackage) {
        qPackage.getSummary().putExtra("supports", Component.NAMESPACE_SUPPORTS_ALL);
    }
    /**
     * Delegates to disableComponent; nothing shown here removes the namespace's other extras from
     * the summary.
     */
    public void destroyComponent(final String nameSpace, QPackage qPackage)  {
        disableComponent(qPackage, nameSpace) ;
        qPackage.getSummary().getExtras() ;
    }
    /**
     * Removes the exact entry and rejoins the rest, so the remaining list keeps single commas.
     * For example, "a,b,c" without "b" gives "a,c" and without "c" gives "a,b". Returns false if
     * the list is empty or the namespace is not in it.
     */
    public boolean disableComponent(QPackage qPackage, final String nameSpace) {
        String supports = qPackage.getSummary().getStringExtra("supports");
        // When the list is all, this check passes but the removal below fails, so false is
        // returned and nothing is written.
        if(StringUtils.isEmpty(supports) || !isSupported(supports, nameSpace))
            return false;
        String description = "" ;
        List<String> remaining = new ArrayList<>(Arrays.asList(getSupports(supports))) ;
        if(!remaining.remove(nameSpace))
            return  false ;
        for (int i = 0 ; i < remaining.size() ; i++) {
            description+=remaining.get(i) ;
            if(i < remaining.size()-1)
                description+=SUPPORT_DIVIDER ;
        }

        qPackage.getSummary().putExtra("supports", description) ;
        // For namespace quiz this writes false under "X-component.quiz.supports.enable".
        qPackage
                .getSummary()
                .putExtra(Component.getPropertyNameFor(nameSpace,
                        Component.SUPPORTS_ENABLE),
                        false) ;
        return  true ;
    }
    /**
     * Counts only namespaces that were actually removed; a repeated argument counts once, because
     * the second call no longer finds it in the list.
     */
    public int disableComponents(QPackage qPackage, String... nameSpaces) {
        int n = 0 ;
        for (String nameSpace : nameSpaces) {
            if(disableComponent(qPackage, nameSpace))
                n++ ;
        }
        return n ;
    }
    public ComponentInfos fetch( QPackage qPackage) {
        return new ComponentInfos(qPackage) ;
    }

    /**
     * Takes a snapshot of the supports list when it is created, so later edits to the package's
     * list are not seen. Components are built on demand and cached by namespace, so repeated
     * lookups return the same instance.
     */
    public class ComponentInfos {
        HashMap<String, Component> componentHashMap = new HashMap<>() ;
        QPackage qp ;
        String supportDescription ;

        public Component getComponent(String nameSpace) {
            return getComponent(nameSpace, false, false) ;
        }
        public Component[] getComponents(String... nameSpaces) {
            return getComponents(false, false, nameSpaces) ;
        }

        /**
         * A cached component is returned before any check. The isSupported check runs before
         * ignoreSupport is consulted, so even optComponent returns null for a namespace outside a
         * non-empty list other than all. With an empty list only ignoreSupport creates a
         * component, since the split gives a single empty entry.
         */
        private Component getComponent(String nameSpace, boolean onlyDeclared, boolean ignoreSupport) {
            Component component = componentHashMap.get(nameSpace) ;
            if(component!=null)
                return  component ;
            if(!ComponentManager.isSupported(supportDescription, nameSpace))
                return  null ;
            String[] supports = supportDescription.split(SUPPORT_DIVIDER) ;
            List<String> support_list = Arrays.asList(supports ) ;
            if(ignoreSupport || support_list.contains(nameSpace) || (!onlyDeclared && Component.NAMESPACE_SUPPORTS_ALL.equals(supportDescription)))
                component = Component.create(nameSpace, qp) ;
            else
                return  null ;
            componentHashMap.put(component.getNameSpace(), component) ;
            return  component ;
        }
        /**
         * Returns one slot per argument, in order, with null wherever getComponent refused.
         */
        private Component[] getComponents(boolean onlyDeclared, boolean ignoreSupport, String... nameSpaces) {
            Component[] components = new Component[nameSpaces.length] ;
            int i = 0 ;

            for (String nameSpace : nameSpaces) {
                components[i] = getComponent(nameSpace, onlyDeclared, ignoreSupport) ;
                i++ ;
            }
            return  components ;
        }
        public ComponentInfos(QPackage qPackage) {
            this.qp = qPackage ;
            supportDescription = qPackage.getSummary().getStringExtra("supports");
        }
        public Component getDeclaredComponent(String nameSpace) {
            return getComponent(nameSpace, true, false) ;
        }
        /**
         * Creates a new Component for each listed name and replaces any cached instance; when the
         * list is all, this gives a single Component whose namespace is all.
         */
        public List<Component> getDeclaredComponents() {
            List<Component> components = new ArrayList<>();
            Component component ;
            String[] components_str = supportDescription.split(SUPPORT_DIVIDER);
            for (String component_s : components_str) {
                component = Component.create(component_s, qp);
                if (component != null) {
                    components.add(component);
                    componentHashMap.put(component.getNameSpace(), component);
                }
            }
            return components ;
        }
        public Component[] getDesclaredComponents(String... nameSpaces) {
            return getComponents(true, false, nameSpaces) ;
        }
        public String[] getSupports() {
            return ComponentManager.getSupports(supportDescription);
        }
        /**
         * Here all is an ordinary entry, so with the list all this returns false for any other
         * namespace.
         */
        public boolean isEnable(String nameSpace) {
            return ComponentManager.isEnable(supportDescription, nameSpace);
        }
        public boolean isSupported(String nameSpace) {
            // A namespace already in the cache answers true without checking the list.
            if(componentHashMap.containsKey(nameSpace))
                return  true ;
            return ComponentManager.isSupported(supportDescription, nameSpace);
        }
        public Component optComponent(String nameSpace) {
            return getComponent(nameSpace, false, true) ;
        }
        public Component[] optComponents(String... nameSpaces) {
            return getComponents(false, true, nameSpaces) ;
        }
    }
}
