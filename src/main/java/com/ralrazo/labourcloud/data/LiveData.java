/*
 * Name and state pair for one list row; VideoLiveAdapter shows both and picks the icon by
 * comparing the state with a fixed online label.
 */
package com.ralrazo.labourcloud.data;

public class LiveData {
    private String Name;
    private String State;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }
    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }
    public LiveData(String pName,String pState) {
        this.Name = pName;
        this.State = pState;
    }
}
