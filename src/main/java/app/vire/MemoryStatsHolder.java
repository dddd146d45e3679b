/*
 * Answers memory-stat requests arriving as JSON events. When the message's action matches a name
 * rebuilt by decodeText, the listener reads the system's available memory and this process's
 * private dirty memory and sends them as an applet.stat_update event. The listener is an inner
 * class, so each instance is tied to an enclosing MemoryStatsHolder; a static slot, initially
 * null, can hold one listener. Registration callbacks do nothing.
 */
package app.vire;

import android.app.ActivityManager;

import org.json.JSONException;
import org.json.JSONObject;

 public final class MemoryStatsHolder {
    public static MemoryStatsListener instance = null;

     public final class MemoryStatsListener implements MessageListener {
        private static final byte[] encodedText = {-7, -14, -5, 17, -17};

        private MemoryStatsHolder outer;

        /**
         * The fullscreen argument is not read; construction only records the enclosing holder.
         */
        public MemoryStatsListener(FullscreenHost fullscreen) {
            this();
        }

        private MemoryStatsListener() {
            outer = MemoryStatsHolder.this;
        }

        @Override
        public final void onEvent(EventMessage message) {
            String data = new String(message.data);
            try {
                JSONObject json = new JSONObject(data);
                // A missing "action" key throws JSONException, which is caught below, so nothing
                // is sent.
                String action = json.getString("action");
                String decodedAction = decodeText(0, 0);
                // contentEquals compares characters exactly, so a case difference does not match.
                if (action.contentEquals(decodedAction)) {
                    ActivityManager am = (ActivityManager)
                            VireActivity.getInstance().getSystemService(
                                    android.content.Context.ACTIVITY_SERVICE);

                    ActivityManager.MemoryInfo memInfoObj;
                    memInfoObj = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(memInfoObj);

                    android.os.Debug.MemoryInfo debugMemInfoObj;
                    debugMemInfoObj = new android.os.Debug.MemoryInfo();
                    android.os.Debug.getMemoryInfo(
                            debugMemInfoObj);

                    long availMem = memInfoObj.availMem;
                    // availMem is in bytes; dividing by 1048576 gives MiB, e.g. 1610612736 bytes
                    // give 1536.0.
                    float freeRamMB = (float) availMem / 1048576.0f;

                    // These per-heap values are in kB as Debug.MemoryInfo reports them and are
                    // sent unscaled.
                    int dalvikPrivDirty =
                            debugMemInfoObj.dalvikPrivateDirty;

                    int nativePrivDirty =
                            debugMemInfoObj.nativePrivateDirty;

                    int otherPrivDirty =
                            debugMemInfoObj.otherPrivateDirty;

                    int totalPrivDirtyKB =
                            debugMemInfoObj.getTotalPrivateDirty();
                    // getTotalPrivateDirty returns kB; dividing by 1024 gives MB, e.g. 51200 kB
                    // gives 50.0.
                    float totalPrivMB = (float) totalPrivDirtyKB / 1024.0f;

                    JSONObject stats = new JSONObject();
                    try {
                        stats.put("free_ram", freeRamMB);
                        stats.put("total_priv", totalPrivMB);
                        stats.put("dalvik_priv_pages", dalvikPrivDirty);
                        stats.put("native_priv_pages", nativePrivDirty);
                        stats.put("other_priv_pages", otherPrivDirty);
                    } catch (JSONException e) {
                        // A failed put only logs; the event is still sent with whatever keys were
                        // added.
                        e.printStackTrace();
                    }

                    EventDispatcher.sendEvent(
                            "applet.stat_update",
                            42,
                            stats.toString()
                    );
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onRegistered(String str) {
        }

        @Override
        public final void onUnregistered(String str) {
        }

        // Rebuilds a string from the offsets in encodedText
        private static String decodeText(int i, int i2) {
            int i3 = 0;
            // The first byte is 117 plus i2, and each later byte is the previous one plus the next
            // table entry plus 2; six bytes are produced from five entries starting at i.
            int i4 = i2 + 117;
            byte[] bArr = encodedText;
            byte[] bArr2 = new byte[6];
            if (bArr == null) {
                i++;
                i4 = 6 + 0 + 2;
            }
            while (true) {
                bArr2[i3] = (byte) i4;
                if (++i3 >= 6) {
                    return new String(bArr2, 0);
                }
                byte delta = bArr[i];
                i++;
                i4 = i4 + delta + 2;
            }
        }
    }
}
