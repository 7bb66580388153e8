/*
 * Hands out distinct single-bit int masks from a shared static counter: 1, 2, 4, and so on.
 */
package util.bits;

public abstract class BitFlags {
    private static int flagIndex;

    public static final int nextFlag() {
        return takeNextFlag();
    }

    /**
     * After 32 calls the shift distance wraps around, so values repeat.
     */
    private static final int takeNextFlag() {
        int idx = flagIndex;
        flagIndex = idx + 1;
        return 1 << idx;
    }
}
