/*
 * Map kept in insertion order from each key to a list that addToList creates on first use and then
 * appends to.
 */
package app.events2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ListMultiMap extends LinkedHashMap {
    public void addToList(Object o,Object v){
        List lt=(List)get(o);
        if(lt==null){
            lt=new ArrayList();
            put(o,lt);
        }
        lt.add(v);
    }
}
