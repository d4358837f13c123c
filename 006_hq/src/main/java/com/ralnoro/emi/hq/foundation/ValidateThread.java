package com.ralnoro.emi.hq.foundation;

import com.ralnoro.emi.hq.common.SASUtil;
import com.ralnoro.hyperic.plugins.common.iom.IOMServerResource;
import com.ralnoro.hyperic.plugins.common.iom.IOMServerUtilException;
import com.ralnoro.hyperic.plugins.common.iom.IOMSocketAddress;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.product.Metric;

/**
 * The ValidateThread runs validation against a workspace server in the background,
 * so the metric collection does not have to wait for validate to finish.
 * The result is stored in the shared validation map.
 */
class ValidateThread extends Thread
{
    private static Log log = LogFactory.getLog(ValidateThread.class);
    private Metric m;
    private IOMServerResource svr;
    private Map<String, ValidateResult> validateMap;


    public ValidateThread(Metric m, IOMServerResource svr, Map<String, ValidateResult> validateMap) {
        // Every validation thread gets this same name.
        super("sas-workspace-validate");
        this.m = m;
        this.svr = svr;
        this.validateMap = validateMap;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {

        long start = System.currentTimeMillis();
        long end = 0L;
        boolean success = false;
        String message = null;
        String username = m.getProperties().getProperty("validate_user");
        String password = m.getProperties().getProperty("validate_password");
        
        try {
            IOMSocketAddress svrAddr = svr.getPrimarySocketAddress();
            // Start is taken again after the address lookup so the duration covers only the
            // validate call.
            start = System.currentTimeMillis();
            // Validation connects to localhost on the server's port, so it only reaches a server
            // on this machine.
            SASUtil.getIOMUtil().validate("localhost", svrAddr.getPort(), 
                                     svr.getClassId(), svr.getName(), username, password);
            success = true;
        }
        catch (IOMServerUtilException e) {
            success = false;
            message = e.getMessage();
            log.warn("There was a problem running validation for " + svr, e);
        }
        finally {
            
            // Make 100% sure to sync on the validateMap when putting values.
            synchronized (validateMap) {
                
                // This runs on any exit. An exception other than IOMServerUtilException is
                // recorded as a failure with no message before it ends the thread. The end time
                // includes any wait for the lock.
                end = System.currentTimeMillis();
                ValidateResult valResult = new ValidateResult(start, end, success, message);
                log.debug("Validate background execution completed with: " + valResult);
                // This is the same key getValue uses, so this result replaces the in-progress
                // placeholder.
                validateMap.put(svr.getId(), valResult);
            }
        }
    }

}
