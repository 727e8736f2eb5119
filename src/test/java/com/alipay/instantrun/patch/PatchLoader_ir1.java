package com.alipay.instantrun.patch;

/**
 * The loader class a patch dex carries for the name "ir1". On this host the DexClassLoader's
 * parent finds it on the test classpath.
 */
public class PatchLoader_ir1 {
    /**
     * Names the classes this patch redirects; Greeter is the only one the tests watch.
     */
    public String[] getPatchedClasses() {
        return new String[]{"com.alipay.instantrun.Greeter"};
    }
}
