// Stand-in for Thunderhead Engineering's thunderheadeng.gui.table library (not available): makes table models.
package thunderheadeng.gui.table;

public class guiTableUtil {
	/** A model with the given named, typed columns and no rows; rows are added as values are set. */
	public static guiDefaultTableModel fixedColumnTable(String[] names, Class<?>[] classes) {
		return fixedColumnTable(names, classes, 0);
	}

	/** A model with the given named, typed columns and the given number of empty rows. */
	public static guiDefaultTableModel fixedColumnTable(String[] names, Class<?>[] classes, int rows) {
		guiDefaultTableModel m = new guiDefaultTableModel(rows, names.length, true, 0, false, names.length);
		m.setColumnIdentifiers(names);
		m.setColumnClasses(classes);
		return m;
	}
}
