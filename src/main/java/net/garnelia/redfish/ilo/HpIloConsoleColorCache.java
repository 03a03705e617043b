/*
 * Keeps a most-recent-first list of up to 17 values, each stored with the AMASK bit set. lru
 * inserts or promotes a value, find promotes the entry at a position, prune keeps only entries
 * with the bit set and clears it, and reset empties the list.
 */
package net.garnelia.redfish.ilo;

import net.garnelia.utils.ITmanUtils;

public class HpIloConsoleColorCache {
    public static final int AMASK = 1;
    public int active = 0;
    public int[] element = new int[17];
    public int pixcode = 38;
    public int size = 17;

    /**
     * Moves array[start..end) to begin at target, clipped at the array's end. It copies backwards
     * unless target < start, so overlapping entries are read before they are overwritten; e.g.
     * (a,1,0,3) on [x,y,z,w] gives [x,x,y,z].
     */
    public static void copyWithin(int[] array, int target, int start, int end) {
        int count = end - start;
        if (array.length < target + count) {
            count = array.length - target;
        }
        if (target < start) {
            for (int i = 0; i < count; i++) {
                array[target + i] = array[start + i];
            }
            return;
        }
        for (int i = 0; i < count; i++) {
            array[target + (count - 1) + (-i)] = array[start + (count - 1) + (-i)];
        }
    }

    public void prune() {
        int head = 0;
        for (int i = 0; i < this.active; i++) {
            int pixel = this.element[i];
            if ((pixel & this.AMASK) != 0) {
                this.element[head] = pixel & (this.AMASK ^ -1);
                head++;
            }
        }
        fill(this.element, 0, head, this.element.length);
        this.active = head;
        // By active count: under 2 gives 38, 2 gives 4, 3 gives 5, 4–5 give 6, 6–9 give 7, and
        // anything larger gives 32.
        this.pixcode = this.active < 2 ? 38 : this.active == 2 ? 4 : this.active == 3 ? 5 : this.active < 6 ? 6 : this.active < 10 ? 7 : 32;
    }

    public int find(int usr) {
        if (usr > this.active) {
            return 0;
        }
        int c = this.element[usr] | this.AMASK;
        if (usr > 0) {
            copyWithin(this.element, 1, 0, usr);
        }
        this.element[0] = c;
        return c;
    }

    public void lru(int c) {
        int size = this.active;
        int c2 = c | this.AMASK;
        int index = ITmanUtils.indexOf(this.element, c2);
        // An unseen value takes slot 0 and grows active while below 17. When the list is full,
        // index becomes size, so every entry shifts right and the last drops off. A value found at
        // k > 0 moves to the front.
        if (index == -1) {
            if (size < this.size) {
                size++;
                copyWithin(this.element, 1, 0, size);
                this.element[0] = c2;
                this.pixcode = size < 2 ? 38 : size == 2 ? 4 : size == 3 ? 5 : size < 6 ? 6 : size < 10 ? 7 : 32;
                this.active = size;
                index = 0;
            } else {
                index = size;
            }
        }
        if (index > 0) {
            copyWithin(this.element, 1, 0, index);
            this.element[0] = c2;
        }
    }

    public static void fill(int[] array, int value, int start, int end) {
        for (int i = start; i < end; i++) {
            array[i] = value;
        }
    }

    public void reset() {
        fill(this.element, 0, 0, this.active);
        this.active = 0;
        this.pixcode = 38;
    }
}
