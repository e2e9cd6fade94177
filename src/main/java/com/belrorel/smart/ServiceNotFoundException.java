/*
 * Checked exception whose message prefixes the given name with "Service not found: ".
 */
package com.belrorel.smart;

public class ServiceNotFoundException extends Exception {
    public ServiceNotFoundException(String name) {
        super("Service not found: " + name);
    }
}
