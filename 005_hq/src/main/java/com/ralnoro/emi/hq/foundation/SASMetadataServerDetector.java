/*
 * Detector with no behavior of its own: discoverServices only delegates to SASDetector, so
 * discovery here is whatever that base class provides.
 */
package com.ralnoro.emi.hq.foundation;

import com.ralnoro.emi.hq.common.SASDetector;

import java.util.List;

import org.hyperic.hq.product.AutoServerDetector;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServiceResource;
import org.hyperic.util.config.ConfigResponse;

/**
 * <p>
 * Contains the logic necessary to auto-discovery the configuration for the
 * plugin.
 * </p>
 * 
 */
public class SASMetadataServerDetector extends SASDetector implements AutoServerDetector {
  public SASMetadataServerDetector() {
    super();
  }
  
  @Override
  protected List<ServiceResource> discoverServices(ConfigResponse config) throws PluginException {
    
    return super.discoverServices(config);
  }
  
}
