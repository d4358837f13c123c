/*
 * Extends the product plugin so that, when the manager asks for the classpath, it first logs an
 * agent version check, several directories, the manager properties, the Java system properties and
 * the agent process's environment variables, then returns the parent classpath unchanged. Any
 * exception raised during this logging is caught and logged, so the classpath lookup still
 * completes. getPlugin and getManager defer to the parent, and getPlugin adds a debug line.
 */
package com.ralnoro.emi.hq.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.hyperic.hq.product.GenericPlugin;
import org.hyperic.hq.product.ProductPlugin;
import org.hyperic.hq.product.ProductPluginManager;
import org.hyperic.hq.product.TypeInfo;
import org.hyperic.sigar.Sigar;

public class SASProductPlugin
  extends ProductPlugin
{
    @Override
    public String[] getClassPath( ProductPluginManager mgr)
    {
        try
        {
            getLog().info("Initializing SAS Product Plugin:");
            // The version defaults to "0.0.0" and has its square brackets stripped, and only the
            // text before the first dot is parsed, so "[5.8.0]" gives 5. A major version below 5,
            // or one that cannot be parsed, only logs a warning.
            String hqVer = mgr.getProperty( "version", "0.0.0" );
            hqVer = hqVer.replaceAll("\\[|\\]","");
            String[] hqVerParts = hqVer.split("\\.");
            if ( hqVerParts.length > 0 )
            {
                // Try to parse a digit out of the version number
                try
                {
                    getLog().info("\tSAS Environment Manager version = " + Arrays.asList(hqVerParts));
                    int majorVer = Integer.parseInt(hqVerParts[0]);
                    getLog().debug( "SAS Environment Manager Agent majorVersion="+majorVer );
                    if ( majorVer < 5 )
                    {
                        getLog().warn( "SAS Plugins are not supported on Agent version ["+hqVer+"].  Agent should be version 5.0.0 or higher." );
                    }
                }
                catch ( NumberFormatException nfe )
                {
                    getLog().warn( "Unable to parse Agent version [" + hqVer + "].  SAS Plugins are supported on Agent version 5.0.0 or higher." );
                }
            }
            else
            {
                getLog().warn( "Unable to retrieve Agent version ["+hqVer+"].  SAS Plugins are supported on Agent version 5.0.0 or higher." );
            }
            getLog().info("\tWorking dir  = " + new File(".").getCanonicalPath());
            getLog().info("\tmgr pdk  dir = " + ProductPluginManager.getPdkDir());
            getLog().info("\tmgr plug dir = " + ProductPluginManager.getPdkPluginsDir());
            getLog().info("\tmgr work dir = " + ProductPluginManager.getPdkWorkDir());
            getLog().info("\tmgr props    = ");
            // Keys are sorted so the output is ordered, the values of the two password keys are
            // masked, and all other values are logged as stored.
            List keys = new ArrayList(mgr.getProperties().keySet());
            Collections.sort(keys);
            for (Object propName : keys)
            {
                String key = ""+propName;
                String value = mgr.getProperty(key);
                if ( "agent.setup.camPword".equals(key) )
                {
                    value = "********";
                }
                else if ( "agent.keystore.password".equals(key) )
                {
                    value = "********";
                }
                getLog().info("\t\t" + key + " : " + value );
            }
            
            getLog().info("\tJava System props    = ");
            // Java system properties are logged in full, with no masking.
            keys = new ArrayList(System.getProperties().keySet());
            Collections.sort(keys);
            for (Object propName : keys)
            {
                String key = ""+propName;
                String value = System.getProperty(key);
                getLog().info("\t\t" + key + " : " + value );
            }
            getLog().info("\tpdk full path = "+new File(ProductPluginManager.getPdkDir()).getAbsolutePath());
            // Sigar reads the environment of the agent's own process, and close in the finally
            // block runs even when that query throws.
            Sigar s = new Sigar();
            try
            {
                s.getPid();
                Map<String,String> env = s.getProcEnv(s.getPid());
                getLog().info("Process environment variables for Agent PID ["+s.getPid()+"]:");
                for ( String key : env.keySet() )
                {
                    getLog().info( "\t"+key+" = "+env.get(key) );
                }
            }
            finally
            {
                s.close();
            }
        }
        catch (Exception e)
        {
            getLog().warn("There was problem querying the system environment",e);
        }
        // The classpath is fetched after the logging block, so a failure while logging does not
        // change what is returned.
        String[] baseClasspath = super.getClassPath(mgr);
        
        return baseClasspath;
    }

    @Override
    public GenericPlugin getPlugin( String type, TypeInfo entity )
    {
        GenericPlugin plugin = super.getPlugin(type, entity);
        getLog().debug("SASProductPlugin.getPlugin("+type+","+entity+")="+plugin);
        return plugin;
    }
    
    @Override
    public ProductPluginManager getManager()
    {
        return super.getManager();
    }
}
