// Stand-in for the licence activation library's IAskServer, the platform part it is built with (see Activate).
package com.radix.activation;

public interface IAskServer {
}
