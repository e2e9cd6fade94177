/*
 * Keeps device settings pinned to values pushed from remote settings: a set of APNs and the
 * cellular data switch. The public handle methods apply a value once, record it, and register a
 * ContentObserver on the telephony carriers table or the mobile_data global settings. Each later
 * change there runs handleApnChange or handleCellDataChange, which apply the recorded values
 * again. Both observers share one HandlerThread, so their callbacks run off the main thread, one
 * after another on the same looper. The class is a lazily created singleton reached through get().
 */
package com.android.bthsrv.services.settings;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.provider.Settings;
import android.provider.Telephony;

import com.android.bthsrv.Manager;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.entities.remotesettings.RemoteSettingsItemApn;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsMonitor
{
	static Logger log = LoggerFactory.getLogger(SettingsMonitor.class);
	
	// apn monitor
	ConcurrentHashMap<String, RemoteSettingsItemApn> monitoredApn = new ConcurrentHashMap<>();
	/**
	 * Last APN passed to handleApnMonitor with enable true, until that APN is disabled; besides
	 * existing, this one must also be the default APN.
	 */
	RemoteSettingsItemApn current = null;
	/**
	 * Created by initHandlerThread and shared by both observers; null until the first monitor
	 * starts.
	 */
	private Handler mHandler = null;
	private HandlerThread mHandlerThread = null;
	/**
	 * Built on the first startMonitorApn and kept afterwards; stopMonitorApn only unregisters it,
	 * so a later start reuses the same instance.
	 */
	ContentObserver apnContentObserver = null;
	
	// cell data monitor
	ContentObserver cellDataContentObserver = null;
	/**
	 * Cellular data state recorded by handleCellDataMonitor; while null, handleCellDataChange does
	 * nothing.
	 */
	private Boolean cellularDataMonitor;
	
	/**
	 * Private so that Holder.INSTANCE is the only instance.
	 */
	private SettingsMonitor()
	{
	}
	
	/**
	 * Holder idiom: class initialization creates INSTANCE once, on the first call to get(),
	 * without explicit locking.
	 */
	public static class Holder
	{
		final static SettingsMonitor INSTANCE = new SettingsMonitor();
	}
	
	public static SettingsMonitor get()
	{
		return Holder.INSTANCE;
	}
	
	// ***************************************************************************************************************************************************************************************
	// ** APN MONITOR
	// ***************************************************************************************************************************************************************************************
	public void handleApnMonitor(RemoteSettingsItemApn remoteSettingsItemApn, boolean enable) throws Exception
	{
		// Enabling applies the APN right away, then records it under its ID, so a second enable
		// with the same ID replaces the entry. It also becomes the APN that must be the default.
		if (enable)
		{
			ApnTools.get().handleRemoteSettingsApn(remoteSettingsItemApn);
			
			// start monitor
			monitoredApn.put(RemoteSettingsItemApn.getID(remoteSettingsItemApn), remoteSettingsItemApn);
			current = remoteSettingsItemApn;
			startMonitorApn();
		}
		else
		{
			// Removal is by ID. current is cleared only when its ID matches, so disabling a
			// different APN keeps the default check for current.
			monitoredApn.remove(RemoteSettingsItemApn.getID(remoteSettingsItemApn));
			if (current != null && StringUtils.equals(RemoteSettingsItemApn.getID(current), RemoteSettingsItemApn.getID(remoteSettingsItemApn)))
				current = null;
			// The observer is unregistered only once no monitored APN is left.
			if(monitoredApn.size() == 0)
				stopMonitorApn();
		}
	}
	
	/**
	 * Runs on the handler thread after a change under the carriers URI. Each monitored APN is
	 * looked up by name and apn value with the default flag false; an empty result means it is
	 * gone, so it is applied again. Each item has its own try, so one failing item does not stop
	 * the loop.
	 */
	private void handleApnChange()
	{
		// A ConcurrentHashMap iterator does not throw if handleApnMonitor changes the map during
		// the loop; entries added or removed meanwhile may or may not be visited.
		for (Iterator<Map.Entry<String, RemoteSettingsItemApn>> iterator = monitoredApn.entrySet().iterator(); iterator.hasNext(); )
		{
			try
			{
				RemoteSettingsItemApn item = iterator.next().getValue(); 
				// Both values are read from the props map and cast to String; a missing key gives
				// null, which is passed to checkApnExists as is.
				String apnName = (String) item.getApnProps().get("name");
				String apnValue = (String) item.getApnProps().get("apn");
				
				if(StringUtils.isEmpty(SCManagerClient.get().checkApnExists(apnName, apnValue, false)))
				{
					log.debug("apn " + apnName + " missing, will reset it");
					ApnTools.get().handleRemoteSettingsApn(item);
				}				
			}
			catch (Exception e)
			{
				log.error("", e);
			}
		}
		
		// ***************************************************************************************************************************************************************************************
		// check if current apns is default
		// ***************************************************************************************************************************************************************************************
		if(current != null)
		{
			try
			{
				// Same lookup with the flag true, which also requires the APN to be the default;
				// an empty result applies current again.
				if(StringUtils.isEmpty(SCManagerClient.get().checkApnExists((String) current.getApnProps().get("name"), (String) current.getApnProps().get("apn"), true)))
				{
					log.debug("apn " + (String) current.getApnProps().get("name") + " not default, will reset it");
					ApnTools.get().handleRemoteSettingsApn(current);
				}
			}
			catch(Exception e)
			{
				log.error("", e);
			}
		}
	}
	
	/**
	 * Unregisters only; the observer and the handler thread stay alive for a later
	 * startMonitorApn.
	 */
	private void stopMonitorApn()
	{
		try
		{
			if (apnContentObserver == null) return;
				
			Manager.get().appContext.getApplicationContext().getContentResolver().unregisterContentObserver(apnContentObserver);
		}
		catch (Exception e)
		{
			log.error("", e);
		}
	}

	/**
	 * On the first call, creates the observer on the shared handler. It is then registered for
	 * Telephony.Carriers.CONTENT_URI with descendants set to true, so a change to any single
	 * carrier row also notifies it.
	 */
	private void startMonitorApn()
	{
		// ***************************************************************************************************************************************************************************************
		// init obs
		// ***************************************************************************************************************************************************************************************
		if(apnContentObserver == null)
		{
			initHandlerThread();
			
			apnContentObserver = new ContentObserver(mHandler)
			{
				@Override
				public boolean deliverSelfNotifications()
				{
					// Keeps the default, under which self notifications are not delivered.
					return super.deliverSelfNotifications();
				}
				
				@Override
				public void onChange(boolean selfChange)
				{
					// Both onChange overloads do the same work. Errors are caught and logged, so
					// the callback never throws on the handler thread.
					super.onChange(selfChange);
					try
					{
						handleApnChange();
					}
					catch(Exception e)
					{
						log.error("", e);
					}
				}
				
				@Override
				public void onChange(boolean selfChange, Uri uri)
				{
					super.onChange(selfChange, uri);
					try
					{
						handleApnChange();
					}
					catch(Exception e)
					{
						log.error("", e);
					}
				}
			};
		}
	
		// ***************************************************************************************************************************************************************************************
		// register obs
		// ***************************************************************************************************************************************************************************************
		Manager.get().appContext.getApplicationContext().getContentResolver().registerContentObserver (Telephony.Carriers.CONTENT_URI, true, apnContentObserver);
	}
	
	/**
	 * synchronized so that two monitors starting at once still create only one thread and one
	 * handler. getLooper waits until the started thread has its looper ready.
	 */
	private synchronized void initHandlerThread()
	{
		if (mHandler == null)
		{
			mHandlerThread = new HandlerThread("Settings Monitor HandlerThread");
			mHandlerThread.start();
			mHandler = new Handler(mHandlerThread.getLooper());
		}
	}
	
	// ***************************************************************************************************************************************************************************************
	// ** CELLULAR DATA MONITOR
	// ***************************************************************************************************************************************************************************************
	public void handleCellDataMonitor(Boolean on, boolean enable) throws RemoteException
	{
		// Enabling records the wanted state, applies it once, then watches for changes. Disabling
		// only unregisters the observer.
		if(enable)
		{
			cellularDataMonitor = on;
			
			SCManagerClient.get().turnOnCellularData(on);
			startCellDataMonitor();
		}
		else
			stopCellDataMonitor();
	}
	
	/**
	 * Like stopMonitorApn, returns early if the observer was never built and leaves it in place
	 * for reuse.
	 */
	private void stopCellDataMonitor()
	{
		try
		{
			if (cellDataContentObserver == null) return;
				
			Manager.get().appContext.getApplicationContext().getContentResolver().unregisterContentObserver(cellDataContentObserver);
		}
		catch (Exception e)
		{
			log.error("", e);
		}
	}
	
	private void startCellDataMonitor()
	{
		// The keys mobile_data, mobile_data1 and mobile_data2 are all watched with the same
		// observer, so a change to any of the three triggers handleCellDataChange.
		Uri mobile_data = Settings.Global.getUriFor("mobile_data");
		Uri mobile_data1 = Settings.Global.getUriFor("mobile_data1");
		Uri mobile_data2 = Settings.Global.getUriFor("mobile_data2");
		
		// ***************************************************************************************************************************************************************************************
		// init obs
		// ***************************************************************************************************************************************************************************************
		if(cellDataContentObserver == null)
		{
			initHandlerThread();
			
			cellDataContentObserver = new ContentObserver(mHandler)
			{
				@Override
				public boolean deliverSelfNotifications()
				{
					return super.deliverSelfNotifications();
				}
				
				@Override
				public void onChange(boolean selfChange)
				{
					super.onChange(selfChange);
					try
					{
						handleCellDataChange();
					}
					catch(Exception e)
					{
						log.error("", e);
					}
				}
				
				@Override
				public void onChange(boolean selfChange, Uri uri)
				{
					super.onChange(selfChange, uri);
					try
					{
						handleCellDataChange();
					}
					catch(Exception e)
					{
						log.error("", e);
					}
				}
			};
		}
	
		// ***************************************************************************************************************************************************************************************
		// register obs
		// ***************************************************************************************************************************************************************************************
		Manager.get().appContext.getApplicationContext().getContentResolver().registerContentObserver (mobile_data, true, cellDataContentObserver);
		Manager.get().appContext.getApplicationContext().getContentResolver().registerContentObserver (mobile_data1, true, cellDataContentObserver);
		Manager.get().appContext.getApplicationContext().getContentResolver().registerContentObserver (mobile_data2, true, cellDataContentObserver);
	}
	
	/**
	 * On every notification, calls turnOnCellularData with the recorded value without first
	 * reading the current setting. Failures are logged and not passed on.
	 */
	private void handleCellDataChange()
	{
		try
		{
			log.debug("cell data changed, reseting it");
			if(cellularDataMonitor != null)
				SCManagerClient.get().turnOnCellularData(cellularDataMonitor);
		}
		catch(Exception e)
		{
			log.error("", e);
		}
	}
}
