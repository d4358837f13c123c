// Stand-in for the licence (SETINIT) reader: only the types the callers name; the licence server always refuses.
package com.ralnoro.util.setinit;

import java.util.Date;
import java.util.List;

public interface SetinitVerifierInterface {

    String getSiteName();

    Object getSiteNumber();

    Object getSystemBirthday();

    Date getExpirationDate();

    int getGracePeriod();

    int getWarningPeriod();

    Object getOperatingSystem();

    List<LeasableProduct> getLicensedProducts();

    Object getProductExpirationDate(LeasableProduct product);
}
