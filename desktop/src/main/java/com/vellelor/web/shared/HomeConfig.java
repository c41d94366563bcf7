/*
 * Bundles two serializable sets of display switches: a HomeConfigPublicItem and a HomeConfigItem.
 * Both extend HomeConfigBaseItem, which holds the welcome and announcement flags they share. The
 * constructor calls reset, so both getters return fresh objects with every flag true. The setters
 * replace either set wholesale and store null as given.
 */
package com.vellelor.web.shared;

import java.io.Serializable;

public class HomeConfig implements Serializable {
    
    private HomeConfigPublicItem publicConfig;
    private HomeConfigItem config;
    
    public HomeConfig() {
        reset();
    }
    
    /**
     * Replaces both sets with new default instances. Because it is private, only code in this
     * class can call it, and the constructor is its one caller here.
     */
    private void reset() {
        this.publicConfig = new HomeConfigPublicItem();
        this.config = new HomeConfigItem();
    }
    
    /**
     * Declared static, so its instances carry no reference to an enclosing HomeConfig. Both of its
     * flags default to true.
     */
    public static class HomeConfigBaseItem implements Serializable {
        private boolean showWelcome = true;
        private boolean showAnnouncement = true;
        
        public void setShowWelcome(boolean showWelcome) {
            this.showWelcome = showWelcome;
        }
        
        public boolean showWelcome() {
            return this.showWelcome;
        }
        
        public void setShowAnnouncement(boolean showAnnouncement) {
            this.showAnnouncement = showAnnouncement;
        }
        
        public boolean showAnnouncement() {
            return this.showAnnouncement;
        }
    }

    public void setConfig(HomeConfigItem config) {
        this.config = config;
    }

    public HomeConfigItem getConfig() {
        return config;
    }
    
    /**
     * Adds a showFaq flag to the base flags. This is the type held in publicConfig.
     */
    public static class HomeConfigPublicItem extends HomeConfigBaseItem {
        private boolean showFaq = true;

        public void setShowFaq(boolean showFaq) {
            this.showFaq = showFaq;
        }

        public boolean showFaq() {
            return showFaq;
        }
    }
    
    /**
     * Adds a showOverview flag to the base flags. This is the type held in config.
     */
    public static class HomeConfigItem extends HomeConfigBaseItem {
        private boolean showOverview = true;
        
        public void setShowOverview(boolean showOverview) {
            this.showOverview = showOverview;
        }
        
        public boolean showOverview() {
            return this.showOverview;
        }
    }
    
    public void setPublicConfig(HomeConfigPublicItem publicConfig) {
        this.publicConfig = publicConfig;
    }
    
    public HomeConfigPublicItem getPublicConfig() {
        return this.publicConfig;
    }
    
}
