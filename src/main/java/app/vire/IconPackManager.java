/*
 * Finds installed icon packs and maps app components to drawable resources in the pack chosen in
 * settings. listIconPacks asks the package manager for activities that answer a theme intent and
 * keeps one entry per distinct taskAffinity. It returns those entries as JSON and then rebuilds
 * the icon map; getIconResource instead builds the map lazily on its first call. loadIconMap reads
 * the active pack name from the default shared preferences and obtains that package's Resources.
 * It then gives parseAppFilter a parser over the pack's appfilter data, taken from an XML resource
 * or an asset file, and parseAppFilter fills iconMap. The constructor needs
 * VireActivity.getInstance() to be non-null and records itself for the static getInstance.
 */
package app.vire;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPackManager implements MessageListener {

    /**
     * Holds one pack's label and package name. listIconPacks creates entries through the public
     * no-argument constructor, so owner stays null for those entries.
     */
    public final class IconPackInfo {
        public String label;
        public String packageName;
        private IconPackManager owner;

        public IconPackInfo() {

        }

        // clicks the view if the point (x, y) lies inside its bounds shifted by the offset
        private static boolean clickIfInside(View view, int offsetX, int offsetY, int x, int y) {
            // A null or non-clickable view returns false without a bounds test. The comparisons
            // are strict, so a point exactly on an edge is outside. For example, left 10 and right
            // 50 with offsetX 100 accept x from 111 to 149 only.
            if (view != null && view.isClickable()) {
                if (view.getLeft() + offsetX < x && view.getRight() + offsetX > x
                        && view.getTop() + offsetY < y && view.getBottom() + offsetY > y) {
                    return view.performClick();
                }
                return false;
            }
            return false;
        }

        private IconPackInfo(IconPackManager manager) {
            owner = manager;
        }

        // walks the children of the group and clicks the first one hit by the point (x, y)
        public static boolean clickChildAt(View view, int offsetX, int offsetY, int x, int y) {
            boolean clicked = false;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                int childCount = group.getChildCount();
                // The loop stops at the first hit. A child's own children are tried first,
                // recursively, with the offset grown by the child's left and top, because their
                // positions are relative to the child; a grandchild at left 5 inside a child at
                // left 20 is tested at 25 when the starting offset is 0. Only if nothing below is
                // clicked is the child itself tested, with the unchanged offset.
                for (int i = 0; i < childCount && !clicked; i++) {
                    View child = group.getChildAt(i);
                    if (child != null) {
                        clicked = clickChildAt(child, child.getLeft() + offsetX, child.getTop() + offsetY, x, y);
                        if (!clicked) {
                            clicked = clickIfInside(child, offsetX, offsetY, x, y);
                        }
                        child.getId();
                        child.getWidth();
                        child.getHeight();
                    }
                }
            }
            return clicked;
        }
    }

    /**
     * Set by the constructor, so getInstance returns the most recently constructed manager, or
     * null before any has been made.
     */
    private static IconPackManager instance = null;

    /**
     * Cleared and refilled on every listIconPacks call; its entries are IconPackInfo objects.
     */
    private LinkedList iconPacks = new LinkedList();

    /**
     * Captures the text between the braces. parseAppFilter calls matches(), so the whole attribute
     * must have this form; "ComponentInfo{com.a/com.a.Main}" yields the key "com.a/com.a.Main".
     */
    private Pattern componentPattern = Pattern.compile("ComponentInfo\\{(.*)\\}");
    /**
     * Null until the first load. Afterwards it maps component keys to "package:drawable/name"
     * strings, and each load replaces it with a fresh map.
     */
    private HashMap iconMap = null;

    private PackageManager packageManager = null;

    private final EventBus eventBus;

    @Override
    public void onRegistered(String messageId) {
    }

    @Override
    public void onUnregistered(String event) {
    }

    @Override
    public void onEvent(EventMessage event) {

    }

    public IconPackManager(EventBus eb) {
        this.eventBus = eb;
        // Kept for the reflective package queries and for loading activity labels.
        packageManager = VireActivity.getInstance().getPackageManager();
        instance = this;
    }

    private static final byte[] encodedBytes = new byte[]{15, -8, 16, -1, -4, -3,
            -52, 55, 14, 1, 8, -13,
            11, 8, -68, 68, -1, -61, 36, 19, 4, 10, -8, 8, 0, -22, 22, 15, -11, 8, 0, 15};

    /**
     * Builds a fixed 33-byte string. The first byte is key + 97, and each following byte is the
     * previous one plus encodedBytes[start++] - 2, so a call starting at 0 consumes all 32 table
     * entries. The bytes become characters through the String(byte[], int) constructor with a high
     * byte of 0.
     */
    private static String decodeString(int start, int key) {
        int b = key + 97;
        int a = 0;
        int n = 33;
        byte[] out = new byte[n];
        if (encodedBytes == null) {
            start++;
            b = n - 2;
        }
        while (true) {
            out[a] = (byte) b;
            a++;
            if (a >= n)
                return new String(out, 0);
            b = b + encodedBytes[start++] - 2;
        }
    }

    public String listIconPacks() throws Throwable {
        iconPacks.clear();
        Intent intent = new Intent("com.gau.go.launcherex.theme");
        List packages;

        try {
            // queryIntentActivities is invoked reflectively, with flags 0, on a class whose name
            // decodeString(0, 0) produces. An exception from the invoked method arrives wrapped,
            // and getCause rethrows the underlying one.
            packages = (List)
                    Class.forName(decodeString(0, 0)).getMethod("queryIntentActivities", Intent.class, int.class).invoke(packageManager,
                            intent, 0);
        } catch (Throwable localThrowable) {
            throw localThrowable.getCause();
        }
        for (ResolveInfo ri : (List<ResolveInfo>) packages) {
            ActivityInfo activity = ri.activityInfo;
            // Activities without a taskAffinity are skipped. The linear scan below removes
            // duplicates by affinity, so the first activity seen for an affinity supplies that
            // pack's label.
            if (activity.taskAffinity != null) {
                boolean found = false;
                for (Iterator iter = iconPacks.iterator(); iter.hasNext(); ) {
                    IconPackInfo pack = (IconPackInfo) iter.next();
                    if (pack.packageName.equals(activity.taskAffinity)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    IconPackInfo pack;
                    pack = new IconPackInfo();
                    pack.packageName = activity.taskAffinity;
                    pack.label = ri.loadLabel(packageManager).toString();
                    iconPacks.add(pack);
                }
            }
        }


        // The result has the form {"iconpacks":[{"package":…,"title":…},…]}. A JSONException while
        // building it is swallowed, and the returned object then lacks the array.
        JSONObject json = new JSONObject();

        JSONArray array = new JSONArray();
        try {
            for (Iterator iter = iconPacks.iterator(); iter.hasNext(); ) {
                IconPackInfo pack = (IconPackInfo) iter.next();
                JSONObject object = new JSONObject();
                object.put("package", pack.packageName);
                object.put("title", pack.label);
                array.put(object);
            }

            json.put("iconpacks", array);
        } catch (JSONException e) {
        }


        // Each listing also rebuilds iconMap from the pack that is selected at that moment.
        loadIconMap();

        return json.toString();
    }

    private synchronized void loadIconMap() throws Throwable {
        // A fresh empty map is installed before any check. If no pack is selected ("none", which
        // is also the default when the key is absent) or the package cannot be found, lookups see
        // an empty map rather than null, and getIconResource does not retry the load.
        iconMap = new HashMap();
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(VireActivity.getInstance().getApplicationContext());
        String activePack = settings.getString("__engine_config_restart__active_icon_pack", "none");
        if (activePack.equals("none")) {
            return;
        }

        Resources iconRes = null;
        try {
            try {
                // getResourcesForApplication is invoked reflectively. A NameNotFoundException that
                // the target throws is unwrapped by getCause, reaches the outer catch, and ends
                // the load with an empty map.
                iconRes = (Resources)
                        Class.forName(decodeString(0, 0)).getMethod("getResourcesForApplication", String.class).invoke(packageManager,
                                activePack);
            } catch (Throwable localThrowable) {
                throw localThrowable.getCause();
            }
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        if (iconRes != null) {
            // An xml/appfilter resource in the pack is preferred. getIdentifier returns 0 when it
            // is absent, and the pack's appfilter.xml asset is read instead; the null encoding
            // lets the parser detect it.
            int id = iconRes.getIdentifier(activePack + ":xml/appfilter", null, null);
            XmlPullParser parser = null;
            InputStream in = null;
            if (id != 0) {
                parser = iconRes.getXml(id);
            } else {
                AssetManager manager = iconRes.getAssets();
                try {
                    in = manager.open("appfilter.xml");
                    XmlPullParserFactory factory = XmlPullParserFactory
                            .newInstance();

                    parser = factory.newPullParser();
                    parser.setInput(in, null);
                } catch (IOException e) {
                    parser = null;
                } catch (XmlPullParserException e) {
                    parser = null;
                }

                // If the asset cannot be opened or no parser can be set up, the map stays empty.
                if (parser == null) {
                    return;
                }
            }
            parseAppFilter(parser, activePack);
            // The asset file the parser read, if any, is closed once parsing is done.
            if (in != null) in.close();
        }
    }

    private void parseAppFilter(XmlPullParser parser, String iconResourcePackageName) {
        try {

            // Only start tags named item are used, and each needs both a component and a drawable
            // attribute; other attributes are ignored. A parse or read error ends the loop but
            // keeps the entries already added.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG
                        && parser.getName().equals("item")) {
                    String component = null, drawable = null;
                    int count = parser.getAttributeCount();
                    for (int i = 0; i < count; i++) {
                        String attr = parser.getAttributeName(i);
                        String value = parser.getAttributeValue(i);
                        if (attr.equals("component")) {
                            component = value;

                        } else if (attr.equals("drawable")) {
                            drawable = value;
                        }
                    }

                    if (component != null && drawable != null) {
                        Matcher matcher = componentPattern.matcher(component);
                        if (matcher.matches()) {
                            String key = matcher.group(1);
                            // The first item listed for a component wins, and later duplicates are
                            // ignored. The drawable is stored fully qualified, so pack p with
                            // drawable "cam" gives "p:drawable/cam".
                            if (!iconMap.containsKey(key)) {
                                drawable = iconResourcePackageName + ":drawable/" + drawable;
                                iconMap.put(key, drawable);
                            }
                        }
                    }
                }
            }
        } catch (XmlPullParserException e) {

        } catch (IOException e) {

        }
    }

    /**
     * Shares its lock with loadIconMap and loads the map only while it is still null. The key must
     * be the text inside ComponentInfo{...}. The method returns null for components the pack does
     * not list.
     */
    public final synchronized String getIconResource(String componentString) throws Throwable {
        if (iconMap == null) {
            loadIconMap();

        }

        if (iconMap.containsKey(componentString)) {
            return (String) iconMap.get(componentString);
        }

        return null;
    }


    public static IconPackManager getInstance() {
        return instance;
    }


}
