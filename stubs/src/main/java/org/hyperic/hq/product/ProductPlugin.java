// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

/**
 * A part's product plug-in: it creates the part's other plug-ins from the descriptor.
 */
public abstract class ProductPlugin extends GenericPlugin {

    public String[] getClassPath(ProductPluginManager manager) {
        return new String[0];
    }

    protected ProductPluginManager getManager() {
        return (ProductPluginManager) getPluginManager();
    }

    /**
     * Creates the class that the descriptor names for this type and kind (autoinventory,
     * measurement, control, log_track, config_track), or null when it names none.
     */
    public GenericPlugin getPlugin(String kind, TypeInfo type) {
        String className = getPluginData().getPluginClass(type.getName(), kind);
        if (className == null) {
            return null;
        }
        try {
            GenericPlugin plugin = (GenericPlugin) Class.forName(className, true,
                Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
            plugin.setData(getPluginData(), type);
            plugin.init(getManager().getManager(kind));
            return plugin;
        } catch (ReflectiveOperationException | PluginException e) {
            throw new IllegalStateException("Unable to create the " + kind + " plug-in [" + className
                + "] of [" + type.getName() + "]: " + e, e);
        }
    }
}
