package com.alipay.instantrun;

/**
 * An app class as an instant-run build leaves it: its method hands over to $change when a patch
 * sets it. Greeter$override is the patched version that a patch dex carries.
 */
public class Greeter {
    public static Object $change;

    public static String greet() {
        // Any non-null $change answers with its own toString, so "patched" means the override is
        // in force and "original" means no patch is.
        return $change != null ? $change.toString() : "original";
    }

    public static class override {
        @Override
        public String toString() {
            return "patched";
        }
    }
}
