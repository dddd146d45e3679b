/*
 * Turns one current-conditions JSON object into a WeatherData holding a single WeatherCondition.
 * It copies text, icon, day flag, link, name and metric and imperial temperatures. The icon code
 * is remapped through a table and the link gains a partner query parameter. lastWeather is
 * replaced only when every field parses.
 */
package app.vire;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherParser {
	
	private WeatherData weatherData = null;
	
	public final void parseWeather (JSONObject json) {
		
		// A missing key or wrong type throws JSONException and returns early. weatherData then
		// keeps the partly filled object while lastWeather keeps its previous value.
		try {
			
	    	// Create the data store
			this.weatherData = new WeatherData();
	    	
			// Create a condition to add
			this.weatherData.conditions.add(new WeatherCondition());
			// The condition just added is the last element, index size minus 1, which is 0 here.
			WeatherCondition currentCondition = this.weatherData.conditions.get(this.weatherData.conditions.size() - 1);
			
			// Retrieve values
			currentCondition.weatherText = json.getString("WeatherText");
			// Icon and link go through setters that transform them; the other fields are stored as
			// parsed.
			currentCondition.setWeatherIcon(json.getInt("WeatherIcon"));
			currentCondition.isDayTime = json.getBoolean("IsDayTime");
			currentCondition.setMobileLink(json.getString("MobileLink"));
			currentCondition.localizedName = json.getString("LocalizedName");
			
			// Get temperature data
			JSONObject temperature = json.getJSONObject("Temperature");
			JSONObject temperatureMetric = temperature.getJSONObject("Metric");
			JSONObject temperatureImperial = temperature.getJSONObject("Imperial");
			
			// Get temperatures
			currentCondition.metricTemperature = temperatureMetric.getDouble("Value");
			currentCondition.imperialTemperature = temperatureImperial.getDouble("Value");
			
		} catch (JSONException e) { return; }
    	
		// set the last weather object
		this.lastWeather = this.weatherData;
    }
	
	/**
	 * An object for storing a list of weather conditions
	 *
	 */
	public final class WeatherData {
		/**
		 * Starts with capacity 4; parseWeather adds one condition.
		 */
		ArrayList<WeatherCondition> conditions = new ArrayList<WeatherCondition>(4);
	}
	
	/**
	 * An object representing the weather condition
	 *
	 */
	public final class WeatherCondition {
		double metricTemperature = 0;
		double imperialTemperature = 0;
		@SuppressWarnings("unused")
		private double spareValue = 0;
		@SuppressWarnings("unused")
		private double extraValue = 0;
		@SuppressWarnings("unused")
		private double reserveValue = 0;
		/**
		 * Holds the remapped code from setWeatherIcon, not the raw JSON value.
		 */
		int weatherIcon = 0;
		String weatherText = "";
		boolean isDayTime = true;
		String mobileLink = "";
		String localizedName = "";
		public final void setWeatherIcon (int newWeatherIcon) {
			// The table has 45 entries, so valid input is 0 to 44. Other values map to 0 (unknown).
			int[] accuWeatherIcons = new int[]{0, 1, 2, 3, 3, 1, 4, 4, 4, 0, 0, 15, 5, 10, 5, 11, 11, 11, 10, 13, 13, 13, 13, 13, 13, 12, 12, 0, 0, 12, 1, 13, 15, 16, 17, 17, 4, 16, 4, 18, 18, 11, 11, 19, 19};
			// For example, 12 maps to 5 and 11 maps to 15, while 45 or -1 fall outside the table
			// and give 0.
			this.weatherIcon = newWeatherIcon >= 0 && newWeatherIcon < accuWeatherIcons.length ? accuWeatherIcons[newWeatherIcon] : 0;
		}
		public final void setMobileLink(String mobileLink) {
			// If the link already has a query string, the partner parameter is joined with &;
			// otherwise a ? starts one, so x?a=1 gains &partner=… and x gains ?partner=….
			if (mobileLink.indexOf('?') != -1) {
				this.mobileLink = mobileLink + "&partner=PARTNER_ID";
			} else {
				this.mobileLink = mobileLink + "?partner=PARTNER_ID";
			}
		}
	}
	
	/**
	 * Null until the first fully successful parse.
	 */
	WeatherData lastWeather = null;
	
	
	
}
