// Stand-in for the metadata server client library (IOM): answers from the repository file named by -Diom.repository.
package com.ralnoro.hyperic.plugins.common.iom;

import java.util.LinkedHashMap;

/**
 * The name=value options an IOM server reports.
 */
public class IOMServerOptionMap extends LinkedHashMap<String, String> {
}
