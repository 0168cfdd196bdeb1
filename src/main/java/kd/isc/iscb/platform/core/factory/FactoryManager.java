/*
 * Holds, per connection type, the class of its factory and makes one instance of it on demand
 * through the class's no-argument constructor.
 */
package kd.isc.iscb.platform.core.factory;

import kd.isc.iscb.util.misc.ReflectionUtil;

/**
 * Makes the factory objects that connection types name by class.
 */
public final class FactoryManager {

    private FactoryManager() {
    }

    /**
     * One connection type: number, factory class, config form and script extension. getFactory
     * makes the factory once; when the class can't be loaded or made, it gives the exception
     * instead of throwing it.
     */
    public static class Item {
        private final String number;
        private final String factoryClass;
        private final String configForm;
        private final String scriptExtension;
        /**
         * Set by the first successful getFactory and kept; a failed attempt leaves it null, so the
         * next call tries again.
         */
        private Object factory;

        public Item(String number, String factoryClass, String configForm, String scriptExtension) {
            this.number = number;
            this.factoryClass = factoryClass;
            this.configForm = configForm;
            this.scriptExtension = scriptExtension;
        }

        public synchronized Object getFactory() {
            if (factory == null) {
                try {
                    factory = ReflectionUtil.getClass(factoryClass).getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    // Callers must check the result for an Exception: the error is returned, not
                    // cached, and the factory stays unmade.
                    return e;
                }
            }
            return factory;
        }

        public String getNumber() {
            return number;
        }

        public String getConfigForm() {
            return configForm;
        }

        public String getScriptExtension() {
            return scriptExtension;
        }
    }
}
