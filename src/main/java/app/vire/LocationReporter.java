package app.vire;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.gartalin.engine.VireJNI;

public final class LocationReporter implements LocationListener
{
	@Override
	public final void onProviderDisabled(String arg0)
	{
		
	}
	
	@Override
	public final void onProviderEnabled(String arg0)
	{
		
	}
	
	@Override
	public final void onStatusChanged(String arg0, int arg1, Bundle arg2)
	{
		
	}
	
	/**
	 * Forwards only latitude and longitude to native code. Provider and status callbacks are
	 * ignored.
	 */
	@Override
	public final void onLocationChanged(Location location)
	{
		VireJNI.locationSensor(location.getLongitude(),
                location.getLatitude());
	}
}
