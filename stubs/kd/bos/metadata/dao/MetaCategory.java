// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
