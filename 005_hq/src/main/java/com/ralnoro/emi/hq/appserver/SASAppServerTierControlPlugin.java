package com.ralnoro.emi.hq.appserver;

import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ScriptControlPlugin;

/**
 * Script controller for the SAS App Server Tier.  Actions are passed
 * on unchanged to the standard script control plugin.
 */
public class SASAppServerTierControlPlugin extends ScriptControlPlugin {

    /**
     * Adds no behaviour of its own; every action and its arguments go to ScriptControlPlugin
     * unchanged.
     */
    @Override
    public void doAction(String action, String[] args) throws PluginException {
        super.doAction(action, args);
    }
}
