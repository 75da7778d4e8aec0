/*
 * Lets the user build an ordered list of up to three virtual media entries, each a VMData for an
 * ISO file, a folder or a host device, and then mount them all through CVMManager. The volumes
 * Vector is the only store of entries. Button handlers edit it and call fireTableDataChanged, and
 * the anonymous table model reads it for every cell, so a table row index is the index in volumes.
 * Add shows a popup whose items call back into this dialog's actionPerformed, which creates the
 * entry. Mount checks that every path exists and that no two writable paths overlap before handing
 * the list to the manager.
 */
package alvodor;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class CVMDialog extends JDialog implements ActionListener {

    /**
     * Holds VMData entries in row order, and doMount numbers the volumes in this same order.
     */
    Vector volumes;
    AbstractTableModel tableModel;
    final String[] columnNames = {"Write Mode", "Device Type", "Device Name/Path"};
    /**
     * sourceLabels are the untranslated keys. menuLabels receives their translations each time Add
     * is pressed and also supplies the Device Type column text.
     */
    String sourceLabels[] = {"ISO File", "Folder"};
    String menuLabels[] = {"ISO File", "Folder"};
    JButton addButton;
    private JButton downButton;
    private JButton exitButton;
    private JButton mountButton;
    private JButton removeButton;
    private JButton upButton;
    private JScrollPane scrollPane;
    JTable table;

    public CVMDialog(Frame parent, boolean modal) {
        super(parent, modal);
        final CVMDialog thiz = this;
        scrollPane = new JScrollPane();
        table = new JTable();
        upButton = new JButton();
        downButton = new JButton();
        addButton = new JButton();
        removeButton = new JButton();
        mountButton = new JButton();
        exitButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Virtual Media Control");
        // With a null layout, every component is placed by the setBounds calls that follow.
        getContentPane().setLayout(null);

        scrollPane.setBackground(new Color(255, 255, 255));
        // This empty model is a placeholder until the real table model is installed after the
        // buttons are built.
        table.setModel(new DefaultTableModel(
                new Object[][]{},
                new String[]{}));
        table.getTableHeader().setReorderingAllowed(false);
        scrollPane.setViewportView(table);


        table.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        getContentPane().add(scrollPane);
        scrollPane.setBounds(20, 10, 380, 130);

        upButton.setIcon(new ImageIcon(getClass().getResource("/res/UpArrow.jpg")));
        upButton.addActionListener(new ActionListener() {

            private CVMDialog dialog = thiz;

            public void actionPerformed(ActionEvent evt) {
                int selectedRow = dialog.table.getSelectedRow();

                int preRow = selectedRow - 1;

                // Only a selected row below the first can move up. After the swap the moved row is
                // reselected, so repeated clicks keep moving it: a selected row 2 swaps with row
                // 1, and row 1 becomes selected.
                if (selectedRow > 0) {
                    //swap two elements
                    Object cur = volumes.get(selectedRow);
                    Object pre = volumes.get(preRow);

                    volumes.set(preRow, cur);
                    volumes.set(selectedRow, pre);

                    dialog.tableModel.fireTableDataChanged();

                    table.setRowSelectionInterval(preRow, preRow);
                }
            }
        });
        getContentPane().add(upButton);
        upButton.setBounds(410, 30, 49, 25);

        downButton.setIcon(new ImageIcon(getClass().getResource("/res/DownArrow.jpg")));
        downButton.addActionListener(new ActionListener() {

            private CVMDialog dialog = thiz;

            public void actionPerformed(ActionEvent evt) {
                int selectedRow = dialog.table.getSelectedRow();
                int nextRow = selectedRow + 1;

                // The last row and the no-selection value -1 are left alone.
                if (selectedRow >= 0 && nextRow < dialog.volumes.size()) {
                    //swap the selected element with the next one
                    Object cur = volumes.get(selectedRow);
                    Object next = volumes.get(nextRow);

                    volumes.set(nextRow, cur);
                    volumes.set(selectedRow, next);

                    dialog.tableModel.fireTableDataChanged();

                    table.setRowSelectionInterval(nextRow, nextRow);
                }
            }
        });
        getContentPane().add(downButton);
        downButton.setBounds(410, 80, 49, 25);

        addButton.setText("Add");
        addButton.addActionListener(new ActionListener() {

            private CVMDialog dialog = thiz;

            public void actionPerformed(ActionEvent evt) {

                // Labels are translated again on every click, so the menu follows the current
                // ResourceManager strings.
                for (int i = 0; i < sourceLabels.length; i++) {
                    menuLabels[i] = ResourceManager.getInstance().getString(sourceLabels[i]);
                }

                //pop a menu with "file" and "folder" items to let end user choose.
                JPopupMenu sourceMenu = new JPopupMenu();
                // The action commands ISO and Folder are the strings actionPerformed matches. Any
                // other command, such as USB1, creates a host entry.
                JMenuItem fileMenu = new JMenuItem(menuLabels[0]);
                fileMenu.setActionCommand("ISO");
                fileMenu.addActionListener(dialog);
                sourceMenu.add(fileMenu);

                JMenuItem folderMenu = new JMenuItem(menuLabels[1]);
                folderMenu.setActionCommand("Folder");
                folderMenu.addActionListener(dialog);
                sourceMenu.add(folderMenu);

                //usb memory
                if (menuLabels.length > 2) {
                    // The USB submenu is built only when menuLabels holds more than two labels.
                    JMenu usbdevMenu = new JMenu(menuLabels[2]);
                    JMenuItem usb1 = new JMenuItem("USB1");
                    usb1.setActionCommand("USB1");
                    usb1.addActionListener(dialog);
                    usbdevMenu.add(usb1);
                    sourceMenu.add(usbdevMenu);
                }

                // The popup opens at the right edge of the Add button, level with its top.
                sourceMenu.show(dialog, addButton.getX() + addButton.getWidth(), addButton.getY());
            }
        });
        getContentPane().add(addButton);
        addButton.setBounds(20, 150, 90, 23);

        removeButton.setText("Remove");
        removeButton.addActionListener(new ActionListener() {

            private CVMDialog dialog = thiz;

            public void actionPerformed(ActionEvent evt) {
                int selectedRow = dialog.table.getSelectedRow();
                // Removing an entry drops the count below three, so Add is enabled again. The
                // table is refreshed even when no row was selected.
                if (selectedRow >= 0) {
                    dialog.volumes.remove(selectedRow);
                    dialog.addButton.setEnabled(true);
                }
                dialog.tableModel.fireTableDataChanged();
            }
        });
        getContentPane().add(removeButton);
        removeButton.setBounds(120, 150, 90, 23);

        mountButton.setText("Mount");
        mountButton.addActionListener(new ActionListener() {

            private CVMDialog dialog = thiz;

            public void actionPerformed(ActionEvent evt) {
                int volume_count = dialog.volumes.size();

                // With an empty list, Mount does nothing.
                if (volume_count > 0) {
                    //every selected path must exist
                    for (int i = 0; i < volume_count; i++) {
                        // Every entry is checked before anything is mounted, so one missing path
                        // stops the whole mount.
                        VMData entry = (VMData) dialog.volumes.get(i);
                        if (!new File(entry.vmName).exists()) {
                            CTools.showMessageDialog(dialog, "Can't open the image file.", "Message", JOptionPane.INFORMATION_MESSAGE);
                            return;
                        }
                    }
                    if (dialog.hasConflictingPath()) {
                        JOptionPane.showMessageDialog(dialog, "Driver or path duplicate!");
                        return;
                    }
                    // A return of 0 means success and closes the dialog, and 1 is reported as the
                    // device being in use. Any other value, such as 2 when a volume could not be
                    // added or -1 after an exception, is reported as a start failure.
                    int status = CVMManager.getInstance().doMount(dialog.volumes);
                    if (status == 1) {
                        CTools.showMessageDialog(dialog, "Virtual device is in use.", "Message", JOptionPane.INFORMATION_MESSAGE);
                    } else if (status != 0) {
                        CTools.showMessageDialog(dialog, "Virtual device start failed.", "Message", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        //close the dialog after successful mount
                        dialog.dispose();
                    }
                }
            }
        });
        getContentPane().add(mountButton);
        mountButton.setBounds(220, 150, 90, 23);

        exitButton.setText("Exit");
        exitButton.addActionListener(new ActionListener() {

            private CVMDialog dialog = thiz;

            public void actionPerformed(ActionEvent evt) {
                dialog.dispose();
            }
        });
        getContentPane().add(exitButton);
        exitButton.setBounds(320, 150, 80, 23);

        pack();
        setBounds(0, 0, 480, 220);

        // The model is created after the buttons. Their listeners read dialog.tableModel only when
        // clicked, and by then it is set.
        tableModel = new AbstractTableModel() {

            private CVMDialog dialog = thiz;

            // These methods always need to be implemented.
            public int getColumnCount() {
                return columnNames.length;
            }

            @Override
            // column names
            public String getColumnName(int column) {
                return columnNames[column];
            }

            @Override
            // modify the cell value in the table
            public void setValueAt(Object aValue, int row, int column) {
                // The edited value is ignored, and any edit of column 0 flips writeMode between 0
                // and 1, which matches one checkbox click per edit. Other columns are left
                // unchanged.
                VMData entry = (VMData) dialog.volumes.get(row);

                if (entry != null) {
                    if (column == 0) {
                        if (entry.writeMode == 1) {
                            entry.writeMode = 0;
                        } else {
                            entry.writeMode = 1;
                        }
                    }
                }
            }

            // Column 0 yields -1 when the entry may not be written and otherwise its writeMode of
            // 0 or 1. Column 1 uses vmId as an index into menuLabels, and column 2 shows the path.
            public Object getValueAt(int row, int column) {
                VMData entry = (VMData) dialog.volumes.get(row);
                // The value test is returned only for a column index outside 0 to 2.
                Object result = "test";

                if (column == 1) {
                    result = menuLabels[entry.vmId];
                } else if (column == 2) {
                    result = entry.vmName;
                } else if (column == 0) {
                    int writable = entry.writeMode;
                    if (!entry.writeAllowed) {
                        writable = -1;
                    }
                    result = new Integer(writable);
                }

                return result;
            }

            public int getRowCount() {
                return dialog.volumes.size();
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                // Only the write-mode cell of an entry with writeAllowed can be edited, so other
                // entries keep the writeMode 0 they were created with.
                VMData entry = (VMData) dialog.volumes.get(row);
                if (column == 0 && entry.writeAllowed) {
                    return true;
                }
                return false;
            }
        };
        table.setModel(tableModel);

        table.getColumnModel().getColumn(0).setMinWidth(47);
        table.getColumnModel().getColumn(0).setPreferredWidth(47);
        table.getColumnModel().getColumn(1).setMinWidth(40);
        table.getColumnModel().getColumn(1).setPreferredWidth(40);

        // Column 0 is edited with a checkbox and drawn by CheckCellRenderer with the text Enable
        // Write.
        DefaultCellEditor dataModeEditor = new DefaultCellEditor(new JCheckBox());
        CheckCellRenderer dataModeRenderer = new CheckCellRenderer("Enable Write");
        table.getColumn(columnNames[0]).setCellEditor(dataModeEditor);
        table.getColumn(columnNames[0]).setCellRenderer(dataModeRenderer);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        ClientFrame.translater.translateContainer(this);
        volumes = new Vector();
        setLocationRelativeTo(parent);
    }

    //checks whether two write-enabled entries have overlapping paths.
    final boolean hasConflictingPath() {
        // Each write-enabled entry is compared with every other write-enabled entry as a plain
        // string prefix in both directions. For example, C:\data conflicts with C:\data\logs, and
        // also with C:\data2, because separators are not checked; two equal paths conflict as
        // well. Entries with writeMode 0 never take part.
        for (int i = 0, iterator_count = this.volumes.size(); i < iterator_count; i++) {
            VMData entry = (VMData) this.volumes.get(i);
            if (entry.writeMode == 1) {
                for (int j = 0; j < iterator_count; j++) {
                    VMData other = (VMData) this.volumes.get(j);
                    if (j == i) {
                        continue;
                    }
                    if (other.writeMode == 1) {
                        if (entry.vmName.startsWith(other.vmName) || other.vmName.startsWith(entry.vmName)) {
                            return true;
                        }
                    }
                }

            }
        }

        return false;
    }

    /**
     * Handles the popup items from Add. Each new entry starts with writeMode 0, and a null name
     * from chooseFile2 adds nothing.
     */
    public void actionPerformed(ActionEvent ev) {
        VMData entry = null;

        //Get the file/folder name from opendialog and save 
        //them in a VMData entry.
        if (ev.getActionCommand().equalsIgnoreCase("ISO")) {
            String fileName = ClientFrame.chooseFile2(this, 2, 1);
            if (fileName != null) {
                entry = new VMData();
                entry.vmId = 0;
                entry.vmName = fileName;
                entry.writeMode = 0;
            }
        } else if (ev.getActionCommand().equalsIgnoreCase("Folder")) {
            String folder = ClientFrame.chooseFile2(this, 2, 2);
            if (folder != null) {
                entry = new VMData();
                entry.vmId = 1;
                entry.vmName = folder;
                entry.writeMode = 0;
                File dir = new File(folder);
                // Writing is offered for a folder only when the process can write to it and
                // userconfig.vm_mode is 2. ISO and host entries are not given writeAllowed here.
                if (dir.canWrite() && ClientFrame.getInstance().userconfig.vm_mode == 2) {
                    entry.writeAllowed = true;
                }
            }
        } else {
            // Any other command, including USB1, adds an entry with vmId 2 named Host.
            entry = new VMData();
            entry.vmId = 2;
            entry.vmName = "Host";
            entry.writeMode = 0;
        }

        if (entry != null) {
            volumes.add(entry);
            tableModel.fireTableDataChanged();

            // Disabling Add caps the list at three entries, and Remove enables it again.
            if (volumes.size() == 3) {
                addButton.setEnabled(false);
            }
        }
    }
}
