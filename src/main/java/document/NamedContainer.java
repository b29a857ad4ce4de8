/*
 * Named container holding a name and two lists that start empty; withName replaces the name in
 * place and returns this same instance, so calls can be chained.
 */
package document;

import java.util.ArrayList;
import java.util.List;

/** Generic named container. */
public class NamedContainer extends NamedObject
{
    protected String name;
    protected List items = new ArrayList();
    protected List refs = new ArrayList();
    public NamedContainer(String name) {
        this.name = name;
    }

    public NamedObject withName(String nameIn) {
        name = nameIn;
        return this;
    }
}
