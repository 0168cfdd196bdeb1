/*
 * Holds the values of a tree root, which are set once in the constructor and only read back
 * through getters. A root can therefore be passed along and serialized without any of its values
 * changing.
 */
package kd.isc.iscb.formplugin.sf.select;

/**
 * The root of a field picker's tree, sent to the picker as JSON: the text shown, the schema whose
 * properties are its children, the path of the properties above it and its depth.
 */
public class TreeModel {
    private final String text;
    private final long metaId;
    private final String path;
    private final int level;

    public TreeModel(String text, long metaId, String path, int level) {
        this.text = text;
        this.metaId = metaId;
        this.path = path;
        this.level = level;
    }

    public String getText() {
        return text;
    }

    public long getMetaId() {
        return metaId;
    }

    public String getPath() {
        return path;
    }

    public int getLevel() {
        return level;
    }
}
