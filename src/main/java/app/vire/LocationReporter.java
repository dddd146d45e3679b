/*
 * Receives location updates as a LocationListener and passes each fix's longitude and latitude, in
 * that order, to VireJNI.locationSensor; the provider and status callbacks do nothing.
 */
package app.vire;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.gartalin.engine.VireJNI;

public final class LocationReporter implements LocationListener
{
	@Override
	public final void onProviderDisabled(String provider)
	{
		
	}
	
	@Override
	public final void onProviderEnabled(String provider)
	{
		
	}
	
	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras)
	{
		
	}
	
	@Override
	public final void onLocationChanged(Location location)
	{
		VireJNI.locationSensor(location.getLongitude(),
                location.getLatitude());
	}
}
