/*
 * A plain mutable bean with no logic. All fields start null, and the input and output lists are
 * held and returned by reference, so changing a returned list changes the model.
 */
package kd.isc.iscb.platform.core.api.parsers.model;

import java.util.List;

/** An API description: number, name, service, description, inputs and outputs. */
public class ApiModel implements Model {
    private String number;
    private String name;
    private String service;
    private String description;
    /**
     * Parameters of the API, each of which may hold child parameters; null until setInputs.
     */
    private List<ApiParam> inputs;
    /**
     * Returned parameters, structured like inputs; null until setOutputs.
     */
    private List<ApiParam> outputs;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ApiParam> getInputs() {
        return inputs;
    }

    public void setInputs(List<ApiParam> inputs) {
        this.inputs = inputs;
    }

    public List<ApiParam> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<ApiParam> outputs) {
        this.outputs = outputs;
    }
}
