/*
 * Runs once login starts it, with no binding. It asks both the GPS and the network provider for
 * fixes at least a minute apart, with no minimum distance. Each fix is sent with the stored guide
 * id through Tools.httpLocation. Updates stop when the service is destroyed at logout.
 */
package com.brarifen.guide.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.brarifen.guide.utils.Tools;
import com.brarifen.guide.utils.UserKeeper;

/**
 * 导游登录后上传位置
 *
 */
public class LocationService extends Service implements LocationListener {
	/**
	 * 两次定位的最小间隔－毫秒
	 **/
	private static final long min_time = 60 * 1000;

	private LocationManager locationManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service: returning null means clients cannot bind to it.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, min_time, 0, this);
		// Both providers report to this same listener, so fixes from either one are uploaded.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, min_time, 0, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		Tools.httpLocation(UserKeeper.getGuideId(this), location.getLatitude(), location.getLongitude());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the listener so no fixes are uploaded after stopService.
		locationManager.removeUpdates(this);
	}
}
