// Stands for the connection settings of FreeRDP's Java API (the bookmark that LibFreeRDP.setConnectionInfo takes; no registry serves FreeRDP).
package bookmark;

public class RdpBookmark {
    public String hostname;
    public int port = 3389;
    public String vmConnect;
    public String username;
    public String password;
    public String domain;
    public boolean useGateway;
    public GatewaySettings gateway;
    public final Display display = new Display();
    public final Features features = new Features();
    public final Performance performance = new Performance();
    public final Graphics graphics = new Graphics();

    public static class GatewaySettings {
        public String hostname;
        public int port = 443;
        public String username;
        public String password;
        public String domain;
    }

    public static class Display {
        public int colorDepth = 16;
        public int width;
        public int height;
    }

    public static class Features {
        public boolean multitouch, gfx, bitmapCache, remoteFx, nla, tls, credSsp;
    }

    public static class Performance {
        public boolean wallpaper, fontSmoothing, disableFullWindowDrag, disableMenuAnimations;
    }

    public static class Graphics {
        public int fastPath;
    }
}
