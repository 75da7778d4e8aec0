package alvodor;

import javax.swing.DefaultSingleSelectionModel;

/**
 * Tab model that reloads a tab's content whenever that tab is selected.
 */
class DeviceMgtPanelTabSelectionModel extends DefaultSingleSelectionModel {
    private DeviceMgtPanel panel;

    DeviceMgtPanelTabSelectionModel(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    // Leaving or entering the quick view tab (index 6) updates the iCard OSD state before the tab's own content is loaded.
    @Override
    public void setSelectedIndex(final int index) {
        // Both are read from the static ClientFrame.m_rfb on every call, so a tab load uses
        // whatever config and iCard profile that object holds at that moment.
        final CSysConfig cfgUnit = ClientFrame.m_rfb.config;
        final CiCardOSDProfile icardProfile = ClientFrame.m_rfb.m_iCard;
        // Read before super.setSelectedIndex, so this is still the tab being left.
        final int sel = this.panel.tabbedPane.getSelectedIndex();
        // Tab 6 has no case below; ShowQuickViewTree fills it. Reselecting tab 6 triggers neither
        // branch.
        if (index == 6 && sel != index) {
            // Entering tab 6 marks the quick view as not yet copied and the device settings as
            // changed, then rebuilds the quick-view tree on the panel.
            this.panel.m_icardOSD.quickViewLoaded = false;
            this.panel.m_icardOSD.deviceSettingsChanged = true;
            this.panel.ShowQuickViewTree();
        }
        else if (sel == 6 && index != sel) {
            // Runs at most once per visit, because entering tab 6 clears the flag.
            if (!this.panel.m_icardOSD.quickViewLoaded) {
               this.panel. m_icardOSD.quickViewLoaded = true;
                IcardDialog.copyQuickView();
            }
            // Cleared on every exit from tab 6, whether or not the copy ran.
            this.panel.m_icardOSD.deviceSettingsChanged = false;
        }
        // Any other index, including 6, loads nothing here.
        switch (index) {
            // Each case moves focus into the tab first and then loads its fields; only tab 0 also
            // receives the iCard profile.
            case 0: {
                this.panel.firstTabFocus.requestFocusInWindow();
                this.panel.loadFirstTab(cfgUnit, icardProfile);
                break;
            }
            case 1: {
                this.panel.secondTabFocus.requestFocusInWindow();
                this.panel.loadSecondTab(cfgUnit);
                break;
            }
            case 2: {
                this.panel.thirdTabFocus.requestFocus();
                this.panel.loadThirdTab(cfgUnit);
                break;
            }
            case 3: {
                this.panel.fourthTabFocus.requestFocusInWindow();
                this.panel.loadFourthTab(cfgUnit);
                break;
            }
            case 4: {
                this.panel.fifthTabFocus.requestFocusInWindow();
                 this.panel.loadFifthTab();
                break;
            }
            case 5: {
                this.panel.sixthTabFocus.requestFocusInWindow();
                 this.panel.loadSixthTab(cfgUnit);
                break;
            }
        }
        // Called last, so selection listeners fire after the tab content is loaded.
        super.setSelectedIndex(index);
    }
}
