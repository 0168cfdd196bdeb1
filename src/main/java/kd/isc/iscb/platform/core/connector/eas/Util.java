/*
 * Builds the addresses of the informational endpoints of the connector on a remote system, derives
 * message keys from an admin password, and creates the access key a remote system uses to call
 * this platform back. All endpoint URLs come from one base made of protocol, host and port. The
 * access key comes from the connection's proxy user and its third-party login details, serialized
 * and then encoded. Other connector kinds call accessKey too, so a change to its format affects
 * all of them.
 */
package kd.isc.iscb.platform.core.connector.eas;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * Talking to an EAS system through the connector installed on it: the connector answers under
 * protocol://ip:port/isc/queryEasInfo/ (data centers, version, connector information), and is
 * given an access key to call this platform back.
 */
public final class Util {
    private static final String PATH = "/isc/queryEasInfo/";

    private Util() {
    }

    private static String base(String protocol, Object ip, Object port) {
        return (protocol == null ? "http" : protocol) + "://" + ip + ":" + port + PATH;
    }

    private static String base(DynamicObject cfg) {
        return base(D.s(cfg.get("http_protocal")), cfg.get("server_ip"), cfg.get("server_port"));
    }

    /** The data centers of the EAS system, code to name. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getDataCenterMap(String protocol, String ip, String port) {
        // The answer must be a JSON object, otherwise the cast below throws ClassCastException;
        // entries keep the order of the answer.
        Object dcs = Json.toObject(NetUtil.httpGet(base(protocol, ip, port) + "dataCenters", "UTF-8", null));
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) dcs).entrySet()) {
            map.put(e.getKey(), D.s(e.getValue()));
        }
        return map;
    }

    /** Where the connector on the EAS system tells its version. */
    public static String generateVersionURL(DynamicObject cfg) {
        return base(cfg) + "version";
    }

    /** The connector's own information (its build). */
    public static String getConnectorInfo(DynamicObject cfg) {
        return NetUtil.httpGet(base(cfg) + "connectorInfo", "UTF-8", null);
    }

    /** The digest algorithm agreed with the EAS connector (the connection's "algorithm"; SHA-256 when unset). */
    public static String getAlgorithm(DynamicObject cfg) {
        String algorithm = D.s(cfg.get("algorithm"));
        // Only a missing value falls back to SHA-256; a name that MessageDigest does not know
        // fails later, in generateKey.
        return algorithm == null ? "SHA-256" : algorithm;
    }

    /** The key messages to the EAS connector are encrypted with: the digest of the admin password, in hex. */
    public static String generateKey(String adminPassword, String algorithm) {
        try {
            // An unknown algorithm (NoSuchAlgorithmException) or a null password
            // (NullPointerException) is caught below and rethrown as IscBizException.
            byte[] d = MessageDigest.getInstance(algorithm).digest(adminPassword.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                // Two lowercase hex digits per byte, so a byte of -1 becomes "ff" and a SHA-256
                // key is always 64 characters long.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IscBizException(e.getMessage(), e);
        }
    }

    /** The access key the remote system is given to call this platform back, as the connection's proxy user. */
    public static String getEasAccessKey(DynamicObject cfg) {
        return accessKey(cfg);
    }

    /**
     * The access key of a connection: what the remote system needs to log in here as the
     * connection's proxy user, as JSON in Base64 text.
     */
    public static String accessKey(DynamicObject cfg) {
        Object proxy = cfg.get("ierp_proxy_user");
        // The proxy user field may hold a loaded user or only its id; an id of 0 means no user,
        // and any other id is loaded from bos_user.
        DynamicObject user = proxy instanceof DynamicObject ? (DynamicObject) proxy
                : D.l(proxy) == 0 ? null : BusinessDataServiceHelper.loadSingle(D.l(proxy), "bos_user");
        if (user == null) {
            throw new IscBizException(kd.bos.dataentity.resource.ResManager.loadKDString("必须指定“苍穹代理用户”才能生成访问键。",
                    "Util_0", "isc-iscb-platform-core"));
        }
        Map<String, String> info = ConnectorUtil.getThirdLoginInfo(cfg, user);
        // Adds this platform's address so the remote side knows where to call back.
        info.put("server_url", kd.bos.url.UrlService.getDomainContextUrl());
        // The map becomes JSON, then UTF-8 bytes, then Base64, so the key is plain ASCII text.
        return Base64.getEncoder().encodeToString(Json.toString(info).getBytes(StandardCharsets.UTF_8));
    }

    /** Saves a record as it is (one record of a batch change such as a new category). */
    public static void save(DynamicObject obj) {
        // Wraps the single record in an array for the batch save call.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{obj});
    }
}
