/*
 * Holds an id, type and name for a resource, plus the time of its creation or last rename;
 * equality, hashing and ordering all depend on the id alone, so two entries with the same id but
 * different names are equal.
 */
package com.ralnoro.emi.framework.plugin.events;

import java.util.Date;

class ResourceInfo implements Comparable<ResourceInfo> {

  private int id;
  private String name;
  private String type;
  private long updateTime;

  ResourceInfo(int id, String type, String name) {
    this.id = id;
    this.type = type;
    this.name = name;
    this.updateTime = System.currentTimeMillis();
  }

  public int getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
    this.updateTime = System.currentTimeMillis();
  }

  public long getUpdateTime() {
    return updateTime;
  }

  @Override
  public int hashCode() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof ResourceInfo) {
      return ((ResourceInfo) o).id == id;
    }
    return false;
  }

  @Override
  public String toString() {
    return "ResourceInfo[" + id + "," + type + "," + name + "," + new Date(updateTime) + "]";
  }

  @Override
  public int compareTo(ResourceInfo other) {
    if (other.id < id) {
      return -1;
    } else if (other.id == id) {
      return 0;
    } else {
      return 1;
    }
  }

}
