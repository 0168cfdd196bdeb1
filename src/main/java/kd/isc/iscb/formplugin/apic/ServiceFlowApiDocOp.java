/*
 * Provides the list-side handlers for the flow API document operations. Each one receives the
 * list's view and operation result and hands the successful ids to the flow API form plugin's own
 * export.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.function.BiConsumer;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

/**
 * The document operations of the flow API list: the documents of the APIs operated on, made as
 * the flow API form's own buttons make them (XML for generate_word, PDF for gen_pdf).
 */
public final class ServiceFlowApiDocOp {

    /**
     * Only the nested handler classes are meant to be instantiated.
     */
    private ServiceFlowApiDocOp() {
    }

    /** generate_word: the APIs' documents as XML. */
    public static final class Xml implements BiConsumer<IFormView, OperationResult> {
        @Override
        public void accept(IFormView view, OperationResult result) {
            // A new, unattached ServiceFlowApiFormPlugin is created only for its export method.
            // The view and the ids come from the list operation.
            new ServiceFlowApiFormPlugin().generateXml(result.getSuccessPkIds(), view);
        }
    }

    /** gen_pdf: the APIs' documents as PDF. */
    public static final class Pdf implements BiConsumer<IFormView, OperationResult> {
        @Override
        public void accept(IFormView view, OperationResult result) {
            // Same route as Xml, ending in the PDF export.
            new ServiceFlowApiFormPlugin().generatePdf(result.getSuccessPkIds(), view);
        }
    }
}
