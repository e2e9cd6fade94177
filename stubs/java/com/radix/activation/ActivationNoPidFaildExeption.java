// Stand-in for the licence activation library's "no product ID" failure (see Activate).
package com.radix.activation;

public class ActivationNoPidFaildExeption extends ActivationFaildExeption {
    public ActivationNoPidFaildExeption(String message) {
        super(message);
    }
}
