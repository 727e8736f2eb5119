package com.alipay.dexpatch.patch;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One dex entry to extract: from the patch (type 1) or from the original apk (type 0). Sorting
 * puts patch dex first, so its classes win, then apk dex by classes index (classes.dex,
 * classes2.dex, ..., classes10.dex).
 */
public class DexInfo implements Comparable<DexInfo> {
    public int type;
    public ZipFile zipFile;
    public String entryName;
    public ZipEntry zipEntry;
    public String newEntryName;

    /**
     * "classes.dex" is 1, "classesN.dex" is N; a name that is not of that form sorts last.
     */
    private static int classesIndex(String entryName) {
        if (entryName == null || !entryName.startsWith("classes") || !entryName.endsWith(".dex")) {
            return Integer.MAX_VALUE;
        }
        // Example: "classes10.dex" yields "10", i.e. 10. The comparison is numeric, so it sorts
        // after classes2.dex, where plain string order would put it before.
        String index = entryName.substring("classes".length(), entryName.length() - ".dex".length());
        if (index.isEmpty()) {
            return 1;
        }
        try {
            return Integer.parseInt(index);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public int compareTo(DexInfo o) {
        if (type != o.type) {
            return type == 1 ? -1 : 1;
        }
        if (type == 0) {
            int c = Integer.compare(classesIndex(entryName), classesIndex(o.entryName));
            if (c != 0) {
                return c;
            }
        }
        // Ties, and all patch dex entries, fall back to name order. String.valueOf lets a null
        // name sort as "null".
        return String.valueOf(entryName).compareTo(String.valueOf(o.entryName));
    }
}
