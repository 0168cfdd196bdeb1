/*
 * Stores and checks licence keys for gray features in isc_gray_feature. saveLicense has the
 * platform licence service verify a trimmed key against generateEnvSign for the feature. It then
 * writes the key, the returned deadline and a valid/invalid state into the feature's row, creating
 * the row if needed. checkLicenseState later reads the same row and throws unless that state is
 * valid and the deadline lies ahead. load is the shared step both use to find or make the row by
 * feature number. showGrayFeatureApplyForm only opens the modal form where a key is entered.
 */
package kd.isc.iscb.platform.core.license;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

/**
 * Gray features (isc_gray_feature: number, name, license_tag, deadline, state): new features that
 * run only with a licence key for this environment. A key is verified by the platform's licence
 * service for the feature and the environment's sign, which gives its deadline; only then it is
 * stored. A feature is usable while its stored key is verified and not past its deadline.
 */
public final class GrayFeatureUtil {

    private static final String ENTITY = "isc_gray_feature";

    private GrayFeatureUtil() {
    }

    /** The sign of this environment (tenant and account) for the feature, which a key is issued for. */
    public static String generateEnvSign(String featureNumber) {
        RequestContext ctx = RequestContext.get();
        // The sign is computed from tenant id, account id and feature number together, so the same
        // feature in another tenant or account gives a different sign to the licence service.
        return Hash.mur32(ctx.getTenantId(), ctx.getAccountId(), featureNumber);
    }

    /** Verifies the key with the licence service and stores it with its deadline; gives the deadline. */
    public static Date saveLicense(String featureNumber, String licenseKey) {
        // An empty key is rejected here with a localized message, before the licence service is
        // called.
        if (D.s(licenseKey) == null) {
            throw new IscBizException(ResManager.loadKDString("请输入许可密钥。", "GrayFeatureUtil_0", "isc-iscb-platform-core"));
        }
        Date deadline;
        // A KDBizException from the service is rethrown as an IscBizException with the same
        // message and cause, and nothing is stored. Other exceptions pass through unchanged.
        try {
            deadline = LicenseServiceHelper.verifyFeatureLicense(featureNumber, generateEnvSign(featureNumber), licenseKey.trim());
        } catch (KDBizException e) {
            throw new IscBizException(e.getMessage(), e);
        }
        // If no row has this number yet, load returns a new unsaved object, so the save below
        // inserts it.
        DynamicObject feature = load(featureNumber);
        // The stored key is the trimmed text that was verified, not the raw input.
        feature.set("license_tag", licenseKey.trim());
        feature.set("deadline", deadline);
        // If the service gives no deadline, the row is saved as "invalid" and that null is
        // returned to the caller. checkLicenseState then rejects the feature.
        feature.set("state", deadline == null ? "invalid" : "valid");
        SaveServiceHelper.save(new DynamicObject[] {feature});
        return deadline;
    }

    /** Throws unless the feature has a verified key that is not past its deadline. */
    public static void checkLicenseState(String featureNumber) {
        DynamicObject feature = load(featureNumber);
        Date deadline = D.t(feature.get("deadline"));
        // Any of three conditions throws: a state other than "valid", no deadline, or a deadline
        // already before the current time. A valid row whose deadline has passed is therefore
        // rejected without being rewritten.
        if (!"valid".equals(feature.get("state")) || deadline == null || deadline.before(new Date())) {
            throw new IscBizException(String.format(ResManager.loadKDString("灰度特性“%s”没有有效的许可密钥。",
                    "GrayFeatureUtil_1", "isc-iscb-platform-core"), featureNumber));
        }
    }

    /** Opens the form to apply for and verify a key of the feature. */
    public static void showGrayFeatureApplyForm(AbstractFormPlugin plugin, String featureNumber, String featureName) {
        // The form reads the feature through the custom parameters feature_number and
        // feature_name.
        Map<String, Object> params = new HashMap<>();
        params.put("feature_number", featureNumber);
        params.put("feature_name", featureName);
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("isc_gray_feature_apply");
        p.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        p.setCustomParams(params);
        plugin.getView().showForm(p);
    }

    /**
     * Finds the row in two steps: first a query for just the id by number, then a load of the full
     * object by that primary key. A missing feature gets a fresh object whose name is set to its
     * number.
     */
    private static DynamicObject load(String featureNumber) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(ENTITY, "id",
                new QFilter[] {new QFilter("number", "=", featureNumber)});
        if (stored != null) {
            return BusinessDataServiceHelper.loadSingle(stored.getPkValue(), ENTITY);
        }
        DynamicObject f = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        f.set("number", featureNumber);
        f.set("name", featureNumber);
        return f;
    }
}
