/*
 * Declares an empty abstract type with no fields or methods.
 */
package com.belrorel.agent.commons.services;

public abstract class AgentFactory {
}
