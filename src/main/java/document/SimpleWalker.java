package document;

import pdf.Document;
import pdf.InputDialog;
import pdf.MessageDialog;

import structure.Names;
import structure.Namespace;
import structure.Standards;

/** Walker class that follows the mappings of the document. */
class SimpleWalker implements Walker
{
    /* Resolves mappings. */
    private MessageDialog resolver;
    /* Current node in the chain. */
    private InputDialog current;

    /**
     * Constructor.
     * @param sourceUri Starting node.
     * @param doc Current document.
     */
    SimpleWalker(String sourceUri, Document doc)
    {
        // The walk starts at the given name and resolves it only against the document root's
        // mappings.
        current = Names.of(sourceUri);
        resolver = doc.getRoot().getMappings();
    }

    /* Move to the next node in the chain.  Return whether a move was possible. */
    public boolean moveNext()
    {
        // A node with no mapping ends the chain and leaves current unchanged.
        InputDialog parent = resolver.getInputDialog(current);
        if (parent != null) {
            current = parent;
            return true;
        } else
            return false;
    }

    /* Return whether or not the current node is standard in the PDF 1.7 namespace. */
    public boolean isSsn()
    {
        String sourceUri = current.getValue();
        // Only the PDF 1.7 standard namespace is checked here.
        return Standards.isStandardRole(sourceUri, "http://iso.org/pdf/ssn");
    }

    @Override
    public Namespace getTarget() {
        return null;
    }

    /* Return whether or not this element is not within the SSN. */
    public boolean isNotSsn() { return !isSsn(); }
}
