// Stands for FreeRDP's Java API (com.freerdp.freerdpcore.domain.BookmarkBase, the connection settings LibFreeRDP.setConnectionInfo takes; no registry serves FreeRDP).
package com.freerdp.freerdpcore.domain;

public class BookmarkBase {
    private String username = "", password = "", domain = "";
    private final ScreenSettings screenSettings = new ScreenSettings();
    private final PerformanceFlags performanceFlags = new PerformanceFlags();
    private final AdvancedSettings advancedSettings = new AdvancedSettings();

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public ScreenSettings getScreenSettings() {
        return screenSettings;
    }

    public PerformanceFlags getPerformanceFlags() {
        return performanceFlags;
    }

    public AdvancedSettings getAdvancedSettings() {
        return advancedSettings;
    }

    public static class ScreenSettings {
        private int colors = 16, width, height;

        public int getColors() {
            return colors;
        }

        public void setColors(int colors) {
            this.colors = colors;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

    public static class PerformanceFlags {
        private boolean remotefx, gfx, wallpaper, fullWindowDrag, menuAnimations, fontSmoothing;

        public void setRemoteFX(boolean remotefx) {
            this.remotefx = remotefx;
        }

        public void setGfx(boolean gfx) {
            this.gfx = gfx;
        }

        public void setWallpaper(boolean wallpaper) {
            this.wallpaper = wallpaper;
        }

        public void setFullWindowDrag(boolean fullWindowDrag) {
            this.fullWindowDrag = fullWindowDrag;
        }

        public void setMenuAnimations(boolean menuAnimations) {
            this.menuAnimations = menuAnimations;
        }

        public void setFontSmoothing(boolean fontSmoothing) {
            this.fontSmoothing = fontSmoothing;
        }
    }

    public static class AdvancedSettings {
        /** 0 automatic, 1 RDP, 2 TLS, 3 NLA. */
        private int security;

        public void setSecurity(int security) {
            this.security = security;
        }
    }
}
