package com.brarifen.guide;

/**
 * Holds the custom permission name used for push messages.
 */
public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.brarifen.guide.permission.JPUSH_MESSAGE";
    }
}
