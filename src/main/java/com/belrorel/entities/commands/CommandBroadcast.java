/*
 * Command describing a broadcast intent: an action, an optional target package, component and
 * permission, extras, and whether to wait for a reply. All fields are private and reached through
 * plain accessors with no validation, so the rules for required and optional fields live only in
 * the schema annotations. It is gated by the REMOTEEXEC permission and provides no mock instance.
 */
package com.belrorel.entities.commands;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;

import viso.security.ACLConsts;

public class CommandBroadcast extends CommandData {

	@Schema(description = "The action of the intent to be sent. This action shall be filtered and handled by the receiver app.", example = "com.example.MY_ACTION")
	private String intentAction;
	
	@Schema(description = "The package name to which the intent will be sent. Omitting this will send a public broadcast.", example = "com.receiverapp.package", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
	private String packageName;
	
	@Schema(description = "The component name to which the intent will be sent. Omitting this will send a broadcast to the entire app.", example = "com.receiverapp.package.YourReceiver", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
	private String componentName;
	
	@Schema(description = "The declared permission for the intent action. The receiving app must declare this permission and be signed with the same key as the MDM agent app.", example = "com.yourapp.CUSTOM_BROADCAST_PERMISSION", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
	private String declaredPermission;
	
	/**
	 * Values are typed Object, so they are kept as whatever types Jackson maps the incoming JSON
	 * to, such as strings, numbers, booleans, nested maps or lists. The field is null, not empty,
	 * when omitted.
	 */
	@Schema(description = "Extra fields to be included with the intent.", example = "{\"key1\": \"value1\", \"key2\": \"value2\"}")
	private HashMap<String, Object> intentExtras;
	
	/**
	 * Being a primitive, the field can never be null, unlike the object-typed fields above.
	 */
	@Schema(defaultValue = "false", description = "Whether the MDM agent needs to listen for a broadcast intent as a response. If true, a 'commandId' will be added to the broadcast intent as an extra. The response intent should be sent by the receiver with the action 'com.belrorel.mdm.COMMAND_BROADCAST_RECEIVER' and it must include the 'commandId' as an extra. If permission is enforced in the response, the response intent must be sent with the permission 'com.belrorel.mdm.COMMAND_BROADCAST_PERMISSION'.", example = "true")
	private boolean waitForResponse;
	

	/**
	 * Shares the REMOTEEXEC permission constant, so granting or revoking that permission also
	 * governs this command.
	 */
	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.REMOTEEXEC;
	}

	public String getIntentAction() {
		return intentAction;
	}

	public void setIntentAction(String intentAction) {
		this.intentAction = intentAction;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public String getDeclaredPermission() {
		return declaredPermission;
	}

	public void setDeclaredPermission(String declaredPermission) {
		this.declaredPermission = declaredPermission;
	}

	public HashMap<String, Object> getIntentExtras() {
		return intentExtras;
	}

	public void setIntentExtras(HashMap<String, Object> intentExtras) {
		this.intentExtras = intentExtras;
	}

	public boolean isWaitForResponse() {
		return waitForResponse;
	}

	public void setWaitForResponse(boolean waitForResponse) {
		this.waitForResponse = waitForResponse;
	}


	/**
	 * Returns null, so no sample instance of this command is produced.
	 */
	@Override
	public CommandData genMockData() {
		return null;
	}

}
