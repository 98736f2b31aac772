package com.android.server.os;

/**
 * Which case of the metadata oneof is set; getNumber returns the field number, or 0 when no case
 * is set.
 */
public enum LinphoneTombstoneProtos$MemoryDump$MetadataCase {
    ARM_MTE_METADATA(6),
    METADATA_NOT_SET(0);

    private final int value;

    private LinphoneTombstoneProtos$MemoryDump$MetadataCase(int value2) {
        this.value = value2;
    }

    @Deprecated
    public static LinphoneTombstoneProtos$MemoryDump$MetadataCase valueOf(int value2) {
        return forNumber(value2);
    }

    public static LinphoneTombstoneProtos$MemoryDump$MetadataCase forNumber(int value2) {
        if (value2 == 0) {
            return METADATA_NOT_SET;
        }
        // Any number other than 0 or 6 gives null instead of throwing, so callers must check for
        // null.
        if (value2 != 6) {
            return null;
        }
        return ARM_MTE_METADATA;
    }

    public int getNumber() {
        return this.value;
    }
}
