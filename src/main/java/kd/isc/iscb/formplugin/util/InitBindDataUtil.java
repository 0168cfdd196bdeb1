/*
 * Builds combo items for two selectors. One list comes from connection type records, filtered by
 * the kind of their factory class; the other is a fixed list of message servers.
 */
package kd.isc.iscb.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.ReflectionUtil;

/** Fills combo boxes of connection and message-server types. */
public final class InitBindDataUtil {

    private InitBindDataUtil() {
    }

    /**
     * Puts the connection types (number, name, factory_class) into the combo as name=number items,
     * those whose factory class loads and is of the given kind; a type without factory class is kept.
     */
    public static void initComboList(DynamicObject[] types, ComboEdit combo, Class<?> factoryKind) {
        // Sized for the case where every type is kept.
        List<ComboItem> items = new ArrayList<>(types.length);
        for (DynamicObject type : types) {
            // Types from an entity without a factory_class property get null here and are kept
            // without any check.
            String factory = type.getDataEntityType().getProperties().containsKey("factory_class")
                    ? D.s(type.get("factory_class")) : null;
            if (factory != null) {
                try {
                    // isAssignableFrom keeps a factory class equal to the kind or any subclass or
                    // implementation of it, e.g. kind Object keeps every class that loads.
                    if (!factoryKind.isAssignableFrom(ReflectionUtil.getClass(factory))) {
                        continue;
                    }
                } catch (RuntimeException e) {
                    continue;
                }
            }
            // The name is shown to the user and the number is the value stored.
            items.add(new ComboItem(new LocaleString(D.s(type.get("name"))), D.s(type.get("number"))));
        }
        combo.setComboItems(items);
    }

    /** The message servers the platform knows out of the box. */
    public static List<ComboItem> getDefaultMq() {
        List<ComboItem> items = new ArrayList<>();
        // In each pair the shown text comes first and the stored value second.
        String[][] mq = {{"RabbitMQ", "rabbitmq"}, {"Kafka", "kafka"}, {"RocketMQ", "rocketmq"}, {"ActiveMQ", "activemq"}};
        for (String[] m : mq) {
            items.add(new ComboItem(new LocaleString(m[0]), m[1]));
        }
        return items;
    }
}
