/*
 * Backs a Swing table of sessions. Each row is a SessionInfor held in a Vector, and getValueAt
 * formats its fields into the five display columns. Each change made through addRow, deleteRow,
 * updateRow or setData fires a full table-data-changed event, so the view refreshes all rows.
 */
package alvodor;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class SessionTableModel extends AbstractTableModel {

    private Vector sessions;
    private String[] columnNames = {"Username", "IP", "Login Time", "Client", "Category"};

    public SessionTableModel() {
        sessions = new Vector();
    }

    public int getRowCount() {
        return sessions.size();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // will perform some checks to make sure valid data has been requested.
        if (rowIndex < 0 || rowIndex >= sessions.size()) {
            return "";
        }
        String tmp = "";

        SessionInfor session = (SessionInfor) sessions.elementAt(rowIndex);
        switch (columnIndex) {
            case 0:
                tmp = session.userName;
                break;
            case 1:
                tmp = CTools.convert2String(session.ipAddress, 0, 48);
                break;
            case 2:
                // Prints the first three login bytes as two-digit numbers, so bytes 9, 5 and 0
                // show as 09:05:00; the fourth byte is not shown.
                tmp = String.format("%02d:%02d:%02d", session.loginTime[0], session.loginTime[1], session.loginTime[2]);
                break;
            case 3:
                // The high bit of clientType is masked off before naming, so 0x82 shows as
                // JavaClient, while getClientTypeId returns the raw byte.
                tmp = session.getClientName((byte) (session.clientType & 0x7f));
                break;
            case 4:
                tmp = session.getCategoryName(session.category);
                break;
            default:
                break;
        }
        return tmp;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    public void addRow(SessionInfor si) {
        sessions.add(si);
        fireTableDataChanged();
    }

    /**
     * An index at or past the end is ignored and fires no event.
     */
    public void deleteRow(int index) {
        if (sessions.size() > index) {
            sessions.remove(index);
            fireTableDataChanged();
        }
    }

    public void updateRow(SessionInfor si, int index) {
        if (index < sessions.size()) {
            sessions.setElementAt(si, index);
            fireTableDataChanged();
        }
    }

    /**
     * There is no range check here, so a bad index lets Vector.elementAt throw
     * ArrayIndexOutOfBoundsException.
     */
    public SessionInfor getRow(int index) {
        return (SessionInfor) sessions.elementAt(index);
    }

    /**
     * The model keeps the caller's Vector itself, so later changes to that Vector show up in the
     * table without an event.
     */
    public void setData(Vector vec) {
        sessions = vec;
        fireTableDataChanged();
    }

    /**
     * Returns -1 for a row outside the table.
     */
    public int getSessionId(int rowIndex) {
        if (rowIndex < 0 || rowIndex >= sessions.size()) {
            return -1;
        }
        SessionInfor session = (SessionInfor) sessions.elementAt(rowIndex);
        return session.sessionId;
    }

    public byte getClientTypeId(int rowIndex) {
        if (rowIndex < 0 || rowIndex >= sessions.size()) {
            return -1;
        }
        SessionInfor session = (SessionInfor) sessions.elementAt(rowIndex);
        return session.clientType;
    }
}
