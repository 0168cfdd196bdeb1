// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity.param;

import java.util.Set;

public class CustomParam {
    private String groupNumber;
    private Set<String> searchKeySet;

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setSearchKeySet(Set<String> keys) {
        this.searchKeySet = keys;
    }

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }
}
