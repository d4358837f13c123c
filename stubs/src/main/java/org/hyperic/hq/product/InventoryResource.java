// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import org.hyperic.util.config.ConfigResponse;

/**
 * What platform, server and service resources share: type, name, description, custom
 * properties and configs.
 */
abstract class InventoryResource {

    String type;
    String name;
    String description;
    ConfigResponse customProperties;
    ConfigResponse productConfig;
    ConfigResponse measurementConfig;
    ConfigResponse controlConfig;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCustomProperties(ConfigResponse customProperties) {
        this.customProperties = customProperties;
    }

    public ConfigResponse getProductConfig() {
        return productConfig;
    }

    public void setProductConfig(ConfigResponse productConfig) {
        this.productConfig = productConfig;
    }

    public ConfigResponse getMeasurementConfig() {
        return measurementConfig;
    }

    public void setMeasurementConfig(ConfigResponse measurementConfig) {
        this.measurementConfig = measurementConfig;
    }

    void setControlConfig(ConfigResponse controlConfig) {
        this.controlConfig = controlConfig;
    }

    String details() {
        return "";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + type + ", name=" + name + details()
            + ", description=" + description + ", custom=" + customProperties + ", product=" + productConfig
            + ", measurement=" + measurementConfig + ", control=" + controlConfig + "]";
    }
}
