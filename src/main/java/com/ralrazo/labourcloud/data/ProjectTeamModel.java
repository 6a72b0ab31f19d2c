/*
 * Mutable record for one team, holding three string fields; getters and setters pass values
 * through unchanged, so unset fields read null.
 */
package com.ralrazo.labourcloud.data;

public class ProjectTeamModel {
    private String GUID;
    private String TEAMNAME;
    private String WORKTYPE;

    public String getGUID() {
        return GUID;
    }

    public void setGUID(String GUID) {
        this.GUID = GUID;
    }

    public String getTEAMNAME() {
        return TEAMNAME;
    }

    public void setTEAMNAME(String TEAMNAME) {
        this.TEAMNAME = TEAMNAME;
    }

    public String getWORKTYPE() {
        return WORKTYPE;
    }

    public void setWORKTYPE(String WORKTYPE) {
        this.WORKTYPE = WORKTYPE;
    }
}
