package com.alipay.instantrun;

/**
 * Hooks of the host into InstantRunManager, handed in through setIRContext.
 */
public interface IRContext {

    /**
     * Asked when a patch name is added immediately but no class loader was registered for it
     * through loadPatch; true lets the app's default class loader serve that name.
     */
    boolean loadByDefaultClassLoader(String patchName);
}
