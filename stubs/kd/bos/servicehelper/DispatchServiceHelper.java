// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls a service of another cloud/app by name. Services are objects registered under
 * "cloud/app/service"; a method is found by name and argument count.
 */
public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        // the platform's AI prompt service, whose model is the language-model stand-in
        register("ai", "gai", "GaiPromptService", new standin.llm.GaiPromptService());
        // the platform's AI privacy agreement: who has agreed
        register("ai", "gai", "GaiPrivacyService", new standin.llm.GaiPrivacyService());
        // the platform's open API service: save and query APIs of the OpenAPI list
        register("bos", "openapi", "OpenApiService", new standin.openapi.OpenApiService());
        // the RPA service: the processes of the entity rpa_process
        register("rpac", "rpacp", "RpaService", new standin.rpa.RpaService());
        // the data flow engine: starts the data flows of data flow triggers
        register("isc", "iscx", "DataFlowService", new standin.dataflow.DataFlowService());
        // the planning system's collection tasks: the released tasks of the entity epdm_etl_task
        register("epm", "epdm", "EtlTaskService", new standin.epm.EtlTaskService());
        // the key management service: the callback address of a link
        register("isc", "kem", "kemEncryptionService", new standin.kem.KemEncryptionService());
    }

    public static void register(String cloud, String app, String service, Object impl) {
        SERVICES.put(cloud + "/" + app + "/" + service, impl);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object impl = SERVICES.get(cloud + "/" + app + "/" + service);
        if (impl == null) {
            throw new IllegalStateException("service " + cloud + "/" + app + "/" + service + " is not deployed");
        }
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(impl, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("service " + service + " has no method " + method);
    }
}
