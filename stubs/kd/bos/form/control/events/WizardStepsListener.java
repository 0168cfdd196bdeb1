// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control.events;

public interface WizardStepsListener {
    void update(StepEvent stepEvent);
}
