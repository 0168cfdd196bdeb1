// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private ListDataProvider provider;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    public void setListDataProvider(ListDataProvider provider) {
        this.provider = provider;
    }

    public ListDataProvider getListDataProvider() {
        return provider;
    }
}
