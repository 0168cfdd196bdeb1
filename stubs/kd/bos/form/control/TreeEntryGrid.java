// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control;

/** The grid of a tree entry (rows linked by id and pid); it behaves as an entry grid. */
public class TreeEntryGrid extends EntryGrid {
}
