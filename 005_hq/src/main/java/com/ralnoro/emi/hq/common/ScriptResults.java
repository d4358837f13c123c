/*
 * Holds one named set of script output properties together with the time they were collected, and
 * treats them as current for five minutes. Values are read back either as strings or parsed into
 * metric values, and equality and hashing use only the key, through toString.
 */
package com.ralnoro.emi.hq.common;

import java.util.Properties;

import org.hyperic.hq.product.MetricValue;

/**
 * This class encapsulates the cachable results
 */
public class ScriptResults
{
    String           key;
    Properties       results;
    long             lastCollectTime;

    public ScriptResults( String key )
    {
        this.key         = key;
        this.lastCollectTime    = 0l;
        this.results     = new Properties();
    }

    public boolean isCurrent()
    {
        // Five minutes is 300000 ms, and with the initial lastCollectTime of 0 an instance is not
        // current until that field is set.
        return (System.currentTimeMillis()-lastCollectTime < 5 * 60 * 1000);
    }

    public Properties getResults()
    {
        return (Properties) results.clone();
    }
    
    public long getLastCollectTime()
    {
        return lastCollectTime;
    }
    
    public String getValue( String name )
    {
        return results.getProperty( name );
    }
    
    public MetricValue getMetricValue( String name )
    {
        MetricValue result = null;
        
        String value = results.getProperty( name );
        if ( value != null )
        {
            result = new MetricValue( Double.parseDouble(value), lastCollectTime );
        }
        else
        {
            // A missing property yields -1.0 with no timestamp instead of NONE, and a present but
            // non-numeric value throws NumberFormatException.
            result = new MetricValue(-1.0);
        }
        return result;
    }
    
    @Override
    public String toString()
    {
        return "ScriptMetricResults["+key+"]";
    }
    
    @Override
    public boolean equals( Object o )
    {
        if ( o instanceof ScriptResults )
        {
            return o.toString().equals(this.toString());
        }
        else
        {
            return false;
        }
    }
    
    @Override
    public int hashCode()
    {
        return this.toString().hashCode();
    }
}
