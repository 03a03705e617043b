// Stands for FreeRDP's Java API (com.freerdp.freerdpcore.domain.BookmarkBase, the connection settings LibFreeRDP.setConnectionInfo takes; no registry serves FreeRDP).
package com.freerdp.freerdpcore.domain;

import java.util.LinkedHashMap;
import java.util.Map;

public class BookmarkBase {
    private String username = "", password = "", domain = "";
    private final ScreenSettings screenSettings = new ScreenSettings();
    private final PerformanceFlags performanceFlags = new PerformanceFlags();
    private final AdvancedSettings advancedSettings = new AdvancedSettings();

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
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

    /** The libfreerdp settings, by name, that this bookmark stands for. */
    public Map<String, String> settings() {
        Map<String, String> s = new LinkedHashMap<>();
        s.put("Username", username);
        s.put("Password", password);
        s.put("Domain", domain);
        if (screenSettings.width > 0 && screenSettings.height > 0) {
            s.put("DesktopWidth", "" + screenSettings.width);
            s.put("DesktopHeight", "" + screenSettings.height);
        }
        s.put("ColorDepth", "" + screenSettings.colors);
        PerformanceFlags p = performanceFlags;
        s.put("RemoteFxCodec", "" + p.remotefx);
        s.put("SupportGraphicsPipeline", "" + p.gfx);
        s.put("DisableWallpaper", "" + !p.wallpaper);
        s.put("DisableFullWindowDrag", "" + !p.fullWindowDrag);
        s.put("DisableMenuAnims", "" + !p.menuAnimations);
        s.put("AllowFontSmoothing", "" + p.fontSmoothing);
        int security = advancedSettings.security;
        s.put("RdpSecurity", "" + (security == 0 || security == 1));
        s.put("TlsSecurity", "" + (security == 0 || security == 2));
        s.put("NlaSecurity", "" + (security == 0 || security == 3));
        return s;
    }

    public static class ScreenSettings {
        private int colors = 16, width, height;

        public void setColors(int colors) {
            this.colors = colors;
        }

        public void setWidth(int width) {
            this.width = width;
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
