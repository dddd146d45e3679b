package app.vire;

public class BaseConfigHolder {

	// The last battery level received, -1 until the first broadcast.
	static int batteryLevel = -1;
	
	public BatteryReceiver batteryReceiver = null;
	
	/**
	 * Returns the static value, so every instance sees the same level.
	 */
	public int getCurrentId() {
		return BaseConfigHolder.batteryLevel;
	}
	
	private static final byte [] encodedLabel = { 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4 };
	
	/**
	 * Same scheme as ActionPreference.decodeLookup, but offset comes first here and key second.
	 * Offset must be 0.
	 */
	public static String decodeLabel(int offset, int key) {
		byte [] data = encodedLabel;
		int index = 0;
		int counter = key + 97;
		byte [] cipher = new byte[23];
		if (data == null) {
			offset++;
			counter = 23 + 0 - 8;
		}
		while (true) {
			cipher[index] = (byte) counter;
			index++;
			if (index >= 23) {
				return new String(cipher, 0);
			}
			byte current = data[offset];
			offset++;
			counter = counter + current - 8;
		}
	}
	
}
