// Stand-in for the licence activation library's failure (see Activate).
package com.radix.activation;

public class ActivationFaildExeption extends Exception {
    public ActivationFaildExeption(String message) {
        super(message);
    }
}
