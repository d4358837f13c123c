/*
 * Reports the availability of a configured directory: 1.0 when the "directory" property names an
 * existing directory, 0.0 when that path is missing or is not a directory, and a PluginException
 * when the property is absent.
 */
package com.ralnoro.emi.hq.foundation;

import java.io.File;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;

public class SASLocalServicesMeasurementPlugin extends SASServerMeasurementPlugin {
  
  @Override
  protected MetricValue getAvailability(Metric m) throws PluginException, MetricNotFoundException {
    MetricValue result = new MetricValue(1.0);

    String dirName = m.getObjectProperty("directory");
    if (dirName != null) {
      File dir = new File(dirName);
      if (dir.exists() && dir.isDirectory()) {
        // Directory was found
      }
      else {
        getLog().warn("The directory [" + dir.getAbsolutePath() + "] was not found.");
        result = new MetricValue(0.0); // directory not found, availability = 0
      }
    }
    else {
      throw new PluginException("The resource is not configured.  directory=[" + dirName + "]");
    }

    return result;
  }
  
}
