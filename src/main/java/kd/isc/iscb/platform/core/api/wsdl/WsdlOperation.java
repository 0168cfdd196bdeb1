/*
 * Holds what WsdlUtil.read fills in for one port-type operation: its name, the definitions'
 * targetNamespace, and the soapAction found in a binding (null when none). It also holds the input
 * and output parameter trees built from the operation's messages. The input or output stays null
 * when the operation has no such element or its message has no part.
 */
package kd.isc.iscb.platform.core.api.wsdl;

/** An operation of a WSDL port type with its input and output message elements. */
public class WsdlOperation {
    private String name;
    private String targetNamespace;
    private String soapAction;
    private WsdlParameter inputParam;
    private WsdlParameter outputParam;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    public String getSoapAction() {
        return soapAction;
    }

    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }

    public WsdlParameter getInputParam() {
        return inputParam;
    }

    public void setInputParam(WsdlParameter inputParam) {
        this.inputParam = inputParam;
    }

    public WsdlParameter getOutputParam() {
        return outputParam;
    }

    public void setOutputParam(WsdlParameter outputParam) {
        this.outputParam = outputParam;
    }
}
