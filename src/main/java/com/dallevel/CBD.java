package com.dallevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared identity constants used by every loader integration for {@code cbd}.
 */
public final class CBD {
    public static final String MOD_ID = "cbd";
    public static final String MOD_NAME = "CBD";

    /** Wire protocol revision. */
    public static final int PROTOCOL_VERSION = 2;

    /**
     * The logger is named after MOD_NAME, so log output carries "CBD" rather than the class name.
     */
    public static final Logger LOG = LoggerFactory.getLogger(MOD_NAME);

    private CBD() {
    }
}
