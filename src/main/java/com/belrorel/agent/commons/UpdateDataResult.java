/*
 * Two outcomes of a data update: sent at once, or queued.
 */
package com.belrorel.agent.commons;

public enum  UpdateDataResult {
    SENT,
    QUEUED
}
