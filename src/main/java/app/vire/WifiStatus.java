/*
 * Holds a shared Wi-Fi state value that reads as -1 until stateKnown is set, plus a public copy of
 * the byte-offset string routine.
 */
package app.vire;

public class WifiStatus {

    private static final byte[] encodedData = {21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7,
            14, -7, 27, 4};

    private final String networkName = "Vire WIFI";

    /**
     * state, stateKnown and wifiEnabled are static, so every instance shares them.
     */
    public static int state = 0;
    static boolean stateKnown = false;
    public static boolean wifiEnabled;
    public WifiListener listener = null;

    /**
     * Returns the static state only after stateKnown is set; -1 means unknown.
     */
    public int getState() {
        if (stateKnown)
            return state;
        return -1;
    }

    // Rebuilds a 23-character string from a start value and successive byte offsets
    public static String decodeString(int base, int index) {
        byte[] data = encodedData;
        byte[] result = new byte[23];
        int value = base + 97;
        if (data == null) {
            index++;
            value = 15;
        }
        int pos = 0;
        while (true) {
            result[pos] = (byte) value;
            if (++pos >= 23) {
                return new String(result, 0);
            }
            value = value + data[index] - 8;
            index++;
        }
    }
}
