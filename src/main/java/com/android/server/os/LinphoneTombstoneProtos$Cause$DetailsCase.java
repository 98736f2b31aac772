/*
 * Maps the wire numbers of a oneof's set case to enum constants: 2 is MEMORY_ERROR, 0 means no
 * case is set, and forNumber returns null for any other number, while the deprecated valueOf(int)
 * only forwards to it.
 */
package com.android.server.os;

public enum LinphoneTombstoneProtos$Cause$DetailsCase {
    MEMORY_ERROR(2),
    DETAILS_NOT_SET(0);

    private final int value;

    private LinphoneTombstoneProtos$Cause$DetailsCase(int value) {
        this.value = value;
    }

    @Deprecated
    public static LinphoneTombstoneProtos$Cause$DetailsCase valueOf(int value) {
        return forNumber(value);
    }

    public static LinphoneTombstoneProtos$Cause$DetailsCase forNumber(int value) {
        if (value == 0) {
            return DETAILS_NOT_SET;
        }
        if (value != 2) {
            return null;
        }
        return MEMORY_ERROR;
    }

    public int getNumber() {
        return this.value;
    }
}
