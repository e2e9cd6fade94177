/*
 * Registers a device agent with its server, posts JSON to endpoints under the configured base URI,
 * and reads data back through HttpURLConnection. Every request in this class goes through
 * SendStringToServer (POST) or getStringFromServer (GET). Both check that the URL is allowed and
 * that the network is up, attach Basic auth and account headers, notify the network observers, and
 * turn "error:" bodies and FAILURE metadata into exceptions. handleResponseFromPost interprets
 * replies to posts: it can re-register, lock or unlock, pass on push messages, or save a new auth
 * token and continue on the manager's thread executor. init must run first because most methods
 * dereference managerBase and configManagerCommon, and failed sends are recorded as pending flags
 * or pending ops in the config store for later retry.
 */
package com.belrorel.agent.commons;

import com.belrorel.agent.commons.exceptions.MDMNetworkException;
import com.belrorel.agent.commons.exceptions.NotConnectedException;
import com.belrorel.agent.commons.exceptions.RestClientExceptionFromServer;
import com.belrorel.agent.commons.model.LocationCommon;
import com.belrorel.agent.commons.model.ResultData;
import com.belrorel.agent.commons.services.PendingOpsManagerBase;
import com.belrorel.agent.commons.tools.EncryptTools;
import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.agent.commons.tools.SecurityTools;
import com.belrorel.agent.commons.tools.UscObservable;
import com.belrorel.entities.Device;
import com.belrorel.entities.DeviceTag;
import com.belrorel.entities.InstalledAppsData;
import com.belrorel.entities.ResponseMetaData;
import com.belrorel.entities.data.DeviceSystemInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the platform hooks: device type, base64 encoding, JSON printing for logs, the
 * network check, OS-specific and location fields, push and zero-touch handling, and the work done
 * once managers are ready.
 */
public abstract class RestClientBase 
{    
	static Logger log = LoggerFactory.getLogger(RestClientBase.class);
	/**
	 * Raised with a plain ++ by every POST and GET and used only to tag the start and end markers
	 * of debug log lines, so the two log lines of one request can be matched.
	 */
	public static int serverAccessCounter = 0;
    public ConfigManagerCommon configManagerCommon;
    /**
     * Serves both as the config key and as the key inside the registerContext property sent with a
     * force registration; the stored value is removed only after a force registration that
     * actually carried it.
     */
    static final String ENROLLMENT_GENERATION_ID = "enrollment_generation_id";
		
	/**
	 * Base value for the device type field; setLargeSyncAtributes lets the "device_type"
	 * preference override it.
	 */
	abstract protected String getDeviceType();
	/**
	 * Called with the fully built Device just before it is serialized, with preRegisterFlag
	 * already forced to false for force registrations; returning true makes register build the URL
	 * a second time, so anything the hook changed that affects buildRegisterUrl takes effect.
	 */
	public boolean onPreRegister(Device device,boolean preRegisterFlag, boolean forceRegister) throws Exception
	{
		return false;
	}
	/**
	 * Called on every POST body before sending, where its return value is ignored; in
	 * getStringFromServer the returned text is what gets logged.
	 */
	abstract protected String printJson(String jsonText,String logLine);
	abstract protected void handleAccountPrefs(HashMap<String,Object> accountPrefs);
	abstract protected void handleZeroTouch(HashMap zeroTouchHashMap) throws Exception;
	/**
	 * Set by init; supplies the auth token, the thread executor, the pending ops manager, lock and
	 * unlock, and the OEM flags read throughout.
	 */
	ManagerBase managerBase;
	RestClientBase restClientBase;
	/**
	 * Notified after a POST answered 200 or 201 or a GET answered 200, before the "error:" body
	 * check, so an error string from the server still counts as network success here.
	 */
	public UscObservable onNetworkSuccess = new UscObservable();
	/**
	 * Notified through handleNetworkException for every request failure except
	 * NotConnectedException.
	 */
	public UscObservable onNetworkError = new UscObservable();
	/**
	 * Fires last in afterRegisterSuccess, after the server reply was handled; an exception from
	 * handleResponseFromPost skips it.
	 */
	public UscObservable onAfterRegisteredSuccess = new UscObservable();
	/**
	 * Used to encode "id:token" or "user:password" for the Basic Authorization header.
	 */
	abstract protected String encodeBase64ToString(byte[] data);
	/**
	 * Receives the reply text with every "push:" occurrence removed.
	 */
	abstract protected void handlePushResponse(String msgFromSignalr);
	/**
	 * When this returns false, a "lock" reply is dropped with no action, whatever request it
	 * answered.
	 */
	protected boolean isDoLockFromRegister()
	{
		return true;
	}
	protected abstract void showUserMessage(String msg);
    protected abstract void setOSSpecificData(Device device);
    protected abstract void setLocation(Device device);
    /**
     * Called by handleResponseString on a 401 to a force registration, unless
     * dontShowBadAuthTokenMessage returns true.
     */
    public abstract void notifyBadAuthToken(String errorMessage);
    /**
     * Called before any connection is opened; a NotConnectedException from it goes straight to the
     * caller and never reaches handleNetworkException.
     */
    protected abstract void checkNetwork() throws NotConnectedException;
    /**
     * Run on managerBase.threadExecutor with the parsed reply metadata; anything it throws is only
     * logged.
     */
    protected abstract boolean doWhenManagersAreReady(final boolean fromRegister,ResponseMetaData responseMetaData) throws Exception;
	
    /**
     * Must run before any other method, since the fields it sets are dereferenced without null
     * checks in most paths.
     */
    public void init(ManagerBase managerBase,ConfigManagerCommon configManagerCommon)
	{
		this.managerBase = managerBase;
		this.configManagerCommon = configManagerCommon;
	}
   
	/**
	 * Without data-collection consent nothing is sent and the pending flag is left as it was.
	 */
	public void sendLocation(double latitude,double longitude)
	{	
		try
		{		
			if (!configManagerCommon.didUserConsentDataCollect())
        	{
				log.warn("user didn't approve, will not collect location data");
        		return ;
        	}
			
			log.info("sendLocation to server :" + latitude + "," + longitude);
			// The payload is a Device carrying only the id and the coordinates, posted to
			// device2/updateloc.
			Device device = new Device(configManagerCommon.getID());
			device.setLat(latitude);
			device.setLon(longitude);
			String deviceStr = JsonTools.get().ObjToString(device);
			String resFromServer = SendStringToServer(deviceStr,configManagerCommon.getBaseUri()+"device2/updateloc");
			// Cleared only after the POST returned normally; an exception from
			// handleResponseFromPost below still lands in the catch and sets the flag back to
			// true.
			configManagerCommon.putBoolean("location_update_pending",false);
			managerBase.getLocationHandlerBase().resetPendingLocationInsideTime();
			if(StringUtils.isNotEmpty(resFromServer))
			{
				handleResponseFromPost(resFromServer,false);
			}
		}
		catch (Exception ex)
		{
			try 
			{
				// HTTP status failures log only the status code; other failures log the full
				// stack.
				if (ex instanceof HttpResponseException)
				{
					HttpResponseException httpEx = (HttpResponseException)ex;
					log.error("http error: " + httpEx.getStatusCode());
				}
				else
				{
					log.error("",ex);
				}
			}
			catch (Exception ex2)
			{
				log.error("",ex2);
			}
			// Marks the location for resending whenever any step above failed.
			configManagerCommon.putBoolean("location_update_pending",true);
		}
	}
	
	/**
	 * Reply text is matched in a fixed order: "unregistered" or "resync", then any text starting
	 * with "lock" (case-sensitive), then "unlock" (any case), then a "push:" prefix, and only then
	 * is the reply parsed as JSON metadata. "unlock" does not start with "lock", so the two never
	 * collide. A JSON parse failure, or any exception thrown inside a branch, is logged and then
	 * ends in the "unexpected response" exception at the bottom.
	 */
	public void handleResponseFromPost(String resFromServer,final boolean fromRegister) throws Exception
	{
		try
		{
			if(StringUtils.isEmpty(resFromServer))
			{
				log.debug("empty resonse from server, nothing to do");
				return; 
			}
			if(resFromServer.equalsIgnoreCase("unregistered")||resFromServer.equalsIgnoreCase("resync"))
			{
				// A reply to a registration must not start another registration from inside the
				// current one, so it only sets registration_pending; replies to other requests
				// re-register at once.
				if(fromRegister)
				{
					configManagerCommon.putBoolean("registration_pending",true);
				}
				else
				{
					register();
				}
				
				return;
			}
			else if(resFromServer.startsWith("lock"))
			{
				if(isDoLockFromRegister())
				{
					// Example: "lock:1234" splits into ["lock","1234"] and locks with code "1234";
					// a plain "lock" locks with "". StringUtils.split merges adjacent separators,
					// so "lock::9" also yields "9".
					String[] resparts = StringUtils.split(resFromServer,":");
					String lockCode = "";
					
					if(resparts.length>1)
					{
						lockCode = resparts[1];
					}
					
					managerBase.doLock(lockCode);
					return;
				}
				else
				{
					return;
				}
			}
			else if(StringUtils.equalsIgnoreCase(resFromServer, "unlock"))
			{
				managerBase.doUnlock();
				return;
			}
			else if (StringUtils.startsWith(resFromServer,"push:"))
			{
				// Every occurrence of "push:" is removed, not only the leading one; "push:a
				// push:b" becomes "a b".
				String msgFromSignalr = StringUtils.replace(resFromServer, "push:", "");
				handlePushResponse(msgFromSignalr);
				return;
			}
			else
			{
				//extract auth_token from result 
				try
				{
					// Sanitized before parsing; a parse failure is caught below and leads to the
					// exception at the end of the method.
					resFromServer = SecurityTools.sanitizeJSON(resFromServer);
					ResponseMetaData responseMetaData=JsonTools.get().StrToObj(resFromServer, ResponseMetaData.class);
					if(responseMetaData.getData()!=null)
					{
						// The new token is saved on the calling thread, before the background task
						// is queued.
						if(responseMetaData.getData().containsKey("authToken"))
						{
							String authToken=(String) responseMetaData.getData().get("authToken");
							managerBase.saveAuthTokenToLocalStorage(authToken);
						}
						
						// Runs asynchronously, so this method returns before
						// doWhenManagersAreReady finishes; the task's failures are only logged and
						// never reach the caller.
						managerBase.threadExecutor.execute(new Runnable() {
							
							@Override
							public void run() {
								try
								{
									doWhenManagersAreReady(fromRegister, responseMetaData);
								}								
								catch (Exception ex2) 
								{
									log.error("",ex2);
								}
								
							}
						});
					}
					// Returns whether or not the metadata had data; only a failed parse skips this
					// return.
					return;
				}
				 
				catch (Exception e) {
					log.error("",e);
				}
				
			}
			
				
		}
		catch (Exception ex)
		{
			log.error("",ex);
		}
		// A body containing "html>" is left out of the exception message; any other body is
		// appended to it.
		if (StringUtils.contains(resFromServer,"html>"))
				throw new Exception("unexpected response from server");	
		else
				throw new Exception("unexpected response from server -> " + resFromServer);
	}
	
	/**
	 * Every shorter overload fills the remaining arguments with false or null, and all of them end
	 * in the synchronized five-argument version, so one instance runs one registration at a time.
	 */
	public void register()
	{		
		register(false,false);
	}
	
	public void register(boolean preRegisterFlag)
	{		
		register(preRegisterFlag,false);
	}
	
    /**
     * Returning true keeps notifyBadAuthToken from being called on a 401 to a force registration.
     */
    protected boolean dontShowBadAuthTokenMessage()
    {
    	return false;
    }
    
    /**
     * Used to build the registration URL, and in SendStringToServer to decide whether a failed
     * post was a registration.
     */
    public String getRegistrationServiceName()
    {
    	return "register1";   
    }
    
	public synchronized HashMap register(boolean preRegisterFlag,boolean forceRegister)
	{
		return register(preRegisterFlag,forceRegister,false);
	}
		
	public synchronized HashMap register(boolean preRegisterFlag,boolean forceRegister,boolean afwProvision)
	{
		return register(preRegisterFlag,forceRegister,afwProvision,null);
	}
	
	public synchronized HashMap register(boolean preRegisterFlag,boolean forceRegister,boolean afwProvision,final String pairingCode)
	{
		return register(preRegisterFlag,forceRegister,afwProvision,pairingCode,null);
	}
	
	/**
	 * Returns null when registration is skipped before any request (student, suspended without
	 * force, force not allowed, empty id). It returns a map with retcode 200 and no
	 * responseFromServer when a non-zero user is skipped. Otherwise the map holds the server
	 * reply, or retcode, message and possibly exception after a failure. Callers must handle the
	 * null result.
	 */
	public synchronized HashMap register(boolean preRegisterFlag,boolean forceRegister,boolean afwProvision,final String pairingCode,HashMap registerOptions)
	{
		if(managerBase!=null)
    	{
    		boolean isStudent = managerBase.isStudent();
    		if (isStudent)
    		{
    			log.debug("student then will not register");
    			return null;
    		}
    	}
		
		// A pending SSO registration turns any call into a force registration.
		boolean skipRegisterUnleesForce = configManagerCommon.getBoolean("is_sso_registration_pending", false);
		
		if (skipRegisterUnleesForce)
		{
			forceRegister = true;
		}
		
		boolean doOemRegistrationForce = configManagerCommon.getBoolean("do_oem_registration_force", false);
    	boolean doOemRegistrationForceDone = configManagerCommon.getBoolean("do_oem_registration_force_done", false);
    	// Until afterRegisterSuccess sets the done flag, the OEM flag forces a full registration
    	// and drops the pre-register flag.
    	if (doOemRegistrationForce && !doOemRegistrationForceDone)
    	{
    		preRegisterFlag = false;
    		forceRegister = true;
    	}
		
    	// Suspension blocks only non-forced registrations; forced ones, including those forced by
    	// the two flags above, go on to the permission check below.
    	if (!forceRegister) 
    	{
    		if(managerBase!=null&&managerBase.isSuspended)
        	{
        		log.debug("will not do non force register for suspended user");
        		return null;
        	}
    	}
    	
    	if (forceRegister)
    	{
    		// Only forced registrations ask whether the user may register.
    		if(managerBase!=null&&!managerBase.isUserAllowToRegister())
        	{
        		log.debug("this user is not allowed to force register");
        		return null;
        	}
    	}
    	
		// retcode stays 200 unless the catch below replaces it.
		HashMap result = new HashMap();
		result.put("retcode", 200);
		try
		{
			//only user 0 registers unless the registration is forced
			int currUserId = getCurrentUserId();
			if (forceRegister == false && currUserId != 0 && managerBase.denyMutiUserRegistration())
			{
				log.debug("only user 0 does registrations, current user is: " + currUserId);	
				return result;
			}
		}
		catch (Exception ex)
		{
			log.error("",ex);
		}
		try
		{
			// Without consent registration proceeds only when OEM registration is set; the thrown
			// exception ends in the generic failure path with retcode 500 and registration_pending
			// set.
			if (!configManagerCommon.didUserConsentDataCollect() && !configManagerCommon.doOemRegistration())
        	{
        		log.warn("user didn't approve, will not register");
        		Exception e = new Exception("missing consent for registration");
        		throw e;
        	}

			String url = buildRegisterUrl(forceRegister, afwProvision);
			
			String id = configManagerCommon.getID();
			// An empty id returns null before onRegisterFailed, so registration_pending is not set
			// on this path.
			if (StringUtils.isEmpty(id))
			{
				log.error("cant get id, wont register yet");
				return null;
			}
			Device device = new Device(id);
			// keyVer2 is non-null only for a force registration off the temp domain while
			// "keyver2" is on and "keyver2done" is off.
			String keyVer2 = setDeviceData(forceRegister, pairingCode, device, registerOptions);

			String finalUrl = url;
			boolean differentRegisterUrlRequested = onPreRegister(device,forceRegister ? false : preRegisterFlag,forceRegister);
			
			//onPreRegister asked for the register url to be built again
			if (differentRegisterUrlRequested)
			{
				finalUrl = buildRegisterUrl(forceRegister, afwProvision);
			}
			String deviceStr = JsonTools.get().ObjToString(device);
			// Empty user and password make addAuthToken use the stored id and auth token;
			// registerOptions may add query parameters and headers.
			String resFromServer = SendStringToServer(deviceStr,finalUrl,"","",registerOptions);				
			result.put("responseFromServer",resFromServer);
			// Runs before the force-only steps; if it throws, those steps are skipped and the
			// catch treats the registration as failed even though the server accepted it.
			afterRegisterSuccess(device,resFromServer);
			
			if (forceRegister)
			{
				//drop the stored enrollment generation id once it was sent
				if (sentEnrollmentGenerationId(device)) {
					configManagerCommon.remove(ENROLLMENT_GENERATION_ID);
				}
				//save the key verifier only after the server accepted the registration
				if (StringUtils.isNotEmpty(keyVer2) && configManagerCommon.getBoolean("keyver2", false))
				{
					doSaveKeyVer2(keyVer2);
				}
									
				handleIOTConfigFromServer(device,resFromServer);
				onForceRegisterDoneSuccess();
				
			}
			return result;
		}
		catch(Exception ex)
		{
			try
			{
				// HTTP failures keep the server's status code; a 401 clears registration_pending,
				// stamps last_sync_time and returns before onRegisterFailed, so it is not queued
				// for another attempt.
				if (ex instanceof HttpResponseException)
	        	{
	        		HttpResponseException httpEx = (HttpResponseException)ex;
	        		log.error("http error: " + httpEx.getStatusCode());
	        		if (httpEx.getStatusCode()==401)
	        		{
	        			configManagerCommon.putBoolean("registration_pending",false);
	        			long timeAfterRegister = Calendar.getInstance().getTimeInMillis();
	    				configManagerCommon.putString("last_sync_time", Long.toString(timeAfterRegister));
		        		result.put("retcode", 401);
		        		result.put("message", "Unauthorized");		        		
		        		return result;
	        		}
	        		else
	        		{
	        			result.put("retcode", httpEx.getStatusCode());
	        			result.put("message", httpEx.getMessage());
	        		}
	        		
	        	}
				else
				{
					log.error("",ex);
					result.put("retcode", 500);
					// A TLS handshake failure gets a fixed message and, unlike other non-HTTP
					// failures, no "exception" entry.
					if (ex instanceof SSLHandshakeException)
						result.put("message", "There was an error creating a secure connection to the server (Try to check date and time settings)");
					else
					{
						result.put("message", ex.getMessage());
						result.put("exception", ex);
					}
					
				}	
			}
			catch (Exception ex2) 
			{
				log.error("",ex2);
			}
			
			
		}
		// Reached by every failure except a 401, and marks registration as pending.
		onRegisterFailed();
		return result;
	}

	/**
	 * Fills the device in a fixed order: push id, OS, profile fields, force-only extras, cluster
	 * name, preference versions, then the subclass hook, then location and the registerContext
	 * options. setOSSpecificData runs after the generic setters, so any field it also sets takes
	 * its value. A temp domain sends only minimal data and never gets a key verifier.
	 */
	private String setDeviceData(boolean forceRegister, final String pairingCode, Device device, HashMap registerOptions) {
		String keyVer2 = null;
		if (configManagerCommon.isOnTempDomain())
		{
			log.debug("on temp domain, sending minimal device data only");
			setTempDomainDeviceData(device);
			return keyVer2;
		}
		
		setFCMRegistrationId(device);
		
		setOs(device);

	    setLargeSyncAtributes(device);
	    
	    keyVer2=setForceExtraData(forceRegister, pairingCode, device);
		
    	setRabbitClusterName(device);
    	setAccountPrefsVersion(device);
    	
    	setOSSpecificData(device);
		
		// Location is added only when the OEM flag "send_location" (default true) is on and
		// consent was given.
		if(managerBase.getOEMBoolean("send_location", true))
    	{
			if (configManagerCommon.didUserConsentDataCollect())
				setLocation(device); 
			else
				log.warn("user didn't approve, will not collect location data");
    	}
		
		// The zeroTouchStatus option is sent as a string device property.
		if( registerOptions != null && registerOptions.get("zeroTouchStatus") != null){
			if(MapUtils.isEmpty(device.getProperties())){
				device.setProperties(new HashMap<>());
			}
			device.getProperties().put("zeroTouchStatus", MapUtils.getString(registerOptions,"zeroTouchStatus"));
		}
		
		// pass the register context from register() on to the device properties
		if (  registerOptions!= null && registerOptions.containsKey("registerContext") ) {
			if ( MapUtils.isEmpty(device.getProperties()) ) {
				device.setProperties(new HashMap<>() );
			}
			Object registerContext = registerOptions.get("registerContext");
			if( registerContext instanceof HashMap) {
				device.getProperties().put("registerContext", registerContext);
			}
		}
	
		// Runs after registerContext was copied so the enrollment id is merged into that same map.
		if (forceRegister) {
			addEnrollmentGenerationId(device);
		}
		
		return keyVer2;
	}

	/**
	 * Example: context {"a":1} with stored id "g1" becomes
	 * {"a":1,"enrollment_generation_id":"g1"}. The context is copied into a new HashMap, so the
	 * caller's registerOptions map is not changed, and any Map type is accepted here.
	 */
	private void addEnrollmentGenerationId(Device device) {
		try {
			// add the locally saved enrollment generation id to the registration request
			String enrollmentId = configManagerCommon.getString(ENROLLMENT_GENERATION_ID, null);
			if (StringUtils.isEmpty(enrollmentId)) {
				return;
			}
			if (device.getProperties() == null) {
				device.setProperties(new HashMap<>());
			}
			Object registerContextObj = device.getProperties().get("registerContext");
			HashMap devicePropRegisterContext;
			if (registerContextObj instanceof Map) {
				devicePropRegisterContext = new HashMap<String, Object>((Map) registerContextObj);				
			} else {
				devicePropRegisterContext = new HashMap<String, Object>();
			}
			
			devicePropRegisterContext.put(ENROLLMENT_GENERATION_ID, enrollmentId);
			device.getProperties().put("registerContext", devicePropRegisterContext);
		} catch (Exception e) {
			log.error("", e);
		}
		
	}

	/**
	 * True only when the registerContext property is a Map holding the enrollment key, which is
	 * the case once addEnrollmentGenerationId found a stored id.
	 */
	private static boolean sentEnrollmentGenerationId(Device device) {
		if (device.getProperties() == null) {
			return false;
		}
		Object registerContextObj = device.getProperties().get("registerContext");
		
		if (registerContextObj instanceof  Map) {
			Map registerContextMap = (Map) registerContextObj;
			return  registerContextMap.containsKey(ENROLLMENT_GENERATION_ID);
		}
		return false;
	}

	/**
	 * Temp-domain payload: version, group tag, OEM name, OS, OS-specific data and push id only; a
	 * failure is logged and registration continues with whatever was set.
	 */
	private void setTempDomainDeviceData(Device device) {
		try
		{
			device.setVersion(configManagerCommon.getVersion());
			device.setGroupTag(configManagerCommon.getGroup_tag());	
			
			try
			{
				String oemAccountName = configManagerCommon.getString("oem_name", null);
				if (oemAccountName != null)
				{
					device.setOemName(oemAccountName);
				}
			}
			catch (Exception ex)
			{
				log.error("",ex);
			}
			
			setOs(device);
			setOSSpecificData(device);
			setFCMRegistrationId(device);
			
		}
		catch (Exception ex)
		{
			log.error("",ex);
		}
	}

	/**
	 * Both preference versions default to 0 when never stored, and "liveswitch_only" comes from
	 * force_liveswitch; these go out on every registration off the temp domain.
	 */
	private void setAccountPrefsVersion(Device device) {
		if (device.getProperties() == null)
    	{
    		device.setProperties(new HashMap<>());
    	}
    	
    	int accountPrefsver = configManagerCommon.getInt("account_prefs_ver", 0);
		device.getProperties().put("account_prefs_ver", accountPrefsver);
    	
    	int oemPrefsver = configManagerCommon.getInt("oem_prefs_ver", 0);
		device.getProperties().put("oem_prefs_ver", oemPrefsver);
		
		device.getProperties().put("liveswitch_only", managerBase.getPrefOrPropBool("force_liveswitch", false));
    	
	}

	/**
	 * Adds data only for force registrations and returns the generated key verifier so register
	 * can save it once the server accepted the request.
	 */
	private String setForceExtraData(boolean forceRegister, final String pairingCode, Device device) 
	{
		String keyVer2 = null;
		
		if(forceRegister)
		{						
			if (device.getProperties() == null)
        	{
        		device.setProperties(new HashMap<>());
        	}          
    		
    		device.getProperties().put("MODEL", getDeviceModel());
    		
    		try 
    		{
				String licenseModel =getLicenseModel();
				if(StringUtils.isNotEmpty(licenseModel))
				{
					device.getProperties().put("license_model", licenseModel);
				}
			} catch (Exception e) 
    		{
				log.error("",e);
			}
			
    		if (StringUtils.isNotBlank(pairingCode))
    		{
    			device.getProperties().put("pairing_code", pairingCode);
    		}
    		
    		//generate a key verifier to send with the registration
			if(isAddKeyVerToRegisteration())
			{
				// The verifier length comes from "keyver2len", 16 by default.
				int randomPasswordLen = configManagerCommon.getInt("keyver2len",16);
				keyVer2 = EncryptTools.generateRandomPassword(randomPasswordLen);
				device.getProperties().put("keyver2", keyVer2);
			}
			device.getProperties().put("iotcore",managerBase.getPrefOrPropBool("use_iot", false));
			device.getProperties().put("isV2Auth",managerBase.isV2Auth());
		}
		return keyVer2;
	}

	/**
	 * An empty push id marks the device as not registered and sets both pending flags, but
	 * registration still goes on and sends the empty value.
	 */
	private void setFCMRegistrationId(Device device) {
		//now override with gcm id here
		String gcmId = managerBase.getRegistrationId();
		
		if (StringUtils.isEmpty(gcmId))
		{
			log.error("empty registrationId, will set gcm_register_pending true");
			managerBase.setRegisteredOnServer(false);
			configManagerCommon.putBoolean("gcm_register_pending",true);
			configManagerCommon.putBoolean("register_was_done_without_sending_gcmid", true);
	    }
	    else
	    {
	    	configManagerCommon.putBoolean("register_was_done_without_sending_gcmid", false);
	    }
		
		device.setRegID(gcmId);	
		
		// send curr regid source project
		String regIdSourceProject = configManagerCommon.getString("curr_regid_project", "");
		
		// Example: project "p" produces properties {"pushDataFromAgent":{"fcm":{"project":"p"}}}.
		// An existing "fcm" entry is replaced, and a pushDataFromAgent value that is not a HashMap
		// fails the cast, which is logged, so no project is added.
		if (StringUtils.isNotEmpty(regIdSourceProject))
		{
			try
			{
				if ( device.getProperties() == null )
				{
					device.setProperties(new HashMap());
				}
				
				if ( device.getProperties().get("pushDataFromAgent") == null)
				{
					device.getProperties().put("pushDataFromAgent", new HashMap());
				}
				
				HashMap pushDataFromAgent = (HashMap)device.getProperties().get("pushDataFromAgent");
				
				HashMap fcm = new HashMap();
				
				fcm.put("project", regIdSourceProject);
				
				pushDataFromAgent.put("fcm", fcm);
				
				device.getProperties().put("pushDataFromAgent", pushDataFromAgent);
			}
			catch (Exception ex)
			{
				log.error("",ex);
			}
			
		}
	}

	/**
	 * Example: with force and AFW provisioning the URL is base +
	 * "register1/?force=true&afwprovision=true"; with AFW only it is base +
	 * "register1/?afwprovision=true"; the "?" or "&" depends on whether force already opened the
	 * query.
	 */
	private String buildRegisterUrl(boolean forceRegister, boolean afwProvision) {
		String url = getRegistrationServiceName()+"/";
		url = configManagerCommon.getBaseUri()+url;
		
		if (forceRegister)
		{
			url+="?force=true";
		}
		if(afwProvision)
		{
			url+= forceRegister ? "&afwprovision=true" : "?afwprovision=true";
		}
		return url;
	}

	/**
	 * The after-force flag is set first; each later step is wrapped so that one failure does not
	 * stop the others.
	 */
	private void onForceRegisterDoneSuccess() {
		configManagerCommon.putBoolean("after_register_force_success", true);
		
		try
		{
			managerBase.handlePendingDefPrefs();
		}
		catch (Exception ex2)
		{
			log.error("",ex2);
		}
		
		//run the data sync check once the managers are ready
		try
		{
			// The sync check runs on the executor so this method does not block the synchronized
			// register call while waiting.
			managerBase.threadExecutor.execute(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						log.debug("handleLastUpdateDataSyncEventCheck after force register, force true, waiting for managers to be ready");
						// Waits at most 120000 ms (two minutes); on timeout the data sync check is
						// skipped entirely, not retried.
						if (!managerBase.managersReadyEvent.waitOne(120000L))
						{
							log.error("timed out waiting for managers to be ready...");
							return;
						}
						
						managerBase.handleLastUpdateDataSyncEventCheck(true);
					}
					catch (Exception ex2)
					{
						log.error("",ex2);
					}
					
				}
			});
		}
		catch (Exception ex)
		{
			log.error("",ex);
		}
		
		//if user has skipped permission grant in initial registration phase , trigger it here after first load from server
		if (configManagerCommon.getBoolean("is_skip_permission_grant_until_first_register", false))
		{
			// Cleared before the call, so the late permission grant is tried once even if it
			// throws.
			configManagerCommon.putBoolean("is_skip_permission_grant_until_first_register", false);
			try
			{
				managerBase.doOnLatePermissionsGrant();
			}
			catch (Exception ex)
			{
				log.error("",ex);
			}
					
		}
	}

	
	/**
	 * Any os.name containing "windows" in any case reports WINDOWS; every other platform reports
	 * ANDROID.
	 */
	private void setOs(Device device) {
		if ( System.getProperty("os.name").toLowerCase().contains("windows") )
		{
			device.setOs("WINDOWS");
		}
		else
		{
			device.setOs("ANDROID");
		}
	}
	

	/**
	 * The "rabbit_cluster_name" preference takes priority over the manager's value; when both are
	 * empty the field is left unset.
	 */
	public void setRabbitClusterName(Device device) {
		try
        {
    		String clusterName = configManagerCommon.getString("rabbit_cluster_name",null);
    		if (StringUtils.isNotEmpty(clusterName))
    		{
    			device.setRabbitClusterName(clusterName);
    		}
    		else
    		{
    			String serverVersion = managerBase.getRabbitClusterName();
    			if (StringUtils.isNotEmpty(serverVersion))
				{
    				device.setRabbitClusterName(serverVersion);
				}
    		}
        }
        catch (Exception ex)
        {
            log.error("failed to update device rabbitClusterName!",ex);
        }
	}
	
	/**
	 * Commits the local state of a successful registration before handling the reply, so a reply
	 * that triggers further work sees the device as registered.
	 */
	public void afterRegisterSuccess(Device device,String resFromServer) throws Exception
	{
		managerBase.setRegisteredOnServer(true);
		configManagerCommon.putBoolean("registration_pending",false);
		configManagerCommon.putBoolean("is_sso_registration_pending", false);
		
		configManagerCommon.putBoolean("do_oem_registration_force_done", true);
						
		// 0 means never registered, so first_register is written once and kept afterwards.
		long firstRegister = configManagerCommon.getLong("first_register", 0L);
		
		if(firstRegister == 0)
		{
			configManagerCommon.putLong("first_register",System.currentTimeMillis());
		}
		
		long timeAfterRegister = Calendar.getInstance().getTimeInMillis();
		configManagerCommon.putString("last_sync_time", Long.toString(timeAfterRegister));
		
		try 
		{
			managerBase.onRegisterCompleted.notifyObservers();
		} catch (Exception e) 
		{
			log.error("",e);
		}
				
		try
		{
			// Only non-empty values are remembered, so an empty field leaves the previously stored
			// "last sent" value in place.
			if(StringUtils.isNotEmpty(device.getEmailAccount()))
				configManagerCommon.putString("last_sent_email_account", device.getEmailAccount());
			if(StringUtils.isNotEmpty(device.getVersion()))
				configManagerCommon.putString("last_sent_app_version", device.getVersion());
			if(StringUtils.isNotEmpty(device.getGroupTag()))
				configManagerCommon.putString("last_sent_group", device.getGroupTag());
			if(StringUtils.isNotEmpty(device.getImei()))
				configManagerCommon.putString("last_sent_imei", device.getImei());
			if(StringUtils.isNotEmpty(device.getRabbitClusterName()))
				configManagerCommon.putString("last_reported_rabbit_cluster_name", device.getRabbitClusterName());
			
			List<DeviceTag> tags = device.getTags();
			// Tags are stored only for a non-empty list; sending no tags keeps the previous set.
			if(tags!=null&&tags.size()>0)
			{
				HashSet<String> lastSentTags = new HashSet<>();
	    		for (DeviceTag tag : tags) 
	    		{
	    			lastSentTags.add(tag.getName());
				}
	    		configManagerCommon.putStringSet("last_sent_tags", lastSentTags);	
			}
			configManagerCommon.putBoolean("after_register_success", true);
		}
		catch (Exception ex)
		{
			log.error("",ex);
		}
		
		if(StringUtils.isNotEmpty(resFromServer))
		{
			// fromRegister is true here, so an "unregistered" or "resync" reply only sets
			// registration_pending instead of registering again.
			handleResponseFromPost(resFromServer,true);
		}
		
		try
		{
			onAfterRegisteredSuccess.notifyObservers();
		}
		catch (Exception ex)
		{
			log.error(""+ex);
		}
		
		
	}
	
	/**
	 * The key verifier is sent while "keyver2" is on and until "keyver2done" is set.
	 */
	public boolean isAddKeyVerToRegisteration()
	{
		return  configManagerCommon.getBoolean("keyver2", false) && 
				!configManagerCommon.getBoolean("keyver2done", false);				
		
	}
	/**
	 * Also flags the push id as unsent, alongside registration_pending.
	 */
	public void onRegisterFailed()
	{
		configManagerCommon.putBoolean("registration_pending",true);
		configManagerCommon.putBoolean("register_was_done_without_sending_gcmid", true);
	}
	
	/**
	 * Email is sent only when the OEM flag "register_send_email" is on, and IMEI only when both
	 * "register_send_imei" and isGetIMEI allow it; otherwise those fields are null. Any exception
	 * stops filling and leaves the device partly set.
	 */
	private void setLargeSyncAtributes(Device device) 
	{
		try
		{
			onPreSetLargeSyncAtributes();
			String versionNumber = configManagerCommon.getVersion();
			String emailAccount = null;
			if(managerBase.getOEMBoolean("register_send_email", true))
			{
				emailAccount = configManagerCommon.getEmailAccount();
			}
			String groupTag = configManagerCommon.getGroup_tag();
			String imei = null;
			if(managerBase.getOEMBoolean("register_send_imei", true)&&isGetIMEI())
			{
				imei = configManagerCommon.getImei();
			}
			String label = getProfileName();
			String profileImage = configManagerCommon.getProfileImage();
			
			device.setVersion(versionNumber);
			device.setEmailAccount(emailAccount);
			device.setGroupTag(groupTag);
            device.setImei(imei);
            
            device.setLabel(label);
            
            if (isForceUpdateLabel())
            {
            	if ( device.getProperties() == null )
    			{
    				device.setProperties(new HashMap<String, Object>());
    			}
    			device.getProperties().put("force_update_label", true);
            }
            
            if (managerBase.getOEMBoolean("skip_update_label_on_register", false))
        	{
            	if ( device.getProperties() == null )
    			{
    				device.setProperties(new HashMap<String, Object>());
    			}
        		device.getProperties().put("skip_update_label_on_register", true);
        	}
            
            device.setTags(configManagerCommon.getTags());
            device.setProfileImage(profileImage);
            
            try
            {
            	String oemAccountName = configManagerCommon.getString("oem_name", null);
            	if (oemAccountName != null)
            	{
            		device.setOemName(oemAccountName);
            	}
            }
            catch (Exception ex)
            {
            	log.error("",ex);
            }
            
            String deviceType = getDeviceType();
            
            try
        	{
        		// The "device_type" preference overrides getDeviceType; if the result is empty,
        		// the device type is not set at all.
        		String deviceTypeFromPrefs = configManagerCommon.getString("device_type", deviceType);
        		if (StringUtils.isNotEmpty(deviceTypeFromPrefs))
        		{
        			deviceType = deviceTypeFromPrefs;
        			device.setDeviceType(deviceType);
        		}
        	}
        	catch (Exception ex)
        	{
        		log.error("",ex);
        	}
		}
		catch (Exception ex)
		{
			log.error("",ex);
		}
	}

	/**
	 * The OEM label wins when the stored profile name is empty or "force_use_oem_label" is on;
	 * since the base getLabelFromOEM returns "", the label is then empty unless a subclass
	 * overrides it.
	 */
	public String getProfileName()
	{
		boolean oemForcesLabel = managerBase.getOEMBoolean("force_use_oem_label", false);
		
		String profileName = configManagerCommon.getString("profile_name", "");
		
		if (StringUtils.isEmpty(profileName) || oemForcesLabel)
		{
			profileName = getLabelFromOEM();
		}
		
		return profileName;
	}
	
	protected void onPreSetLargeSyncAtributes()
	{
	}
	public boolean isForceUpdateLabel()
    {
    	return false;
    }
    
   
    protected boolean isGetIMEI()
   	{
    	return true;
   	}

	public String getLabelFromOEM() {
		return "";
	}
	protected String getDeviceModel()
	{
		return "";
	}
	
	/**
	 * The base returns "", so "license_model" is omitted unless a subclass supplies a value.
	 */
	protected String getLicenseModel()
	{
		return "";
	}
	
	
	public String SendStringToServer(String postDataAsStr,String url) throws Exception
	{
		return SendStringToServer(postDataAsStr,url,"","");
	}
	
	public String SendStringToServer(String postDataAsStr,String url, String username, String password) throws Exception
	{
		return SendStringToServer(postDataAsStr,url,username,password,null);
	}
	
	/**
	 * Posts JSON and returns the body of a 200 or 201 reply. Every other outcome throws: a
	 * disallowed URL, no network, an HTTP error, FAILURE metadata with a message, or an "error:"
	 * body. Options may hold "queryparams" and "headers" maps of String to String.
	 */
	public String SendStringToServer(String postDataAsStr,String url, String username, String password,HashMap options) throws Exception
	{
		serverAccessCounter++;
        printJson(postDataAsStr,postDataAsStr);
        try
        {
        	if (options != null)
        	{
        		try
        		{
        			if (options.containsKey("queryparams"))
        			{
        				HashMap queryparams = (HashMap)options.get("queryparams");
    	        		if (queryparams != null)
    	    			{
    	        			// Example: "<base>result/" with {a:"1"} becomes "<base>result/?a=1",
    	        			// and a second pair is added with "&". HashMap iteration order decides
    	        			// the parameter order, and a non-String key or value skips only that
    	        			// pair.
    	        			for (Object key : queryparams.keySet()) 
    						{
    							try
    							{
    								String keyStr = (String)key;
    								String valueStr = (String)queryparams.get(keyStr);
    								if (url.contains("?"))
    								{
    									url += "&" + keyStr + "=" + valueStr;
    								}
    								else
    								{
    									url += "?" + keyStr + "=" + valueStr;
    								}
    							}
    							catch (Exception e)
    							{
    								log.error("",e);
    							}
    						}
    	    			}
        			}
        		}
        		catch (Exception ex)
        		{
        			log.error("",ex);
        		}
        		
        	}
        	log.debug("<<<--------<<<"+serverAccessCounter+">>>--------->>>> sending to server: " + url + " data: " + postDataAsStr+ " <<<--------<<<"+serverAccessCounter+">>>------->>>>");
	        if(!managerBase.checkIsUrlAllowed(url,"https://"))
	        {
	        	throw new Exception("Not Allowed: "+url);
	        }
	        
	        checkNetwork();
	        
	       
        HttpURLConnection conn = null;
	        try 
	        {
	        	
				URL u = new URL(url);
		        conn = (HttpURLConnection) u.openConnection();		        
		       
		        // Auth is set first, then account headers, then caller headers; setRequestProperty
		        // replaces an existing value, so a caller header with the same name overrides
		        // both.
		        addAuthToken(conn,username,password);
		        
		        conn.setDoOutput(true);
		        
		        // Timeouts are read from config on each call, in milliseconds, 120000 each by
		        // default.
		        int connectionTimeout = configManagerCommon.getInt("connection_timeout", 1000 * 60 * 2); //120 seconds
		        int timeoutRead = configManagerCommon.getInt("read_timeout", 1000 * 60 * 2); //120 seconds
		        
		        conn.setConnectTimeout(connectionTimeout);
			    conn.setReadTimeout(timeoutRead);
		        
		        conn.setRequestMethod("POST");
		        conn.setRequestProperty("Content-Type", "application/json");
		        
		        setAccountHeader(conn);
		        
		        try
		        {
			        if (options != null)
			        {
			        	if (options.containsKey("headers"))
			        	{
			        		HashMap headers = (HashMap)options.get("headers");
					        if (headers != null)
				        	{
				        		for (Object key : headers.keySet()) 
								{
									try
									{
										String keyStr = (String)key;
										conn.setRequestProperty(keyStr, (String)headers.get(keyStr));
									}
									catch (Exception e)
									{
										log.error("",e);
									}
								}
				        	}
			        	}
			        	
			        }
		        }
		        catch (Exception ex)
		        {
		        	log.error("",ex);
		        }
		        
		        OutputStream os = conn.getOutputStream();
		        os.write(postDataAsStr.getBytes("UTF-8"));
		        os.flush();
		        
		        // getResponseCode sends the request and waits for the reply; handleResponseString
		        // reads the body before any status check, so an MDMNetworkException for FAILURE
		        // metadata can be thrown before the checks below.
		        int responsecode = conn.getResponseCode();
		        String resFromServer = handleResponseString(conn,responsecode,url);
		        
		        if (responsecode != 200 && responsecode != 201) 
		        {
		        	String responsemessage = conn.getResponseMessage();
		            // The reply is handled as a registration reply when the URL starts with the
		            // registration URL; if that call throws, its exception replaces the
		            // HttpResponseException below, so register sees a plain exception and reports
		            // 500.
		            handleResponseFromPost(resFromServer, url.startsWith(configManagerCommon.getBaseUri()+getRegistrationServiceName()+"/"));
		            throw new HttpResponseException(responsecode, "Failed : HTTP error code : " + responsecode + " ," + responsemessage);
		            
		        }
		        try 
		        {
		        	onNetworkSuccess.notifyObservers();
		        }
		        catch (Exception ex) 
		        {
		        	log.error("",ex);
				}
			        
		        // Example: "error: bad id" throws with "bad id"; "error:bad" keeps its prefix
		        // because only "error: " with the space is removed.
		        if(StringUtils.isNotEmpty(resFromServer)&& resFromServer.startsWith("error:"))
		        {
		        	String errorMsgFromServer= resFromServer.replace("error: ", "");
		        	log.warn("got an error string from the server: " + errorMsgFromServer);
		        	throw new RestClientExceptionFromServer(errorMsgFromServer);
		        }  
		        
		        return resFromServer;
	        } 
	        catch (Exception e) 
	        {
				e.printStackTrace();
				log.error("",e);
				handleNetworkException(e);
				throw e;
			}
	        finally
	        {
	        	if (conn != null)
	        	{
	        		try
	        		{
	        			conn.disconnect();
	        		}
	        		catch (Exception e)
	        		{
	        			
	        			log.error("",e);
	        		}
	        	}
	        }
	       
	
		}       
        catch (Throwable ex) 
		{
        	throw ex;
		} 
	}
	
	private void addAuthToken(HttpURLConnection conn) throws UnsupportedEncodingException
	{
		addAuthToken(conn,"","");
	}
	
	/**
	 * Example: id "d1" and token "t" give "Basic " plus base64 of "d1:t".
	 */
	public String buildBasicAuthHeader() throws UnsupportedEncodingException
	{
		// callers rely on this header; a missing one is logged instead of silently skipped
		if (configManagerCommon == null || managerBase == null)
		{
			log.warn("buildBasicAuthHeader: no auth header — configManagerCommon or managerBase not initialized yet; upload will be unauthenticated and 401");
			return null;
		}
		String auth_token = managerBase.getAuthToken();
		if (StringUtils.isEmpty(auth_token))
		{
			log.warn("buildBasicAuthHeader: no auth header — auth_token is empty (device not registered?); upload will be unauthenticated and 401");
			return null;
		}
		return "Basic " + encodeBase64ToString((configManagerCommon.getID()+":"+auth_token).getBytes("UTF-8"));
	}
	
	/**
	 * An explicit user wins; otherwise the stored id and token are used with no empty-token check,
	 * unlike buildBasicAuthHeader, and no header is added before init.
	 */
	private void addAuthToken(HttpURLConnection conn,String user,String pw) throws UnsupportedEncodingException
	{
		if( StringUtils.isNotEmpty(user))
		{
			conn.setRequestProperty("Authorization", "Basic "+encodeBase64ToString((user+":"+pw).getBytes("UTF-8")));
		}
		else
		{
			if(configManagerCommon!=null&&managerBase!=null)
			{
				String auth_token = managerBase.getAuthToken();  
				conn.setRequestProperty("Authorization", "Basic "+encodeBase64ToString((configManagerCommon.getID()+":"+auth_token).getBytes("UTF-8")));
			}
		}
		
	}
	
	/**
	 * Only the onNetworkError observers are told; NotConnectedException is left out.
	 */
	public void handleNetworkException(Exception ex)
	{
		try
		{
			if (ex instanceof NotConnectedException)
			{
				log.debug("not connected network error: will not increase wait time...");
			}
			else
			{
				onNetworkError.notifyObservers();
			}
		}
		catch (Exception e)
		{
			log.error("", e);
		}
		
	}

	public String getStringFromServer(String funcName) throws Exception
	{
		return getStringFromServer(funcName,"GET");
	}
	
	
	/**
	 * funcName is a full URL, and its check is skipped when managerBase is null. Unlike the POST
	 * path, only 200 succeeds here: a 201 body is read as a success body, but an
	 * HttpResponseException follows.
	 */
	public String getStringFromServer(String funcName,String method) throws Exception
	{
		serverAccessCounter++;
		log.debug(" <<<--------<<<"+serverAccessCounter+">>>--------->>>> reading from server: " + funcName+ " <<<--------<<<"+serverAccessCounter+">>>--------->>>>");
		
		if(managerBase!=null&&!managerBase.checkIsUrlAllowed(funcName,"https://"))
        {
        	throw new Exception("Not Allowed: "+funcName);
        }
		
		checkNetwork();
		
		HttpURLConnection conn = null;
        try 
        {        	       		
	        URL url = new URL(funcName);
	        conn = (HttpURLConnection) url.openConnection();
	        addAuthToken(conn);	        
	        conn.setRequestMethod(method);
	        
	        int connectionTimeout = configManagerCommon.getInt("connection_timeout", 1000 * 60 * 2); //120 seconds
	        int timeoutRead = configManagerCommon.getInt("read_timeout", 1000 * 60 * 2); //120 seconds
	        conn.setConnectTimeout(connectionTimeout);
		    conn.setReadTimeout(timeoutRead);
	        
	        conn.setRequestProperty("Accept", "application/json");
	        setAccountHeader(conn);
	        int responsecode = conn.getResponseCode();
	        String resFromServer =handleResponseString(conn,responsecode);
	        
	        if (responsecode != 200) 
	        {
	            throw new HttpResponseException(responsecode, "Failed : HTTP error code : " + responsecode);
	        }
	        try 
	        {
	        	onNetworkSuccess.notifyObservers();
	        }
	        catch (Exception ex) 
	        {
	        	log.error("",ex);
			}
	        
	        if(StringUtils.isNotEmpty(resFromServer)&& resFromServer.startsWith("error:"))
	        {
	        	String errorMsgFromServer= resFromServer.replace("error: ", "");
	        	log.warn("got an error string from the server: " + errorMsgFromServer);
	        	throw new RestClientExceptionFromServer(errorMsgFromServer);
	        }  
	        else
	        {
	        	String json = printJson(resFromServer,resFromServer);
	        	String stringToLog = MessageFormat.format("response from server: {0} is: {1}", funcName,json);
	        	log.debug(stringToLog);
	        }
	        return resFromServer;
        } 
        catch (Exception e) 
        {
			e.printStackTrace();
			log.error("",e);
			handleNetworkException(e);
			throw e;
		}
        finally
        {
        	if (conn != null)
        	{
        		try
        		{
        			conn.disconnect();
        		}
        		catch (Exception e)
        		{
        			
        			log.error("",e);
        		}
        	}
        }
	}
	
	/**
	 * Builds headers from "group" as "account", the numeric agent version, a non-empty OEM name
	 * and "custom_headers" entries. Custom entries come last, so they override same-named headers.
	 */
	protected HashMap getAccountHeaders()
	{
		HashMap headers = new HashMap();
		
		try
		{
			headers.put("account", configManagerCommon.getString("group", ""));
		}
		catch (Exception ex)
		{
			log.error("",ex);
		}
		
		try
		{
			headers.put("agent-version", String.valueOf(configManagerCommon.getVersionCodeInt()));
		}
		catch (Exception ex)
		{
			log.error("",ex);
		}
		

		try
		{
			String oemAccountName = configManagerCommon.getString("oem_name", "");
			if (StringUtils.isNotEmpty(oemAccountName))
			{
				headers.put("oem", oemAccountName);
			}
		}
		catch (Exception ex)
		{
			log.error("",ex);
		}
		
		try
		{
			Set<String> headersFromPrefs = configManagerCommon.getStringSet("custom_headers", new HashSet<String>());
			for(String header : headersFromPrefs)
			{
				try
				{
					// Example: "X-A=1" adds X-A: 1; "X-B=a=b" splits into three parts and is
					// skipped; "X-C=" splits into one part, since split drops trailing empties,
					// and is skipped.
					String[] parts = header.split("=");
					if (parts.length == 2)
					{
						headers.put(parts[0], parts[1]);
					}
				}
				catch (Exception ex)
				{
					log.error("", ex);
				}
				
			}
		}
		catch (Exception ex)
		{
			log.error("", ex);
		}
		
		
		return headers;
	}
	
	private void setAccountHeader(HttpURLConnection conn)
	{
		 HashMap headers = getAccountHeaders();
	        
         if (headers != null && !headers.isEmpty())
         {
        	 for (String key : (Set<String>) headers.keySet()) 
 			{
         						
 				try
 				{
 					conn.setRequestProperty(key, (String)headers.get(key));
 				}
 				catch (Exception e)
 				{
 					log.error("",e);
 				}
 							
 			}
         }
	}
	
	private String handleResponseString(HttpURLConnection conn,int responseCode)  throws Exception
	{
		return handleResponseString(conn, responseCode, "");
	}
	
	/**
	 * Returns the body text while raising auth and FAILURE errors from the parsed metadata; the
	 * status checks themselves stay with the callers.
	 */
	private String handleResponseString(HttpURLConnection conn,int responseCode, String urlRequested)  throws Exception
	{
		String output = "";
		ResponseMetaData res = null;
		boolean bodyRead = false;
		try
		{
			// Any code other than 200 or 201 reads the error stream. A failed read of a 200 or
			// 201 body is rethrown; other read or parse failures are swallowed: output keeps
			// what was read (or ""), and res stays null.
			if(responseCode != 200 && responseCode != 201)
			{
				output = IOUtils.toString(conn.getErrorStream());
			}
			else
			{
				output = IOUtils.toString(conn.getInputStream(),"UTF-8");
			}
			bodyRead = true;
			
			output = SecurityTools.sanitizeJSON(output);
			res = JsonTools.get().StrToObj(output,ResponseMetaData.class);
			
		}
		catch (Exception ex)
		{
			if (!bodyRead && (responseCode == 200 || responseCode == 201))
				throw ex;
		}
		
		

	
		if (responseCode == 401)
		{
			String errorString = "Wrong Authentication Token";
			
			try
			{
				// Metadata whose data map lacks "error" or is null leaves the default message; a
				// null data map throws inside this try and is ignored.
				if (res != null && StringUtils.equalsIgnoreCase((CharSequence)res.getData().get("error"), "BAD_AUTH_TOKEN"))
				{
					errorString = res.getMessage();
				}
				
			}
			catch (Exception ex)
			{
				
			}
			
			// Only URLs containing "register1/?force=true", in any case, notify; the GET overload
			// passes "", so a 401 to a GET only returns the body.
			if (StringUtils.containsIgnoreCase(urlRequested, "register1/?force=true"))
			{
				if (dontShowBadAuthTokenMessage())
				{
					log.debug("not showing Missing Authentication Token message");
				}
				else
				{
					notifyBadAuthToken(errorString);
				}
			}
		
		}
		else if (res != null && StringUtils.equalsIgnoreCase(res.getResult(), "FAILURE"))
		{
			if (StringUtils.isNotEmpty(res.getMessage()))
				throw new MDMNetworkException(res.getMessage(), res);
		}
		
		return output;
	}
	
	
	
	//keep the result as pending until the server accepted it
	public void sendResult(String cmd, String status, String message)
	{
		// The JSON is stored as pending before the send and cleared only on success, so a failed
		// result can be resent from config.
		ResultData resultData = new ResultData(cmd, status, message, configManagerCommon.getID());
		String resultDataJson = "";
		try 
		{
			resultDataJson = JsonTools.get().ObjToString(resultData);
		} catch (Exception e)
		{
			log.error("",e);
		}
		configManagerCommon.putString("pending_result_json", resultDataJson);
		
		sendResult(resultDataJson);		
	}
	
	public void sendResult(final String resultDataJson) {
		try 
		{
			// A failed serialization leaves "" stored; this check then throws and the result is
			// marked pending with an empty body.
			if(StringUtils.isEmpty(resultDataJson))
			{
				throw new Exception("empty reslut string");
			}
			
			String resFromServer = SendStringToServer(resultDataJson, configManagerCommon.getBaseUri()+"result/");
			configManagerCommon.putBoolean("send_result_pending", false);
			configManagerCommon.putString("pending_result_json", "");
			if(StringUtils.isNotEmpty(resFromServer))
			{
				handleResponseFromPost(resFromServer,false);
			}
		}
		catch (Exception ex)
		{
			log.error("",ex);
			try 
			{
				if (ex instanceof HttpResponseException)
				{
					HttpResponseException httpEx = (HttpResponseException)ex;
					log.error("http error: " + httpEx.getStatusCode());
				}
				else
				{
					log.error("",ex);
				}
			}
			catch (Exception ex2)
			{
				log.error("",ex2);
			}
			// Set after any failure, including one raised by handling the reply after the server
			// accepted the result.
			configManagerCommon.putBoolean("send_result_pending",true);
		}
	}
	
	/**
	 * The overloads default throwException to false and pendingRetry to null; these void forms
	 * discard the SENT or QUEUED result.
	 */
	public void updateData(Object postData,String serviceName) throws Exception
	{
		updateData(postData,serviceName,false);
	}
	
	public void updateData(Object postData,String serviceName,boolean throwException) throws Exception
	{
		updateDataWithStatus(postData,serviceName,throwException);
	}

	public UpdateDataResult updateDataWithStatus(Object postData,String serviceName) throws Exception
	{
		return updateDataWithStatus(postData,serviceName,false);
	}

	/**
	 * Posts the data to the server. Unlike {@link #updateData(Object, String)}
	 * failures are not added to the pending ops; callers retry themselves.
	 */
	public void sendDataNoQueue(Object serverDataObj,String serviceName) throws Exception
	{
		// A null object posts an empty body.
		String jsonStr = "";
		if(serverDataObj!=null)
		{
			jsonStr = JsonTools.get().ObjToString(serverDataObj);
		}
		sendData(jsonStr,serviceName);
	}

	public UpdateDataResult updateDataWithStatus(Object postData,String serviceName,boolean throwException) throws Exception
	{
		return updateDataWithStatus(postData,serviceName,throwException,null);
	}

	// pendingRetry is used for the pending op on network failures when the
	// "command_status_fast_retry" flag is on; null = the default backoff.
	public void updateData(Object postData,String serviceName,PendingOpsManagerBase.RetryPolicy pendingRetry) throws Exception
	{
		updateDataWithStatus(postData,serviceName,false,pendingRetry);
	}

	/**
	 * Returns SENT when the post succeeded and QUEUED when the data went to pending ops. With
	 * throwException set, a send failure is rethrown and nothing is queued; with the network down,
	 * the data is queued without any attempt.
	 */
	public UpdateDataResult updateDataWithStatus(Object postData,String serviceName,boolean throwException,
			PendingOpsManagerBase.RetryPolicy pendingRetry) throws Exception
	{
		String strData = "";
		if(postData!=null)
		{
			strData = JsonTools.get().ObjToString(postData);
		}

		String deviceDataName = "";
		// Only these two payload types are tagged with their simple class name; every other op
		// gets "".
		if(postData instanceof DeviceSystemInfo||postData instanceof InstalledAppsData)
		{
			deviceDataName = postData.getClass().getSimpleName();
		}
		if (!managerBase.networkAvailable())
		{
			PendingOpsManagerBase.RetryPolicy policy = fastPolicyFor("network_unavailable", pendingRetry);
			log.warn("network not available, adding to pending ops: {} (cause {}, policy {})", serviceName,
					"network_unavailable", policy);
			managerBase.getPendingOpsManager().addNetworkOp(serviceName, strData, deviceDataName, policy,
					"network_unavailable");
			return UpdateDataResult.QUEUED;
		}
		try
		{
			sendData(strData,serviceName);
			return UpdateDataResult.SENT;
		}
		catch (Exception ex)
		{
			if (throwException)
			{
				throw ex;
			}

			String failCause = failCauseOf(ex);
			PendingOpsManagerBase.RetryPolicy policy = fastPolicyFor(failCause, pendingRetry);
			log.error("updateData failed, adding to pending ops: "+serviceName+" (cause "+failCause+", policy "+policy+")",ex);
			managerBase.getPendingOpsManager().addNetworkOp(serviceName, strData, deviceDataName, policy, failCause);
			return UpdateDataResult.QUEUED;
		}
	}

	/**
	 * Buckets a send failure into the pending-op fail-cause.
	 */
	static String failCauseOf(Exception ex)
	{
		if (ex instanceof NotConnectedException)
		{
			return "network_unavailable";
		}
		// the server answered with an HTTP status
		if (ex instanceof ClientProtocolException || isHttpStatusReportedAsIoException(ex))
		{
			return "other";
		}
		// connect and read failures surface as IOException
		if (ex instanceof IOException)
		{
			return "network_error";
		}
		return "other";
	}

	/**
	 * Lowercased with Locale.ROOT so the match ignores case without depending on the default
	 * locale.
	 */
	static boolean isHttpStatusReportedAsIoException(Exception ex)
	{
		String message = ex.getMessage();
		return ex instanceof IOException
				&& message != null
				&& message.toLowerCase(Locale.ROOT).contains("authentication challenge");
	}

	/**
	 * Applies the caller's RetryPolicy for network failures, gated by the
	 * "command_status_fast_retry" feature flag. Flag off or non-network cause -> null,
	 * which falls back to the default PendingOpsManager backoff.
	 */
	private PendingOpsManagerBase.RetryPolicy fastPolicyFor(String failCause, PendingOpsManagerBase.RetryPolicy pendingRetry)
	{
		// Example: a non-null pendingRetry with cause "other" yields null, so that op gets the
		// default backoff.
		if (pendingRetry == null || !PendingOpsManagerBase.isNetworkFailure(failCause))
		{
			return null;
		}
		if (!PendingOpsManagerBase.flagEnabled(managerBase, "command_status_fast_retry"))
		{
			return null;
		}
		return pendingRetry;
	}
	
	
	/**
	 * The service name is appended to the base URI as is; getDataFromServer adds a "/" between
	 * them.
	 */
	public String sendData(String postDataStr,String serviceName) throws Exception
	{
		return SendStringToServer(postDataStr, configManagerCommon.getBaseUri()+serviceName);		
	}
	
	/**
	 * Posts without queuing and returns the raw reply; no reply handling is done and failures
	 * propagate to the caller.
	 */
	public String updateDataGetRes(Object postData,String serviceName) throws Exception
	{
		String body = "";
		if(postData!=null)
			body = JsonTools.get().ObjToString(postData);
		String resFromServer = SendStringToServer(body, configManagerCommon.getBaseUri()+serviceName);
		return resFromServer;
	}
	
	public <T> T getDataFromServer(String serviceName,Class<T> dataClass) throws Exception
	{

		
		return getDataFromServer(serviceName,dataClass,"GET");
	
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getDataFromServer(String serviceName,Class<T> dataClass,String method) throws Exception
	{
		Object res = null;
		String url = configManagerCommon.getBaseUri()+"/"+serviceName;
		String resFromServer = getStringFromServer(url,method);

		// Asking for String returns the body unparsed; any other class is filled from the JSON,
		// e.g. a body parsed into the requested model type.
		if (dataClass.getCanonicalName().equalsIgnoreCase(String.class.getCanonicalName()))
		{
			res =  resFromServer;
		}
		else
		{
			res = JsonTools.get().StrToObj(resFromServer, dataClass);		
		}

		return (T) res;
	}
	
	/**
	 * Does nothing here; the verifier generated for a force registration is saved only when a
	 * subclass overrides this.
	 */
	public void doSaveKeyVer2(String keyverTwo)
	{
		
	}

	/**
	 * The base returns 0, which makes register treat every caller as user 0.
	 */
	public int getCurrentUserId()
	{
		return 0;
	}

	/**
	 * Empty hook, called after every successful force registration with the sent device and the
	 * raw reply.
	 */
	public void handleIOTConfigFromServer(Device device,String resFromServer)
	{
		
	}
	
	/**
	 * Same consent check and pending flag handling as the coordinate overload.
	 */
	public void sendLocation(LocationCommon locationCommon)
	{
		sendLocation(locationCommon.getLatitude(),locationCommon.getLongitude());
	}

	
	
	
}
