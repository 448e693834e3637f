package com.parse;

/** Lets the next test's Application initialise Parse again in this JVM. */
public final class ParseTestReset {
    public static void reset() {
        // Both registries are static, so they outlive an Application.
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
