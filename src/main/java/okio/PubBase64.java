package okio;

/**
 * Opens okio's package-private Base64 decoder to the project.
 */
public final class PubBase64 {
    /**
     * Not instantiable; the class holds only the static delegate.
     */
    private PubBase64() {
    }

    // null when the text is not Base64
    public static byte[] decode(String s) {
        return Base64.decode(s);
    }
}
