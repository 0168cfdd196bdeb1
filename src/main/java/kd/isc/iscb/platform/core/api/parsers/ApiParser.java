/*
 * Implemented by the curl and Swagger parsers that ApiParserFactory hands out.
 */
package kd.isc.iscb.platform.core.api.parsers;

import kd.isc.iscb.platform.core.api.parsers.model.Model;

/** Reads an API document of one format into its model. */
public interface ApiParser {
    Model parse(String text);
}
