/*
 * Thin helpers over the platform's save and delete services, plus what identifies this platform to
 * a remote system. The isc hub is the account id and connection number joined by a dot;
 * getThirdLoginInfo and ConnectorPermissionPusher both use it, so they describe one connection the
 * same way to the remote side. passwordRequired reads an application parameter through
 * AppParameterServiceHelper's cached copy, so a change made by putAppParameters is seen on the
 * next call.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * Small services around connections and the records of the connector: saving, enabling,
 * closing, and what identifies this platform to a remote system.
 */
public final class ConnectorUtil {

    private ConnectorUtil() {
    }

    /** Saves one record (inserted when new, else updated). */
    public static void save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /** Runs the action ("save" or "delete") on each record; the result lists the ids it succeeded for. */
    public static OperationResult doBatchAction(DynamicObject[] objects, String action) {
        OperationResult result = new OperationResult();
        // The action is the same for every record, so an unsupported action is met on the first
        // record, before anything is saved or deleted. An empty array gives a result with no ids.
        for (DynamicObject obj : objects) {
            if ("save".equals(action)) {
                save(obj);
            } else if ("delete".equals(action)) {
                // Deletes by the record's entity name with a filter on its primary key.
                DeleteServiceHelper.delete(obj.getDataEntityType().getName(),
                        new QFilter[] {new QFilter("id", "=", obj.getPkValue())});
            } else {
                result.setSuccess(false);
                result.setMessage("Unsupported action: " + action);
                return result;
            }
            // An id is added only after its save or delete returned without throwing. A throw ends
            // the loop, and records already handled stay saved or deleted.
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }

    /** Deletes the records of the entity that the filters select (count: how many the caller expects). */
    public static int delete(String entity, int count, QFilter[] filters) {
        // A count of zero or less deletes nothing and returns 0 without calling the delete
        // service; otherwise the delete service's return value is passed back.
        return count <= 0 ? 0 : DeleteServiceHelper.delete(entity, filters);
    }

    /** Marks the record enabled and saves it. */
    public static void enable(DynamicObject obj) {
        // The flag is stored as the text "1", next to the "0" that
        // ConnectionManager.checkConnection treats as disabled.
        obj.set("enable", "1");
        save(obj);
    }

    /** Closes the connection; null and failures to close are ignored. */
    public static void close(ConnectionWrapper cn) {
        if (cn != null) {
            try {
                cn.close();
            } catch (RuntimeException e) {
                // nothing to do: the connection is given up either way
            }
        }
    }

    /**
     * The name this platform goes by at the remote system of a connection: the account id and the
     * connection's number, so that two connections to one system stay apart.
     */
    /** The isc hub of the system connection with this id. */
    public static String getIscHub(String dblinkId) {
        // The record is loaded with loadSingle, not from the record cache.
        return getIscHub(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(D.l(dblinkId), "isc_database_link"));
    }

    public static String getIscHub(DynamicObject link) {
        // For example, account 1001 and connection number erp_a give "1001.erp_a"; the same number
        // used in two accounts gives two different hubs.
        return RequestContext.get().getAccountId() + "." + D.s(link.get("number"));
    }

    /** Whether a remote system calling back must give the proxy user's password (app parameter). */
    public static boolean passwordRequired() {
        return D.x(AppParameterServiceHelper.getParameterFromCache("connector_password_required"));
    }

    /**
     * What a remote system of the connection needs to log in here as the user: tenant, account,
     * user, language and the connection's isc hub.
     */
    public static Map<String, String> getThirdLoginInfo(DynamicObject link, DynamicObject user) {
        Map<String, String> info = new HashMap<>();
        RequestContext ctx = RequestContext.get();
        info.put("tenantid", ctx.getTenantId());
        info.put("accountid", ctx.getAccountId());
        // A null user leaves the user entry null instead of failing.
        info.put("user", user == null ? null : D.s(user.get("number")));
        info.put("usertype", "UserName");
        info.put("language", String.valueOf(ctx.getLang()));
        // Same hub as ConnectorPermissionPusher sends, tying this login to the connection whose
        // permits were pushed.
        info.put("isc_hub", getIscHub(link));
        info.put("logintype", "1");
        return info;
    }

    /**
     * On a save that goes on, records in the system connection the account it was configured in
     * (cur_account), so that a copy of the record in another account is told apart.
     */
    public static void setCurrentAccount(BeforeDoOperationEventArgs args, IDataModel model) {
        if (!args.isCancel()) {
            model.setValue("cur_account", RequestContext.get().getAccountId());
        }
    }
}
