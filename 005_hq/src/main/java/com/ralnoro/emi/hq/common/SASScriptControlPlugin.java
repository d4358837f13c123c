/*
 * Turns a control action into a lowercase flag before passing it to the script control parent, so
 * "Start" becomes "-start".
 */
package com.ralnoro.emi.hq.common;

import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ScriptControlPlugin;

public class SASScriptControlPlugin
  extends ScriptControlPlugin
{

    @Override
    public void doAction( String action, String[] args )
        throws PluginException
    {
        String realAction = "-"+action.toLowerCase();
        super.doAction(realAction, args);
    }
    
    
    
}
