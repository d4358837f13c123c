// Stand-in for the metadata server client library (IOM): answers from the repository file named by -Diom.repository.
package com.ralnoro.hyperic.plugins.common.iom;

public class IOMLogicalServerResource extends IOMResource {

    private final String classId;
    IOMResource serverContext;

    IOMLogicalServerResource(String id, String name, String classId) {
        super(id, name);
        this.classId = classId;
    }

    public String getClassId() {
        return classId;
    }

    public IOMResource getServerContext() {
        return serverContext;
    }
}
