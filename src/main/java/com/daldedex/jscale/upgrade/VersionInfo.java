/*
 * Carries a version check's result: an integer version and a guid string, filled from the JSON
 * fields version and code, with the guid later forming the download URL.
 */
package com.daldedex.jscale.upgrade;

public class VersionInfo {
    private int version = 0;
    private String guid = "";

    public int getVersion() {
        return version;
    }

    public void setVersion(int version){
        this.version = version;
    }

    public String getId() {
        return guid;
    }

    public void setId(String id) {
        this.guid = id;
    }

    @Override
    public String toString(){
        return "[version:" + getVersion() +
                " guid:" + getId()+
                "]";
    }
}
