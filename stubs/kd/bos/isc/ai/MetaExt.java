// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.isc.ai;

import java.util.Map;

import kd.bos.form.IFormView;

/** What an application adds to the AI chat: the data of the page the chat sits on, as the model gets it. */
public interface MetaExt {
    Map<String, Object> getPageData(IFormView view);
}
