// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

/** The accounts of this environment: the runner's one account (settings account.id, account.name, tenant.id). */
public class AccountUtils {
    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> list = new ArrayList<>();
        Account a = new Account();
        a.setAccountId(kd.bos.host.Settings.get("account.id", "1"));
        a.setAccountName(kd.bos.host.Settings.get("account.name", "default"));
        a.setTenantId(kd.bos.host.Settings.get("tenant.id", "isc"));
        list.add(a);
        return list;
    }
}
