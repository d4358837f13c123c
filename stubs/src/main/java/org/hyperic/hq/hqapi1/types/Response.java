// Stand-in for the management server's client API (hqapi1): answers from the data file named by -Dhqapi.data.
package org.hyperic.hq.hqapi1.types;

/**
 * What every response holds: its status and, when it failed, the error.
 */
public class Response {

    private final ServiceError error;

    public Response(ServiceError error) {
        this.error = error;
    }

    public ResponseStatus getStatus() {
        return error == null ? ResponseStatus.SUCCESS : ResponseStatus.FAILURE;
    }

    public ServiceError getError() {
        return error;
    }
}
