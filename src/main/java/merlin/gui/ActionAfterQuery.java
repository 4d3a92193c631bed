package merlin.gui;

/**
 * What to do with the objects found by a query.
 */
public enum ActionAfterQuery
{
    /** select the objects found */
    SELECT,
    /** select the next object found */
    SELECT_NEXT;
}
