package kd.isc.iscb.formplugin.tpl;

import kd.bos.list.plugin.AbstractListPlugin;

/** The base of the integration's list plugins. */
public abstract class AbstractIscListPlugin extends AbstractListPlugin {
}
