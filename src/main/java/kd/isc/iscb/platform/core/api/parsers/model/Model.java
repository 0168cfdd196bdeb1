package kd.isc.iscb.platform.core.api.parsers.model;

/**
 * What a parser gives back: an API described by an imported document (a curl command, a Swagger
 * operation, an API description).
 */
public interface Model {
}
