/*
 * Maps the wire numbers of a oneof's set case to enum constants: 6 is ARM_MTE_METADATA, 0 means no
 * case is set, and forNumber returns null for any other number, while the deprecated valueOf(int)
 * only forwards to it.
 */
package com.android.server.os;

public enum LinphoneTombstoneProtos$MemoryDump$MetadataCase {
    ARM_MTE_METADATA(6),
    METADATA_NOT_SET(0);

    private final int value;

    private LinphoneTombstoneProtos$MemoryDump$MetadataCase(int value) {
        this.value = value;
    }

    @Deprecated
    public static LinphoneTombstoneProtos$MemoryDump$MetadataCase valueOf(int value) {
        return forNumber(value);
    }

    public static LinphoneTombstoneProtos$MemoryDump$MetadataCase forNumber(int value) {
        if (value == 0) {
            return METADATA_NOT_SET;
        }
        if (value != 6) {
            return null;
        }
        return ARM_MTE_METADATA;
    }

    public int getNumber() {
        return this.value;
    }
}
