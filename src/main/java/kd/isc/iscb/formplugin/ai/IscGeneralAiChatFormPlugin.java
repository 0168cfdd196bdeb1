/*
 * Sets up the general chat scenario on the shared chat base class. It names the scenario and its
 * skills file, returns null for the system prompt, welcome and first question, and makes the
 * ai_chat control visible before data is bound.
 */
package kd.isc.iscb.formplugin.ai;

import java.util.EventObject;

import kd.bos.form.events.CustomEventArgs;

public class IscGeneralAiChatFormPlugin extends AbstractIscAiChatFormPlugin {


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        getView().setVisible(true, "ai_chat");
    }

    @Override
    protected String getScenario() {
        return "general";
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
    }


    @Override
    protected String getSkillsFileName() {
        return "general.md";
    }

    @Override
    protected String getSystemPrompt() {
        return null;
    }

    @Override
    protected String getWelcome() {
        return null;
    }

    @Override
    protected String getFirstQuestion() {
        return null;
    }

}
