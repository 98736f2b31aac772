/*
 * Maps the wire numbers of a oneof's set case to enum constants: 3 is HEAP, 0 means no case is
 * set, and forNumber returns null for any other number, while the deprecated valueOf(int) only
 * forwards to it.
 */
package com.android.server.os;

public enum LinphoneTombstoneProtos$MemoryError$LocationCase {
    HEAP(3),
    LOCATION_NOT_SET(0);

    private final int value;

    private LinphoneTombstoneProtos$MemoryError$LocationCase(int value) {
        this.value = value;
    }

    @Deprecated
    public static LinphoneTombstoneProtos$MemoryError$LocationCase valueOf(int value) {
        return forNumber(value);
    }

    public static LinphoneTombstoneProtos$MemoryError$LocationCase forNumber(int value) {
        if (value == 0) {
            return LOCATION_NOT_SET;
        }
        if (value != 3) {
            return null;
        }
        return HEAP;
    }

    public int getNumber() {
        return this.value;
    }
}
