// Stand-in for the licence (SETINIT) reader: only the types the callers name; the licence server always refuses.
package com.ralnoro.util.setinit;

public abstract class LeasableProduct {

    public abstract Object getProductName();
}
