/*
 * On the "find_class_path" operation, turns the class_name field into a resource path and shows
 * where the context class loader finds it.
 */
package kd.isc.iscb.formplugin.dc;

import java.net.URL;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.misc.StringUtil;

public class FindClassPathFormPlugin extends AbstractFormPlugin{

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
        if ("find_class_path".equals(args.getOperateKey())) {
        	String className = (String)this.getModel().getValue("class_name");
        	if(!StringUtil.isEmpty(className)) {
        		// For example, com.a.B becomes com/a/B.class; input already ending in ".class" is
        		// looked up as typed.
        		if(!className.endsWith(".class")) {
        			className = className.replace('.', '/') + ".class";
        		}
        		URL url = Thread.currentThread().getContextClassLoader().getResource(className);
        		// The URL goes into the message details; String.valueOf yields "null" when the
        		// resource is not found.
        		FormOpener.showErrorMessage(this.getView(),ResManager.loadKDString("点击详情查看类的加载路径。", "FindClassPathFormPlugin_0", "isc-iscb-platform-formplugin",new Object[0]),String.valueOf(url));
        	}
        }
	}
}
