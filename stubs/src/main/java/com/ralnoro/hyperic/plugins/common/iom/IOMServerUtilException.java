// Stand-in for the metadata server client library (IOM): answers from the repository file named by -Diom.repository.
package com.ralnoro.hyperic.plugins.common.iom;

public class IOMServerUtilException extends Exception {

    public IOMServerUtilException(String message) {
        super(message);
    }
}
