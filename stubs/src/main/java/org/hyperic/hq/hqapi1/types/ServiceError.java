// Stand-in for the management server's client API (hqapi1): answers from the data file named by -Dhqapi.data.
package org.hyperic.hq.hqapi1.types;

public class ServiceError {

    private final String errorCode;
    private final String reasonText;

    public ServiceError(String errorCode, String reasonText) {
        this.errorCode = errorCode;
        this.reasonText = reasonText;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getReasonText() {
        return reasonText;
    }
}
