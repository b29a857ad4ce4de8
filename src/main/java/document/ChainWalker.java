package document;

import pdf.BaseObject;
import pdf.Document;
import pdf.InputDialog;
import pdf.MessageDialog;
import pdf.ObjectArray;

import structure.Names;
import structure.Namespace;
import structure.Standards;

/** Walker class that follows mappings across namespaces. */
class ChainWalker
    implements Walker
{
    /* Current node in the chain. */
    private InputDialog current;
    /* Namespace of the current node. */
    private Namespace target;
    /* Default namespace holding the document's mappings. */
    private Namespace fallback;

    /**
     * Constructor.
     * @param uri Starting node.
     * @param target Initial namespace, or null for the default one.
     * @param doc Current document.
     */
    ChainWalker(String uri, Namespace target, Document doc)
    {
        current = Names.of(uri);
        this.target = target;

        /*
         * The fallback is the default namespace with the document's mappings; it is used when no namespace was given.
         */
        String ujas = Standards.defaultNamespace();
        MessageDialog rootElement = doc.getRoot().getMappings();
        fallback = new Namespace(ujas).withMappings(rootElement);
        // A null namespace is replaced by the fallback, so target is never null after this.
        if (this.target == null)
            this.target = fallback;
    }

    /* Move to the next node in the chain.  Return whether a move was possible. */
    public boolean moveNext()
    {
        boolean moved = false;
        MessageDialog messageDialog = target.getMappings();
        BaseObject baseObject;
        // A namespace without mappings ends the chain.
        if (messageDialog != null)
            baseObject = messageDialog.get(current);
        else
            baseObject = null;
        if (baseObject == null)
            return false;
        if (baseObject.isInputDialog()) {
            /*
             * A plain mapping continues in the fallback namespace.
             */
            current = (InputDialog)baseObject;
            target = fallback;
            moved = true;
        }
        else if (baseObject.isArray()) {
            ObjectArray array = (ObjectArray)baseObject;
            int siz = array.size();
            InputDialog first = null;
            MessageDialog bindings = null;
            // The array form is a name followed by a mappings dictionary; if it has fewer than two
            // entries, or either lookup yields null, the walker stays put and returns false.
            if (siz > 1) {
                first = array.getInputDialog(0);
                bindings = array.getMessageDialog(1);
            }
            if (first != null && bindings != null) {
                moved = true;
                current = first;
                // The next step resolves in a namespace built from these bindings, not in the
                // fallback.
                target = new Namespace(bindings);
            }
        }
        return moved;
    }

    /* Return whether the current node is standard in the PDF 1.7 or PDF 2.0 namespace. */
    public boolean isSsn()
    {
        String sourceUri = current.getValue();
        // A role counts only when the namespace name matches the standard it is checked against.
        String xid = target.getName();
        boolean result1 = "http://iso.org/pdf/ssn".equals(xid) && Standards.isStandardRole(sourceUri, "http://iso.org/pdf/ssn");
        boolean result2 = "http://iso.org/pdf2/ssn".equals(xid) && Standards.isStandardRole(sourceUri, "http://iso.org/pdf2/ssn");
        return result1 || result2;
    }

    public Namespace getTarget() {
        return target;
    }

    /* Return whether or not this element is not within the SSN. */
    public boolean isNotSsn() {
        // Besides standard roles, any node in a known namespace also counts as within the SSN.
        return !isSsn() && !Standards.isKnownNamespace(target);
    }
}
