/*
 * Gates diagnostic printing for the package by category, holding the enabled categories as bits in
 * a BitSet indexed by the OPTS_ constants. When the class loads, a static block reads a property
 * value once through a privileged action. Each constructor then either adopts a caller's BitSet or
 * parses that shared value in loadOptions. The out methods print a text message, or a hex dump of
 * bytes, to standard output behind a per-category prefix, but only when on(category) reports that
 * category as enabled. Fixed texts come from string tables that the two getString helpers build
 * during class initialization.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 *
 * This class provides the debug/trace functionality for jgss package
 */
public class Debug {

    /**
     *
     * Packs options for debug/trace
     */

    public static final int OPTS_ALL = 1;
    /**
     * Values 1 through 11 double as bit indexes; OPTS_ALL and OPTS_OFF are control values rather
     * than printable categories, and bit 0 is never assigned.
     */
    public static final int OPTS_OFF = 2;
    public static final int OPTS_CAT_APPLICATION = 3;
    public static final int OPTS_CAT_CONTEXT = 4;
    public static final int OPTS_CAT_CREDENTIAL = 5;
    public static final int OPTS_CAT_MARSHAL = 6;
    public static final int OPTS_CAT_MIC = 7;
    public static final int OPTS_CAT_PROVIDER = 8;
    public static final int OPTS_CAT_WRAP = 9;
    public static final int OPTS_CAT_UNMARSHAL = 10;
    public static final int OPTS_CAT_QOP = 11;

    /**
     * Twelve bits cover indexes 0 to 11, the highest constant being OPTS_CAT_QOP = 11; a BitSet
     * grows on demand, so this is only an initial size, reused by every reset.
     */
    private final int bitSetSize = 12; // number of options in debug

    private BitSet options = new BitSet(bitSetSize);
    private PrintStream output = System.out;
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    /**
     * Written once per class load by the static block and shared by every instance; null makes
     * loadOptions fall back to the application category.
     */
    private static String debugProperty = null;

    private static String exitMessage = null;

    /**
     * If parsing fails, the error is printed and the instance starts with no categories enabled,
     * so it stays silent.
     */
    public Debug() {
        try {
            loadOptions();
        } catch (Exception e) {
            System.out.println(encodedStrings[2] + e.toString());
            options = new BitSet(bitSetSize);
        }
    }

    /**
     * A non-null BitSet is assigned by reference, so later set and unset calls on this instance
     * also change the caller's BitSet.
     */
    public Debug(BitSet options) {
        try {
            if (options != null) {
                this.options = options;
            } else {
                loadOptions();
            }
        } catch (Exception e) {
            System.out.println(encodedStrings[2] + e.toString());
            options = new BitSet(bitSetSize);
        }
    }

    /**
     * Rejects OPTS_ALL and OPTS_OFF because they name no printable category. If the check or the
     * prefix lookup throws, for example when a negative category makes BitSet.get throw, the error
     * is printed and all bits are cleared, so the instance prints nothing further. Example: with
     * only OPTS_ALL set, out(OPTS_CAT_MIC, msg) passes on(7) through bit 1 and prints.
     */
    public void out(int category, String message) {
        if (category == OPTS_ALL || category == OPTS_OFF) {
            // # Illegal Arguments
            return;
        }

        try {
            if (on(category)) {
                System.out.println(getCategoryPrefix(category) + message);
                System.out.flush();
            }
        } catch (Exception e) {
            System.out.println(encodedStrings[0] + e.toString());
            options = new BitSet(bitSetSize);
        }
    }

    /**
     * A null array prints the category prefix followed by a fixed table entry instead of a dump.
     * Unlike the String variant, this catches any Throwable and clears the options without
     * printing anything.
     */
    public void out(int category, byte aByte[]) {
        if (category == OPTS_ALL || category == OPTS_OFF)
            return;
        try {
            if (on(category)) {
                if (aByte != null) {
                    String buf = hexEncoder.encodeBuffer(aByte);
                    System.out.println(getCategoryPrefix(category) + buf);
                    System.out.flush();
                } else {
                    System.out.println(getCategoryPrefix(category) + encodedStrings[1]);
                    System.out.flush();
                }
            }
        } catch (Throwable t) {
            options = new BitSet(bitSetSize);
        }
    }

    void outBytes(int category, byte aByte[], String prefix) {
        out(category, aByte);
    }

    /**
     * True when OPTS_ALL or any category bit from 3 to 11 is set; a set OPTS_OFF bit, possible
     * through the BitSet constructor, does not count.
     */
    public boolean on() {
        return options.get(OPTS_ALL) ||
                options.get(OPTS_CAT_APPLICATION) ||
                options.get(OPTS_CAT_CONTEXT) ||
                options.get(OPTS_CAT_CREDENTIAL) ||
                options.get(OPTS_CAT_MARSHAL) ||
                options.get(OPTS_CAT_MIC) ||
                options.get(OPTS_CAT_PROVIDER) ||
                options.get(OPTS_CAT_WRAP) ||
                options.get(OPTS_CAT_UNMARSHAL) ||
                options.get(OPTS_CAT_QOP);
    }

    /**
     * The OPTS_ALL bit enables every category, so a category's own bit need not be set.
     */
    public boolean on(int category) {
        return options.get(category) || options.get(OPTS_ALL);
    }

    /**
     * set(OPTS_OFF) replaces the bits with an empty set instead of setting bit 2; set(OPTS_ALL)
     * sets bit 1, which on(int) treats as every category.
     */
    public void set(int category) {
        if (category == OPTS_OFF) {
            options = new BitSet(bitSetSize);
        } else {
            options.set(category);
        }
    }

    /**
     * unset(OPTS_OFF) does nothing, while unset(OPTS_ALL) clears every bit, including individually
     * set categories, not only bit 1.
     */
    public void unset(int category) {
        if (category == OPTS_OFF) {
            return;
        }

        if (category == OPTS_ALL) {
            options = new BitSet(bitSetSize);
        } else {
            options.clear(category);
        }
    }

    @Override
    public String toString() {
        // The OPTS_ALL case and the all-off case each return a single localized label looked up by
        // key. Otherwise the method appends one table entry per enabled category, in the fixed
        // order application, context, credential, marshal, MIC, provider, wrap, unmarshal, QOP.
        String optionsStr = getClass().getName() + i18nprefix;

        if (options.get(OPTS_ALL)) {
            return optionsStr + PropertyResource.getGeneralInstance().getString(encodedStrings[9]) + i18nsuffix;
        }

        if (!on()) {
            return optionsStr + PropertyResource.getGeneralInstance().getString(encodedStrings[8]) + i18nsuffix;
        }

        if (options.get(OPTS_CAT_APPLICATION)) {
            optionsStr = optionsStr + encodedStrings[7];
        }

        if (options.get(OPTS_CAT_CONTEXT)) {
            optionsStr = optionsStr + encodedStrings[6];
        }

        if (options.get(OPTS_CAT_CREDENTIAL)) {
            optionsStr = optionsStr + encodedStrings[5];
        }

        if (options.get(OPTS_CAT_MARSHAL)) {
            optionsStr = optionsStr + encodedStrings[4];
        }

        if (options.get(OPTS_CAT_MIC)) {
            optionsStr = optionsStr + encodedStrings[3];
        }

        if (options.get(OPTS_CAT_PROVIDER)) {
            optionsStr = optionsStr + encodedStrings[13];
        }

        if (options.get(OPTS_CAT_WRAP)) {
            optionsStr = optionsStr + encodedStrings[12];
        }

        if (options.get(OPTS_CAT_UNMARSHAL)) {
            optionsStr = optionsStr + encodedStrings[11];
        }

        if (options.get(OPTS_CAT_QOP)) {
            optionsStr = optionsStr + encodedStrings[10];
        }

        return optionsStr + i18nsuffix;
    }

    /**
     * Tokens are matched case-insensitively, and several categories accept more than one spelling;
     * unrecognized tokens are skipped.
     */
    private void loadOptions() {
        if (debugProperty == null) { // use default
            options.set(OPTS_CAT_APPLICATION);
            return;
        }

        StringTokenizer strTokens = new StringTokenizer(debugProperty, encodedStrings[29]);
        while (strTokens.hasMoreTokens()) {
            String nextop = strTokens.nextToken();

            // An off token discards bits set by earlier tokens and returns at once. This skips the
            // remaining tokens and the fallback below, so nothing is printed.
            if (nextop.equalsIgnoreCase(encodedStrings[34])) {
                options = new BitSet(bitSetSize);
                return;
            } else if (nextop.equalsIgnoreCase(encodedStrings[17])) {
                options.set(OPTS_ALL);
                return;
            } else if (nextop.equalsIgnoreCase(encodedStrings[22]) || nextop.equalsIgnoreCase(encodedStrings[7])) {
                options.set(OPTS_CAT_APPLICATION);
            } else if (nextop.equalsIgnoreCase(encodedStrings[26]) || nextop.equalsIgnoreCase(encodedStrings[31])) {
                options.set(OPTS_CAT_CONTEXT);
            } else if (nextop.equalsIgnoreCase(encodedStrings[14])) {
                options.set(OPTS_CAT_WRAP);
            } else if (nextop.equalsIgnoreCase(encodedStrings[19])) {
                options.set(OPTS_CAT_MIC);
            } else if (nextop.equalsIgnoreCase(encodedStrings[24]) || nextop.equalsIgnoreCase(encodedStrings[28])) {
                options.set(OPTS_CAT_MARSHAL);
            } else if (nextop.equalsIgnoreCase(encodedStrings[33]) || nextop.equalsIgnoreCase(encodedStrings[16])) {
                options.set(OPTS_CAT_UNMARSHAL);
            } else if (nextop.equalsIgnoreCase(encodedStrings[21]) || nextop.equalsIgnoreCase(encodedStrings[25]) ||
                    nextop.equalsIgnoreCase(encodedStrings[30]) || nextop.equalsIgnoreCase(encodedStrings[35])) {
                options.set(OPTS_CAT_PROVIDER);
            } else if (nextop.equalsIgnoreCase(encodedStrings[18]) || nextop.equalsIgnoreCase(encodedStrings[23]) ||
                    nextop.equalsIgnoreCase(encodedStrings[27]) || nextop.equalsIgnoreCase(encodedStrings[32])) {
                options.set(OPTS_CAT_CREDENTIAL);
            } else if (nextop.equalsIgnoreCase(encodedStrings[15])) {
                options.set(OPTS_CAT_QOP);
            } else if (nextop.equalsIgnoreCase(encodedStrings[20])) {
                System.out.println(exitMessage);
                System.out.flush();
                System.exit(1);
            }
        }

        // Example: a value whose only tokens are unrecognized leaves the set empty here and ends
        // with just OPTS_CAT_APPLICATION.
        if (options.isEmpty()) {
            // nothing selected; fall back to the default category
            options.set(OPTS_CAT_APPLICATION);
        }
    }

    private static final String i18nprefix = "";
    private static final String i18nsuffix = "";

    /**
     * Indexed directly by category number, so its twelve entries line up with indexes 0 to 11.
     */
    private static final String[] categoryPrefixes = {
            getString(""
            ), getString(""), getString(""), getString(""),
            getString(""
            ), getString(""), getString(""), getString(""),
            getString(""
            ), getString(""), getString(""
            ), getString(""
            )
    };

    /**
     * A category outside 0 to 11 throws ArrayIndexOutOfBoundsException, which both out methods
     * catch.
     */
    private String getCategoryPrefix(int category) {
        return categoryPrefixes[category];
    }

    /**
     * Thirty-six entries built by getString during static initialization, which runs before the
     * static block below and before any constructor reads them.
     */
    private static final String encodedStrings[] =
            {
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
                    getString(""),
            };

    // Decodes an obfuscated string literal
    private static String getString(String encoded) {
        // Each character is changed only by XOR, so applying the same steps twice restores the
        // input. Length 0 returns unchanged, while length 1 gets an extra XOR with 0x73 before the
        // cyclic pass. The result is interned, so equal outputs share one String instance.
        char buf[] = encoded.toCharArray();
        int len = buf.length;

        if (len >= 2) {
            buf = getString(buf,
                    0,
                    buf.length);
        } else if (len == 1) {
            buf[0] ^= 0x73;
            buf = getString(buf,
                    0,
                    buf.length);
        }

        return new String(buf).intern();
    }

    private static char[] getString(char[] buf,
                                    int start,
                                    int count) {
        // Changes buf in place and returns the same array. The key cycles through five values by
        // i, the offset from start, so offsets 0 and 5 use the same key. Example: 'A' (0x41) at
        // offset 0 becomes 0x41 ^ 0x12 = 0x53, 'S'.
        for (int i = 0, j = start, k = start + count; ; ) {
            if (j >= k)
                break;
            switch (i % 5) {
                case 0:
                    buf[j] ^= 0x12;
                    break;
                case 1:
                    buf[j] ^= 0x1a;
                    break;
                case 2:
                    buf[j] ^= 0x37;
                    break;
                case 3:
                    buf[j] ^= 0x4c;
                    break;
                default:
                    buf[j] ^= 0x73;
                    break;
            }

            j++;
            i++;
        }

        return buf;
    }

    /*
     * static code; set default debug properties
     */
    static {
        try {
            // Runs the action under AccessController.doPrivileged, so the read relies on this
            // class's own permissions rather than its callers'.
            debugProperty = AccessController.doPrivileged(new DebugPropertyAction());
        } catch (Exception ex) {
            System.err.println(getString(""
            ) + ex.toString());
            debugProperty = null;
        }

        // Built here so that loadOptions can print it just before exiting.
        exitMessage = getString(""
        );
    }
}
