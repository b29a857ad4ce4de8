package document;

import pdf.MessageDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import structure.StructureElement;
import structure.StructureNode;

/**
 * Keeps structure elements and the index of elements by key, and releases them when cleared.
 */
public class CacheRegistry
{
    /* Map of cached entries for this document. */
    private Map entries = new HashMap();
    private Map index = new HashMap();

    /** Constructor. */
    CacheRegistry() {}

    /**
     * Release the given element and its child elements, unless it is still indexed.
     */
    private void releaseChildren(StructureElement parent)
    {
        /* Don't release anything that is still indexed. */
        Object ref = parent.getKey();
        // An indexed element stops the walk, so neither it nor its subtree is released.
        if (index.containsKey(ref))
            return;
        List children = parent.getKids();
        int len = children.size();
        // Children are released depth first, before their parent.
        for (int i = 0; i < len; ++i) {
            StructureNode entry = (StructureNode)children.get(i);
            if (!(entry instanceof StructureElement))
                continue;
            StructureElement child = (StructureElement)entry;
            releaseChildren(child);
        }
        parent.release();
    }

    /**
     * Remove the given element from the index and release it if its parent has been released.
     * @param object Element to be removed.
     */
    private void removeEntry(StructureElement object)
    {
        if (object != null) {
            Object ref = object.getKey();
            // The key is removed before the release check; otherwise releaseChildren would stop at
            // this still-indexed element.
            index.remove(ref);
            StructureNode container = object.getParent();
            if (container instanceof StructureElement) {
                StructureElement parent = (StructureElement)container;
                if (parent.isReleased())
                    releaseChildren(object);
            }
        }
    }

    /** Return the entry indexed under the given dictionary. */
    Object lookup(MessageDialog dict)
    {
        // Returns null when nothing is indexed under the dictionary.
        return index.get(dict);
    }

    /** Clear this cache. */
    public void clear()
    {
        // This works on a snapshot of the values, and every value must be a StructureElement or
        // the cast fails.
        Object[] entrySet = entries.values().toArray();
        int siz = entrySet.length;
        for (int i = 0; i < siz; ++i) {
            StructureElement entry = (StructureElement)entrySet[i];
            removeEntry(entry);
        }
        // Entries are emptied only after every element has been processed.
        entries.clear();
    }
}
