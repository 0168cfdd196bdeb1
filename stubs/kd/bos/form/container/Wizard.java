// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;

/** A step wizard: it keeps its current step and tells its listeners when the step changes. */
public class Wizard extends Container {
    private final List<WizardStepsListener> listeners = new ArrayList<>();

    public void addWizardStepsListener(WizardStepsListener listener) {
        listeners.add(listener);
    }

    public void setCurrentStep(int step) {
        state.put("step", step);
        for (WizardStepsListener l : new ArrayList<>(listeners)) {
            l.update(new StepEvent(this, step));
        }
    }
}
