package com.zallalix.boatwatch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds CloudService only while resumed. cloudService is null until the connection arrives and
 * again after pause.
 */
public abstract class BaseActivity2 extends androidx.appcompat.app.AppCompatActivity {
	public CloudService cloudService = null;
    boolean bound = false;

    void bindCloudService() {
		 Intent intent = new Intent(this, CloudService.class);
	     bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	     // bound is set when the bind is requested, not on connection, so every bindService call
	     // gets a matching unbind.
	     bound = true;
    }

    void unbindCloudService() {
       // Unbind from the service
        if (bound) {
        	if (serviceConnection != null)
        		unbindService(serviceConnection);
            cloudService = null;
            bound = false;
        }    	
    }
    
    @Override
    protected void onPause() {
    	// Unbinding before super.onPause mirrors binding after super.onResume.
    	unbindCloudService();
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	bindCloudService();
    }
    
	private ServiceConnection serviceConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className,
	            IBinder service) {

	        // The service must return a CloudService.ServiceBinder, or this cast throws.
	        CloudService.ServiceBinder binder = (CloudService.ServiceBinder) service;
	        cloudService = binder.getService();	       
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        cloudService = null;
	    }
	};    
}
