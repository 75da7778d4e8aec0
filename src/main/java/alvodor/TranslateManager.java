/*
 * Records the translatable texts of an AWT/Swing component tree and later rewrites them with
 * strings looked up through ResourceManager. CollectControls walks a container and appends one
 * ControlInfo per text it finds: window titles, labels, button texts and tooltips, combo items,
 * table headers, tab titles and titled borders. addContainer stores that list per container, and
 * ApplyTrans uses each stored original text as the lookup key and writes the result back to its
 * target. A stored list therefore translates from the texts seen when the container was added, not
 * from texts already replaced. translateAll applies every stored list and then renames the system
 * hotkeys.
 */
package alvodor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * This is the main class for Translate Manager. It is responsible for
 * 1. Collect and retain the translatable controls in container
 * 2. Execute the translate on request
 */

public class TranslateManager
{
	/**
	 * One recorded text. target is the object to update (a JLabel, AbstractButton, JComboBox,
	 * TableColumn, JTabbedPane, TitledBorder, Frame or Dialog), and text and tooltip hold the
	 * original strings used as lookup keys. tabIndex selects the tab when target is a JTabbedPane
	 * and stays 0 for other targets.
	 */
	private class ControlInfo {
		Object target;
		String text;
		String tooltip;
		int tabIndex;
	};
	
	/**
	 * Maps each added Container to the Vector of ControlInfo collected for it; the LinkedHashMap
	 * keeps addContainer order, which translateAll follows.
	 */
	private Map		containerControls;
	
	public TranslateManager()
	{
		containerControls = new LinkedHashMap();
	}

	/**
	 * Appends to v rather than replacing it; each recursive call passes the same Vector down, so
	 * the result is one flat list in depth-first order.
	 */
	private void CollectControls(Container comp, Vector v)
	{
             
	    // An exception inside one recursive call is printed and ends only that subtree's walk;
	    // entries already appended stay, and the caller's loop goes on with its next child.
	    try {
            
            String title = null;
            
            if (comp instanceof Frame)
            {
                title = ((Frame)comp).getTitle();
            }
            if (comp instanceof Dialog)
            {
                title = ((Dialog)comp).getTitle();
            }
            
            // A title is recorded only when the container handed to this call is a Frame or
            // Dialog; an empty title is still recorded and later skipped by IsValidText.
            if (title != null) 
            {
            	ControlInfo  info =  new ControlInfo();
            	info.target = comp;
                info.text = title;
                v.add(info);
            }
            
            Component comps[] = comp.getComponents();
            // This branch is reached only when the container passed in is itself a JMenu, because
            // a JMenu met as a child matches the AbstractButton branch below and is not descended
            // into.
            if (comp instanceof JMenu)
            {
                JMenu menu = (JMenu)comp;
                comps = menu.getMenuComponents();
            }
            
            for(int i = 0; i < comps.length; i++)
            {  
            	ControlInfo info;
                // Each branch ends with continue, so a component matches at most one branch;
                // JLabel and AbstractButton subclasses are not descended into.
                if (comps[i] instanceof JLabel) 
                {
                	info = new ControlInfo();
                	info.target = comps[i];
                	info.text = ((JLabel)comps[i]).getText();
                    v.add(info);
                    continue;
                } 
                else if (comps[i] instanceof AbstractButton) 
                {
                	 info = new ControlInfo();
                	 info.target = comps[i];
                	 info.text = ((AbstractButton)comps[i]).getText();
                	 info.tooltip = ((AbstractButton)comps[i]).getToolTipText();
                     v.add(info);
                     continue;
                } 
                else if (comps[i] instanceof JComboBox) 
                {
                	info = new ControlInfo();
                	info.target = comps[i];
                    JComboBox combo = (JComboBox)comps[i];
                    
                    // Every String item is followed by '/', so items "Yes" and "No" give
                    // "Yes/No/"; non-String items add nothing and keep no place in the text.
                    String text = "";
                    int count = combo.getItemCount();
                    for (int j=0 ; j < count ; j++) {
                    	Object obj = combo.getItemAt(j);
                        if (obj instanceof String) {
                            text += obj + "/"; // separate the strings with '/'
                        }
                    }
                    info.text = text; 
                    v.add(info);
                    continue;
                } 
                else if (comps[i] instanceof JTable) 
                {
                    // One entry per column, with the TableColumn itself as target; text stays null
                    // for a non-String header, so ApplyTrans skips that column. The JTable itself
                    // is not descended into.
                    JTable table = (JTable)comps[i];
                    TableColumnModel columnModel = table.getColumnModel();
                    int columnNum = columnModel.getColumnCount();
                    for(int j=0; j<columnNum; j++)
                    {
                        TableColumn column = columnModel.getColumn(j);
                        info = new ControlInfo();
                        info.target = column;
                        Object headerText = column.getHeaderValue();
                        if (headerText instanceof String) 
                        {
                            info.text = (String)headerText;
                        }
                        v.add(info);
                    }
                    continue;
                } 
                else if (comps[i] instanceof JTabbedPane) 
                {
                    // One entry per tab, all sharing the pane as target and differing by tabIndex;
                    // afterwards the pane's own children, the tab contents, are walked.
                    JTabbedPane panel = (JTabbedPane)comps[i];
                    int tabCount = panel.getTabCount();
                    for(int j=0; j < tabCount; j++) 
                    {
                    	 info = new ControlInfo();
                         info.target = panel;
                         info.text = panel.getTitleAt(j);  
                         info.tabIndex = j;
                         v.add(info);
                    }

                    CollectControls((Container)comps[i], v);
                    continue;
                } 
                else if ( (comps[i] instanceof JPanel) || 
                        (comps[i] instanceof JScrollPane) ) 
                {
                    
                    // Only a TitledBorder yields an entry, and it targets the border object so its
                    // title can be set later; the children are walked whether or not one was
                    // found.
                    Border border = null;
                    if (comps[i] instanceof JPanel)
                    {
                        border = ((JPanel)comps[i]).getBorder();
                    }
                    else if (comps[i] instanceof JScrollPane)
                    {
                        border = ((JScrollPane)comps[i]).getBorder();
                    }
                    if (border instanceof TitledBorder) {
                    	info = new ControlInfo();
                    	info.target = border;
                        info.text = ((TitledBorder)border).getTitle();
                        v.add(info);
                    }   
                    CollectControls((Container)comps[i], v);
                    continue;
                } 
                else if (comps[i] instanceof Container) 
                {
                    CollectControls((Container)comps[i], v);
                    continue;
                }
            }
	    } 
        catch (Exception e) {
            System.out.println(e);
    	}
	}
	
	/**
	 * Collects now and stores the list, replacing any list stored earlier for the same container;
	 * the recorded texts are whatever the controls show at this moment.
	 */
	public void addContainer(Container comp) {
        Vector v = new Vector();
        CollectControls(comp,v);
        containerControls.put(comp, v);
	}
	
	/**
	 * After removal, translateAll no longer touches this container, and translateContainer falls
	 * back to collecting afresh.
	 */
	public void removeContainer(Container comp) {
        containerControls.remove(comp);
	}
	
	/**
	 * Uses the stored list when the container was added; otherwise it collects a temporary list
	 * from the current texts and does not store it, so a second call on such a container looks up
	 * the texts the first call wrote.
	 */
	public void translateContainer(Container comp) {
		Vector v = (Vector)containerControls.get(comp);
        if (v == null) { // not found
            v = new Vector();  // collect the controls
            CollectControls(comp,v);
        }
        ApplyTrans(v);
	}
	
	/**
	 * ApplyTrans leaves a target untouched unless its text or its tooltip passes this check.
	 */
	private static boolean IsValidText(String txt) {
        if ((txt != null) && !txt.equals("") && !txt.equals(" ") && !txt.equals(".")) {
        	return true;
        }
        return false;
	}
	
	/**
	 * Only reads v, so the same list can be applied again with the same keys. One try covers the
	 * whole loop, so an exception stops the remaining entries of this list.
	 */
	private void ApplyTrans(Vector v)
	{
        try {
        	int size = v.size();
        	for(int i = 0; i < size; i++) {
        		ControlInfo info = (ControlInfo)v.get(i);
        		if (info.target instanceof JComboBox) {
        			JComboBox combo = (JComboBox)info.target;
                    int itemCount = combo.getItemCount();
                    // Item listeners are detached while items are swapped and the selection is
                    // restored, so those removals, inserts and setSelectedIndex do not reach them;
                    // they are reattached afterwards in their original order.
                    ItemListener[] li = combo.getItemListeners();
                    int nIndex = combo.getSelectedIndex();
                    for (int j=0; j<li.length; j++) {
                       combo.removeItemListener(li[j]);
                    }
                    // translate the strings and reset the items as their translations; only String
                    // items have a part (empty ones too, so trailing empty parts are kept)
                     String s[] = info.text.split("\\/", -1);
                    // j visits every item and k only String items, matching the order
                    // CollectControls used; e.g. with items Yes, 5, No, the text "Yes/No/" gives
                    // parts 0 and 1 to indexes 0 and 2 and skips index 1. The match holds while
                    // the items are the ones collected and no String item contains '/'.
                    for (int j=0, k=0 ; j < itemCount ; j++) 
                    {
                        if (!(combo.getItemAt(j) instanceof String))
                            continue;
                        String s1 = ResourceManager.getInstance().getString(s[k++]);
                        // Removing and inserting at the same index keeps every item's position, so
                        // the saved nIndex still points at the same entry.
                        combo.removeItemAt(j);
                        combo.insertItemAt(s1, j);
                    }
                    combo.setSelectedIndex(nIndex);
                    for (int j=0; j<li.length; j++) {
                       combo.addItemListener(li[j]);
                    }
                    continue;
        		}
                // doIt becomes true when either the text or the tooltip passes IsValidText;
                // whichever fails keeps a null translation.
                boolean doIt = false;
                
                String newText = null; 
                if ( IsValidText(info.text)) 
                {
                	doIt = true;
                    newText = ResourceManager.getInstance().getString(info.text);
                }
                
                String newTooltip = null; 
                if (IsValidText(info.tooltip))
                {
                	doIt = true;
                	newTooltip = ResourceManager.getInstance().getString(info.tooltip);
                }
                
                if (doIt)
                {
	                // Only AbstractButton entries record a tooltip, so for every other target doIt
	                // implies a non-null newText.
	                if (info.target instanceof JLabel) 
	                {
	                    ((JLabel)info.target).setText(newText);
	                } 
	                else if (info.target instanceof AbstractButton) 
	                {
	                    // Button text is kept when its key was skipped, but the tooltip is written
	                    // whenever doIt is set, so a skipped tooltip such as " " becomes null.
	                    if (newText != null) {
	                        ((AbstractButton)info.target).setText(newText);
	                    }
	                    ((AbstractButton)info.target).setToolTipText(newTooltip);
	                } 
	                else if (info.target instanceof JTabbedPane) 
	                {
	                     ((JTabbedPane)info.target).setTitleAt(info.tabIndex, newText);
	                }
	                else if (info.target instanceof TitledBorder) { 
	                    ((TitledBorder)info.target).setTitle(newText);
	                }
	                else if (info.target instanceof TableColumn) 
	                {
	                    // The header is replaced only while it is still a String; a header changed
	                    // to another object since collection is written back as it is.
	                    TableColumn column = (TableColumn)info.target;
	                    Object headText = column.getHeaderValue();
	                    if (headText instanceof String) {
	                    	headText = newText;
	                    }
	                    column.setHeaderValue(headText);
	                }
	                else if (info.target instanceof Frame) 
	                {
	                    ((Frame) info.target).setTitle(newText);
	                }
	                else if (info.target instanceof Dialog) 
	                {
	                    ((Dialog) info.target).setTitle(newText);
	                }
                }
        	}
        } catch (Exception e) {
        	e.printStackTrace();
    	}		
	}
	
	
	public synchronized void translateAll()
	{
		// One try covers all containers, so an exception stops the remaining containers; the
		// hotkey renaming below is outside it and still runs.
		try {
			Set s = containerControls.entrySet();
			for(Iterator i = s.iterator(); i.hasNext(); ) {
				Map.Entry et = (Map.Entry)i.next();
				Object key = et.getKey();
				ApplyTrans((Vector)et.getValue());
				((Container)key).repaint();
			}
		} catch (Exception e) {
			System.out.println("translateAll throw exception");
			e.printStackTrace();
		}
		
		// Now translate the system hotkey names
		Vector v = HotkeyManager.getInstance().getSystemHotkeyList();
		int size = v.size();
		for(int i = 0; i < size; i++) {
		    MacroData data = (MacroData)v.get(i);
		    data.setName(ResourceManager.getInstance().getString(HotkeyManager.getInstance().hotkeyNames[i]));
		}
	}
	
}
