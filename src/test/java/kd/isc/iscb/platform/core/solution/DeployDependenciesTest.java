/*
 * Seeds one solution package S with main row 11 and several reference rows, then checks how
 * DeployResourceFromSolution finds dependencies by following the $entityname/id references inside
 * each row's content. row passes content through fastjson's toJSONString, so content_tag holds the
 * content as an escaped JSON string, not as a nested object.
 */
package kd.isc.iscb.platform.core.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.isc.iscb.platform.core.solution.resources.DeployResourceFromSolution;

/** The dependencies of a main resource: the package's rows its content refers to, and theirs in turn. */
class DeployDependenciesTest {

    private static String row(long entryId, String type, String pk, String content) {
        return "{\"id\": " + entryId + ", \"type\": \"" + type + "\", \"number\": \"N" + pk + "\", \"res_pk\": \"" + pk
                + "\", \"content_tag\": " + com.alibaba.fastjson.JSON.toJSONString(content) + "}";
    }

    @Test
    void dependenciesAreFollowedThroughDependentRowsOnce() {
        Store.connect();
        Store.reset();
        // References: main 1 points to 2 and 3; 2 and 3 both point to 4; 4 points back to 1; row 9
        // is referenced by nobody.
        Store.fill("{\"isc_solution_center\": [{\"id\": 1, \"number\": \"S\", \"main_resources\": ["
                + row(11, "isc_data_copy", "1", "{\"src\":{\"$entityname\":\"isc_metadata_schema\",\"id\":2},"
                        + "\"tar\":{\"$entityname\":\"isc_metadata_schema\",\"id\":3}}")
                + "], \"ref_resources\": ["
                + row(21, "isc_metadata_schema", "2", "{\"ds\":{\"$entityname\":\"isc_data_source\",\"id\":4}}") + ","
                + row(22, "isc_metadata_schema", "3", "{\"ds\":{\"$entityname\":\"isc_data_source\",\"id\":4}}") + ","
                + row(23, "isc_data_source", "4", "{\"back\":{\"$entityname\":\"isc_data_copy\",\"id\":1}}") + ","
                + row(24, "isc_data_source", "9", "{}") + "]}]}");
        DeployResourceFromSolution deploy = new DeployResourceFromSolution("S");
        List<String> pks = new ArrayList<>();
        for (DynamicObject o : deploy.loadDependencies(11)) {
            pks.add(o.getString("res_pk"));
        }
        // 4 is reached twice but listed once, the reference back to main 1 is left out, and the
        // unreferenced 9 is excluded, leaving 2, 3, 4 in that order.
        assertEquals(List.of("2", "3", "4"), pks);
        // loadMain takes the same entry id and returns the main row itself.
        assertEquals("1", deploy.loadMain(11).getString("res_pk"));
    }
}
