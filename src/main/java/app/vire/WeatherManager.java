/*
 * Keeps the weather location choice in shared preferences and fetches, caches and publishes
 * current conditions. The constructor restores the chosen key and name from the stored location
 * list. setCurrentLocation and setUseCurrentLocation change the choice and set locationChanged.
 * refreshIfEnabled starts a RefreshThread when weather is enabled. loadWeather first publishes
 * whatever the cache file holds. Unless the cache is under an hour old and the location is
 * unchanged, it then resolves a location key, downloads the conditions, publishes them and
 * rewrites the cache. scheduleRefresh adds a Timer that runs a WeatherRefreshTask after ten
 * seconds and then hourly.
 */
package app.vire;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherManager implements MessageListener {

    private static final byte[] encodedData = {21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7,
            14, -7, 27, 4};

    private final EventBus eventBus;
    private Context context;
    /**
     * Location key used in the conditions URL; "0" means no stored pick, and loadWeather then
     * looks a key up from the device position.
     */
    private String currentKey;
    private String currentName;
    /**
     * Service root ending in '/', joined directly to paths such as currentconditions/v1/.
     */
    private String baseUrl;
    private final String locationsPrefKey = "WEATHER_LOCATIONS";
    /**
     * Set by each constructor call, so getInstance returns the most recently built manager, or
     * null before any.
     */
    private static WeatherManager instance;
    private final String currentLocationPrefKey = "WEATHER_CURRENT_LOCATION";
    SharedPreferences prefs;
    public Timer timer;
    /**
     * Query fragment appended to every request; each URL already ends in '?' or '&' before it, so
     * it carries no separator of its own.
     */
    private static String apiKeyQuery = "apikey=YOUR_API_KEY";

    /**
     * Starts true and becomes false only when the constructor finds the stored key in the location
     * list, or through setUseCurrentLocation(false).
     */
    private boolean useCurrentLocation;
    /**
     * Set by either location setter so loadWeather refetches even when the cache is fresh; cleared
     * only after the cache file is written.
     */
    private boolean locationChanged;
    private WeatherParser weatherParser;
    /**
     * Assigned together with timer in scheduleRefresh and cleared together with it in stopTimers.
     */
    private WeatherRefreshTask refreshTask;
    public ConnectivityManager connectivity;

    /**
     * One search result: key is the service's location key, name the city name stored with it, and
     * displayName the "city, area, country" text shown in the pick list.
     */
    final class WeatherLocation {
        public String key;
        public String name;
        public String displayName;
    }

    /**
     * prefs and connectivity are set before any early return below, so both exist even when the
     * stored key is "0".
     */
    public WeatherManager(Context context, EventBus eventBus) throws Throwable {
        this.context = null;
        this.currentKey = "0";
        this.currentName = "";
        this.baseUrl = null;
        this.prefs = null;
        this.timer = null;
        this.refreshTask = null;
        this.connectivity = null;
        this.useCurrentLocation = true;
        this.locationChanged = false;
        this.weatherParser = new WeatherParser();
        this.context = context;
        this.eventBus = eventBus;

        // Subscribes to register.core.weather messages; onEvent refreshes when one carries
        // register true.
        this.eventBus.addListener("register.core.weather", this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        instance = this;

        // The service is looked up reflectively through an encoded class name
        Object service;
        try {
            service = Class.forName(decodeString(0, 0)).getMethod("getSystemService", String.class)
                    .invoke(context, Context.CONNECTIVITY_SERVICE);
        } catch (Throwable e) {
            // Rethrows the underlying cause of the reflective call, which the constructor's throws
            // Throwable clause lets through.
            throw e.getCause();
        }
        connectivity = (ConnectivityManager) service;

        // Flavor comparison; in this build it is always false, so the production host is used
        // unless the WEATHER_BASE_URL setting names another one (ending in '/')
        if ("development".equals("commercial")) {
            baseUrl = "https://apidev.accuweather.com/";
        }
        else {
            baseUrl = prefs.getString("WEATHER_BASE_URL", "https://api.accuweather.com/");
        }

        // Restores the pick. A missing preference, a stored "0" or a key absent from the list
        // leaves useCurrentLocation true and currentKey "0"; otherwise key and name come from the
        // matching list entry.
        if (prefs.contains(currentLocationPrefKey)) {
            String key = prefs.getString(currentLocationPrefKey, "0");
            if (key.equals("0")) {
                useCurrentLocation = true;
                return;
            }

            String locations = prefs.getString(locationsPrefKey, "");

            if (locations.length() > 0) {
                try {
                    JSONArray locationsArray = new JSONArray(locations);
                    // The first entry with a matching key wins; a malformed list leaves the
                    // defaults in place.
                    for (int i = 0; i < locationsArray.length(); i++) {
                        JSONObject obj = locationsArray.getJSONObject(i);
                        String objKey = obj.getString("key");
                        if (objKey.equals(key)) {
                            currentKey = key;
                            currentName = obj.getString("name");
                            useCurrentLocation = false;
                            return;
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Cancels the scheduled refresh; calling it again when nothing is scheduled does nothing.
     */
    public final void stopTimers() {
        if (timer != null) {
            // refreshTask is non-null whenever timer is, because scheduleRefresh assigns both
            // together.
            refreshTask.cancel();
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    /**
     * Refreshes once right away, then, only when a network is connected, replaces any existing
     * timer with one that first fires after 10000 ms and then every hour.
     */
    public final void scheduleRefresh() {

        // This immediate refresh runs even when offline; only the timer setup is skipped.
        refreshIfEnabled();

        NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected())
            return;

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }

        timer = new Timer();
        refreshTask = new WeatherRefreshTask(this);
        timer.schedule(refreshTask, 10000L, DateUtils.HOUR_IN_MILLIS);
    }

    @Override
    public void onRegistered(String messageId) {

    }

    @Override
    public void onUnregistered(String messageId) {

    }

    /**
     * Message data must be JSON with a boolean register field; anything else is ignored, and
     * register false does nothing.
     */
    @Override
    public void onEvent(EventMessage message) {
        String msg_str = new String(message.data);

        boolean reg = false;
        try {
            JSONObject root = new JSONObject(msg_str);
            reg = root.getBoolean("register");
        } catch (JSONException e) {
            return;
        }

        if (reg) { // register element
            refreshIfEnabled();
        }
    }

    /**
     * Choosing the device position also stores key "0" so the choice survives a restart; choosing
     * false leaves the stored key as it is.
     */
    public final void setUseCurrentLocation(boolean useCurrent) {
        this.useCurrentLocation = useCurrent;
        this.locationChanged = true;
        if (useCurrent) {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putString(currentLocationPrefKey, "0");
            editor.commit();
        }
    }

    /**
     * Changes name and key in memory and persists only the key; the constructor later looks the
     * name up in the location list by that key. This does not clear useCurrentLocation, so callers
     * turn it off first, as LocationPickListener does.
     */
    public final void setCurrentLocation(String name, String key) {
        this.currentName = name;
        this.currentKey = key;
        this.locationChanged = true;
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(currentLocationPrefKey, key);
        editor.commit();
    }

    public String getLocationsJson() {
        return prefs.getString(locationsPrefKey, "");
    }

    /**
     * Publishes a core.weather event whose JSON always has the five display fields. They hold
     * placeholders with "--" temperatures when nothing is parsed yet, or values from the first
     * parsed condition plus pressure and link.
     */
    private void publishWeather () {
        JSONObject state = new JSONObject();
        try {
            state.put("condition", "");
            state.put("temperature", "--\u2103");
            state.put("temperatureF", "--\u2109");
            state.put("location_name", "");
            state.put("numeric_condition", 0);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        WeatherParser.WeatherData weather = weatherParser.lastWeather;
        if (weather != null) {
            WeatherParser.WeatherCondition condition = weather.conditions.get(0);
            if (condition != null) {
                String location_name = condition.localizedName;
                // Rounds to whole degrees, so 21.6 becomes "22℃"; a null Locale applies no
                // localization.
                String temperatureMetric = String.format((Locale) null, "%.0f\u2103",
                        condition.metricTemperature);
                String temperatureImperial = String.format((Locale) null, "%.0f\u2109",
                        condition.imperialTemperature);

                String conditionStr = condition.weatherText;
                int numeric_condition = condition.weatherIcon;
                String weatherLink = condition.mobileLink;

                try {
                    state.put("location_name", location_name);
                    state.put("condition", conditionStr);
                    state.put("temperature", temperatureMetric);
                    state.put("temperatureF", temperatureImperial);
                    state.put("numeric_condition", numeric_condition);
                    state.put("pressure", 0.0);
                    state.put("link", weatherLink);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        EventDispatcher.sendEvent("core.weather", 7, state.toString());
    }

    /**
     * Returns the response body as text, each line followed by "\n". It returns null when the URL
     * is malformed or the connection cannot be opened; a read error mid-stream returns the lines
     * read so far.
     */
    private static String fetchUrl(String url) {
        URL parsedUrl = null;
        String result = "";
        try {
            // Only spaces are escaped; for example the geoposition query "52.52, 13.40" becomes
            // "52.52,%2013.40".
            url = url.replace(" ", "%20");
            parsedUrl = new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }

        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(parsedUrl.openStream()));
        } catch (IOException e) {
            return null;
        }

        try {
            String inputLine;
            while ((inputLine = in.readLine()) != null)
                result += inputLine + "\n";
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }

        return result;
    }

    /**
     * Builds the language parameter: the language alone when there is no variant, else language,
     * '-', and the lowercased variant, so "de" with variant "POSIX" gives "de-posix".
     */
    private static String getLocale() {
        Locale loc = Locale.getDefault();
        String language = loc.getLanguage();
        String variant = loc.getVariant();
        if (variant.length() == 0)
            return language;
        return language + "-" + variant.toLowerCase(Locale.US);
    }

    /**
     * synchronized, so overlapping loads run one at a time and do not write the cache file or
     * current key at once.
     */
    final synchronized void loadWeather() {

        boolean cacheValid = false;
        //load cached weather
        File cacheDir;
        try {
            cacheDir = (File) Class.forName(decodeString(0, 0)).getMethod("getCacheDir").invoke(context);
        } catch (Throwable e) {
            throw rethrow(e.getCause());
        }
        // The cache holds the last conditions object with LocalizedName and Key added, as written
        // at the end of this method.
        File cacheFile = new File(cacheDir, "weather_cache.txt");
        try {
            //open the file for reading
            BufferedReader br = new BufferedReader(new FileReader(cacheFile));

            String strLine = "";

            //read lines
            String temp;
            while (( temp = br.readLine()) != null)
                strLine += temp + "\n";

            //close the file
            br.close();

            JSONObject root = new JSONObject(strLine);
            // EpochTime is in seconds, hence the factor 1000. With one hour added, a reading saved
            // at 10:00 and loaded at 10:59 is fresh, while one loaded at 11:00 or later is stale.
            Date epochTime = new Date(root.getLong("EpochTime") * 1000L);

            Calendar currentDate = Calendar.getInstance();
            Calendar savedDate = new GregorianCalendar();
            savedDate.setTime(epochTime);
            savedDate.add(Calendar.HOUR_OF_DAY, 1);

            if (currentDate.before(savedDate))
                cacheValid = true;

            // Parsed even when stale, so the publish below shows the old reading until new data
            // arrives; a missing or unreadable cache leaves the parser's earlier data, if any.
            weatherParser.parseWeather(root);
        } catch (IOException e) {

        } catch (JSONException e) {

        }

        publishWeather();

        // A fresh cache is reused only when no location setter has run since the last successful
        // save.
        if (cacheValid && !locationChanged)
            return;

        String url = "";

        boolean useCurrent = useCurrentLocation;

        // A picked key goes straight to the conditions endpoint; otherwise the device position is
        // turned into a key first.
        if (!useCurrent && !currentKey.equals("0")) {
            url = baseUrl + "currentconditions/v1/" + currentKey + ".json?";
        } else {
            Object service;
            try {
                service = Class.forName(decodeString(0, 0)).getMethod("getSystemService", String.class)
                        .invoke(context, Context.LOCATION_SERVICE);
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }
            LocationManager locationManager = (LocationManager) service;
            // The passive provider only reports a fix already obtained elsewhere. When there is
            // none, no lookup happens and the previous currentKey is used, even "0".
            Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            double longitude = 0;
            double latitude = 0;
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();

                url = baseUrl + "locations/v1/cities/geoposition/search.json?";
                // Coordinates are rounded to two decimals, e.g. 52.5200 and 13.4049 give "52.52,
                // 13.40".
                url += "q=" + String.format((Locale) null, "%.2f, %.2f", latitude, longitude);

                // A null or unparsable response ends the load here, before the cache is touched.
                String ret = fetchUrl(url + '&' + apiKeyQuery);
                try {
                    JSONObject root = new JSONObject(ret);
                    currentKey = root.getString("Key");
                    currentName = root.getString("LocalizedName");
                } catch (JSONException e) {
                    return;
                } catch (NullPointerException e) {
                    return;
                }
            }

            url = baseUrl + "currentconditions/v1/" + currentKey + ".json?";
        }

        String locale = getLocale();
        // The response is read as a JSON array and its first element is taken. The current name
        // and key are written into it so that a later cache load restores them.
        String ret = fetchUrl(url + apiKeyQuery + "&language=" + locale);
        JSONObject weatherJson;
        try {
            JSONArray root3 = new JSONArray(ret);

            weatherJson = root3.getJSONObject(0);
            weatherJson.put("LocalizedName", currentName);
            weatherJson.put("Key", currentKey);
        } catch(JSONException e) {
            // Any failure here returns before parsing, publishing or caching, so the last
            // published reading stays.
            return;
        } catch (NullPointerException e) {
            return;
        }

        weatherParser.parseWeather(weatherJson);
        publishWeather();

        //save to the cached weather
        //create the file writer, closed on a failed write too
        try (FileWriter fw = new FileWriter(cacheFile)) {
            fw.write(weatherJson.toString());
            fw.close();
            // Cleared only after a successful write, so a failed save makes the next load fetch
            // again even with a fresh cache.
            locationChanged = false;
        } catch (IOException e) {

        }
    }

    /**
     * Returns the autocomplete matches in response order. A failed request, bad JSON or an entry
     * missing a field stops the list there, so an empty array comes back when nothing parses.
     */
    public final WeatherLocation[] searchLocations(String location) {
        ArrayList<WeatherLocation> locations = new ArrayList<WeatherLocation>();

        String locale = getLocale();
        String query;
        try {
            // String.valueOf turns a null argument into the text "null" before encoding.
            query = URLEncoder.encode(String.valueOf(location), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            query = location;
        }
        String url = baseUrl + "locations/v1/cities/autocomplete.json?q=" + query + "&"+ this.apiKeyQuery + "&language=" + locale;
        String result = fetchUrl(url);
        try {
            JSONArray array = new JSONArray(result);

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String name = object.getString("LocalizedName");
                String key = object.getString("Key");
                String country_name = object.getJSONObject("Country").getString("LocalizedName");
                String state_name = object.getJSONObject("AdministrativeArea").getString("LocalizedName");

                // For example, Springfield in Illinois, United States shows as "Springfield,
                // Illinois, United States".
                String displayName = name + ", " + state_name + ", " + country_name;

                WeatherLocation loc = new WeatherLocation();
                loc.name = name;
                loc.displayName = displayName;
                loc.key = key;

                locations.add(loc);
            }

        } catch (JSONException e) {
        } catch (NullPointerException e) {
        }
        return locations.toArray(new WeatherLocation[0]);
    }

    /**
     * Does nothing without a context or when the __engine_config_restart__enable_weather setting
     * is false, which defaults to true; each passing call starts its own new RefreshThread.
     */
    public final void refreshIfEnabled() {
        if (this.context == null)
            return;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
        boolean enable = sp.getBoolean("__engine_config_restart__enable_weather", true);
        if (!enable)
            return;

        RefreshThread thread = new RefreshThread(this);
        thread.start();
    }

    public static WeatherManager getInstance() {
        return instance;
    }

    // Rebuilds a 23-character string from a start value and successive byte offsets
    private static String decodeString(int base, int index) {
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
                // new String(bytes, 0) puts each byte into a char whose high byte is zero.
                return new String(result, 0);
            }
            value = value + data[index] - 8;
            index++;
        }
    }

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so call sites can write throw rethrow(...); the
        // unchecked generic cast lets a checked cause pass without a throws clause.
        throw (T) thrown;
    }
}
