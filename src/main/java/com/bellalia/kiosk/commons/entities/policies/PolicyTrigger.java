package com.bellalia.kiosk.commons.entities.policies;

/**
 * Abstract base class for policy triggers.
 */
public abstract class PolicyTrigger {

}
