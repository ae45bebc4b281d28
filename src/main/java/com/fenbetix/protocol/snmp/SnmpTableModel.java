package com.fenbetix.protocol.snmp;

import com.fenbetix.util.BytesUtil;
import com.fenbetix.util.DisplayUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * An SnmpTableModel represents the model used for displaying SNMP table data. Data are organized by columns.
 * Each column consists of a column name and a vector of values for all the rows in this column. Rows are numbered
 * by index starting with 0. To 'fill' the model, use {@link #addRow SnmpTableModel.addRow} method.
 */

public class SnmpTableModel extends AbstractTableModel {
	/**
	 * One SnmpVarBindList per column. Row i is element i of every list, so all lists must keep the
	 * same length.
	 */
	protected Vector _columns = new Vector();
	protected Vector _columnNames = new Vector();
	protected Vector _columnOIDs = new Vector ();
	protected Vector _columnDataTypes = new Vector();
	protected String _tableName;
	protected SnmpOID _tableOID;
	protected boolean _isToTranslateValue = false;
	/**
	 * Keys are the column index, "!#", then the displayed value; see setValueMap.
	 */
	Map valueMap;
	SnmpSession session;
	long pollingInterval;
	PollingThread pollingThread;
	int pollingType = -1;

	public SnmpTableModel() {
	}

	public SnmpTableModel(String tableName) {
		_tableName = tableName;
	}

	public void setTableName(String tableName) {
		_tableName = tableName;
	}

	public String getTableName() {
		return _tableName;
	}

	public SnmpOID getTableOID() {
		return _tableOID;
	}

	public void setTableOID(SnmpOID oid) {
		_tableOID = oid;
	}

	/**
	 * Returns an array of SnmpVarBind object for the given row.
	 * @param row  index of the row.
	 * @return An array of SnmpVarBind object.
	 */

	public SnmpVarBind[] getRow(int row) {
		// Every column must hold the given row, or the array index throws.
		SnmpVarBindList varbinds = new SnmpVarBindList();

		for (int i = 0; i < _columns.size(); i++) {
			SnmpVarBind[] col = getColumn(i);

			varbinds.add(col[row]);
		}

		return varbinds.toArray();
	}

	/**
	 * Returns an array of SnmpVarBind object for the given column
	 * @param col  index of the column.
	 * @return An array of SnmpVarBind object.
	 */

	public SnmpVarBind[] getColumn(int col) {
		SnmpVarBindList varbinds = (SnmpVarBindList)_columns.elementAt(col);

		return varbinds.toArray();
	}

	/**
	 * Fill values to the model. SnmpVarBind are filled to the corresponding cells.
	 * @param values the values to fill
	 */

	public void addRow(SnmpVarBind[] values) {
		// Columns are created only for the first row, one per value. Later rows must not be longer
		// than the first or elementAt throws, and shorter rows leave the later columns short.
		int size = values.length;

		int i = _columns.size();

		if (i == 0)
			for (int j = 0; j < size; j++)
				_columns.add(new SnmpVarBindList());

		i = 0;

		// Runs once per value; an empty array adds nothing.
		if (i < size)
			for (;;) {
				SnmpVarBindList varbinds = ( SnmpVarBindList)_columns.elementAt (i);
				// a missing value is stored as an empty varbind
				if (values [i] == null)
					varbinds.add (emptyBind);
				else
					varbinds.add (values [i]);

				i++;

				if (i >= size)
					break;
			}
	}

	public Object getValueAt(int row, int col) {
		SnmpVarBindList varbinds = ((SnmpVarBindList)_columns.elementAt(col));
		SnmpVarBind s = varbinds.get(row);
		Object res = null;

		// For octet strings the column's declared type picks the formatting, so a data type name
		// must be registered for that column.
		if(s.getValue().getType() == 4/*OCTET_STRING*/) {
			String name = getColumnDataType(col);
			if(name.equals("DisplayString"))
				res = BytesUtil.byteToString(DisplayUtil.updateNonDisplayable(((
						SnmpOctetString)s.getValue()).getValue(), true));
			else if(name.equals("Opaque"))
				res = ((SnmpOpaque)s.getValue()).toHexString();
			else if (name.equals("DateAndTime"))
				res = new SnmpDateAndTime(
						((SnmpOctetString)s.getValue()).getValue()).toString();
			else
				res = s.getValue().toString();
		}
		else
			res = s.getValue().toString();

		// Translation uses the varbind's OID name and runs before the value map, so mapped old
		// values must match the translated text.
		if(_isToTranslateValue){
			res = MibUtil.translateValue(s.getName().toString(), (String)res);
		}

		// replace the value if a mapping was registered for this column
		if (valueMap != null){
			// For column 2 and value "1" the key is "2!#1".
			Object mapped = valueMap.get ("" + col + "!#" + res);

			if (mapped != null)
				res = mapped;
		}

		return res;
	}
 static final SnmpVarBind emptyBind = new SnmpVarBind ();

	public void setValueAt(Object value, int row, int col) {
		SnmpVarBindList varbinds = ((SnmpVarBindList)_columns.elementAt(col));
		SnmpVarBind s = varbinds.get(row);

		// value must be a SnmpDataType. The varbind is changed in place and only that cell is
		// reported to listeners.
		s.setValue((SnmpDataType)value);
		fireTableChanged(new TableModelEvent(this,row,row,
				col));
	}

	public void setTranslateValue(boolean value) {
		_isToTranslateValue = value;
	}

	public void setValueMap (int col, String oldValue, String newValue){
		if (valueMap == null)
			valueMap = new Hashtable ();

		// Hashtable rejects null keys and values, so a null newValue throws NullPointerException.
		valueMap.put ("" + col + "!#" + oldValue, newValue);
	}

	public SnmpVarBind get (int row, int col){
		return ((SnmpVarBindList) _columns.elementAt (col)).get (row);
	}

	public int getRowCount() {
		// Row count comes from column 0; with no columns it is 0.
		int res = _columns.size();

		if (res > 0) {
			res = ((SnmpVarBindList)_columns.elementAt(0)).size();
		}

		return res;
	}

	public int getColumnCount() {
		return _columns.size();
	}

	public String getColumnName(int col) {
		return (String)_columnNames.elementAt(col);
	}

	void addColumnName(String name) {
		_columnNames.add(name);
	}

	public String getColumnOID(int col) {
		return (String)_columnOIDs.elementAt (col);
	}

	void addColumnOID(String name) {
		_columnOIDs.add(name);
	}

	void addColumnDataType (String name) {
		_columnDataTypes.add (name);
	}

	public String getColumnDataType(int col) {
		return (String)_columnDataTypes.elementAt (col);
	}

	public void setColumnDataType(int col, String name) {
		_columnDataTypes.set(col, name);
	}

	/**
	 * Gets the polling interval. If user has called {@link com.fenbetix.protocol.snmp.SnmpTableModel#startPolling SnmpTableModel.startPolling}
	 * method before, you may get the polling interval by this method, otherwise, returns 0.
	 * @return The polling interval.
	 */

	public long getPollingInterval() {
		return pollingInterval;
	}

	/**
	 * Starts to poll data periodically to update the model automatically.
	 * @param pollingInterval The polling interval.
	 */

	public void startPolling(long pollingInterval) {
		this.pollingInterval = pollingInterval;

		// Only one polling thread is kept; the old one is interrupted before being replaced.
		if (pollingThread != null)
			stopPolling();

		// session must be set before polling, otherwise this throws NullPointerException.
		this.session.polling = true;

		pollingThread = new PollingThread(this, session, _tableName, pollingInterval, pollingType);

		pollingThread.start();
	}

	/**
	 * Stops polling data.
	 */

	public void stopPolling() {
		if (session != null)
			session.polling = false;

		if (pollingThread == null)
			return;

		// The reference stays set after the interrupt, so refreshNow and a later startPolling
		// still see this thread.
		synchronized (pollingThread) {
			pollingThread.interrupt();
		}
	}

	/**
	 * Refresh data immediately.
	 */

	public void refreshNow() {
		if (pollingThread == null)
			return;

		// notify requires holding the thread's monitor, otherwise IllegalMonitorStateException is
		// thrown.
		synchronized (pollingThread) {
			pollingThread.notify();
		}
	}

	/**
	 * Remove all the data, including column names, datatypes, etc, and all the SnmpVarBind.
	 */

	public void removeAll() {
		// Listeners are not notified here. The table name, table OID and value map are kept.
		_columnNames.removeAllElements();
		_columns.removeAllElements();
		_columnOIDs.removeAllElements();
		_columnDataTypes.removeAllElements();
	}
}
