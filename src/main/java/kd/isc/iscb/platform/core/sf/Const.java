package kd.isc.iscb.platform.core.sf;

/**
 * Constants of service flows, shared by the classes that implement this interface.
 */
public interface Const {
}
