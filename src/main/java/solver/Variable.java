/*
 * A solver variable that holds a value, a priority, a type and a list of client rows that
 * reference it. Rows are added to this list without duplicates, in an array that grows as needed.
 * clearClients and setFinalValue push an update to each client row and then empty the list. reset
 * clears most fields and the client list, and compareTo orders variables by priority alone.
 */
package solver;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Raw Comparable, so compareTo casts its argument and throws ClassCastException for a
 * non-Variable.
 */
public class Variable implements Comparable {
    public float value;
    public int priority = -1;
    int index = -1;
    public boolean isAdded;
    public int refCount = 0;
    public boolean inUse = false;
    private static int nextId = 1;

    public enum Type2 {
        UNRESTRICTED,
        CONSTANT,
        SLACK,
        ERROR,
        UNKNOWN
    }

    Type2 type;
    private String name;
    float[] rowValues = new float[9];
    float[] scratchValues = new float[9];
    /**
     * Starts with room for 16 clients; addClient doubles the array when it is full.
     */
    Row[] clients = new Row[16];
    int clientCount = 0;
    public int pivotCount = 0;
    boolean dirty = false;
    int pivotIndex = -1;
    float penalty = 0f;
    /**
     * The name argument is not stored, so toString falls back to the priority.
     */
    HashSet relatedSet = null;

    public Variable(Type2 type, String name) {
        this.type = type;
    }

    /**
     * Increments the class-wide counter, which is shared by all instances.
     */
    static void advanceId() {
        nextId++;
    }

    public void setType(Type2 type, String name) {
        this.type = type;
    }

    /**
     * The count is read once. Every current client is updated from sourceRow before the list is
     * emptied.
     */
    public final void clearClients(LinearSystem system, Row sourceRow) {
        final int count = this.clientCount;
        for (int i = 0; i < count; ++i) {
            this.clients[i].updateFromRow(system, sourceRow, false);
        }
        this.clientCount = 0;
    }

    public final void addClient(Row row) {
        // Checks for duplicates by identity with a linear scan, so adding the same row twice keeps
        // one entry.
        for (int i = 0; i < clientCount; ++i) {
            if (this.clients[i] == row) {
                return;
            }
        }
        // Adding a 17th distinct row to a 16-slot array grows it to 32.
        if (clientCount >= clients.length) {
            clients = Arrays.copyOf(clients, clients.length * 2);
        }
        this.clients[this.clientCount] = row;
        ++this.clientCount;
    }

    @Override
    public int compareTo(Object o) {
        return compare((Variable) o);
    }

    public int compare(Variable v) {
        // A negative result means this variable ranks lower; for example, priorities 3 and 5 give
        // -2.
        return this.priority - v.priority;
    }

    public final void removeClient(Row row) {
        final int count = this.clientCount;
        for (int i = 0; i < count; ++i) {
            if (this.clients[i] == row) {
                // Later entries shift left to keep their order; only the first match is removed.
                for (int j = i; j < count - 1; ++j) {
                    this.clients[j] = this.clients[j + 1];
                }
                --this.clientCount;
                return;
            }
        }
    }

    public void reset() {
        this.name = null;
        this.type = Type2.UNKNOWN;
        this.refCount = 0;
        this.priority = -1;
        this.index = -1;
        this.value = 0.0f;
        this.inUse = false;
        this.dirty = false;
        this.pivotIndex = -1;
        this.penalty = 0f;
        // Only the used slots are nulled; rowValues and relatedSet are left as they are.
        for (int i = 0, count = this.clientCount; i < count; ++i) {
            this.clients[i] = null;
        }
        clientCount = 0;
        this.pivotCount = 0;
        this.isAdded = false;
        Arrays.fill(scratchValues, 0f);
    }

    /**
     * Marks the variable as holding a final value and clears its pivot and penalty state. Each
     * client row then gets this variable before the list is emptied.
     */
    public void setFinalValue(LinearSystem system, float value) {
        this.value = value;
        this.inUse = true;
        this.dirty = false;
        this.pivotIndex = -1;
        this.penalty = 0f;
        this.index = -1;
        for (int i = 0, count = this.clientCount; i < count; ++i) {
            this.clients[i].updateFromFinalVariable(system, this, false);
        }
        this.clientCount = 0;
    }

    @Override
    public String toString() {
        String str = "";
        // An unnamed, freshly reset variable prints its priority, "-1".
        if (name != null) {
            str += this.name;
        } else {
            str += this.priority;
        }
        return str;
    }
}
