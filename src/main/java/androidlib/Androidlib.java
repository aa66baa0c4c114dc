package androidlib;

import go.Seq;

public abstract class Androidlib {
    /**
     * Not instantiable; every member is static.
     */
    private Androidlib() {}

    // touch is called from other bound packages to initialize this package
    public static void touch() {}
    
    private static native void _init();
    
    static {
        Seq.touch(); // for loading the shared libs
        // Runs only after Seq.touch has loaded the native library; calling it earlier fails to
        // link.
        _init();
    }
    
    public static native void start(String addr, String site, String clipsDir, long clipsQuotaMb) throws Exception;
    
    public static native void startWithDB(String addr, String site, String dbPath, String clipsDir, long clipsQuotaMb) throws Exception;
    
    public static native String status();
    
    public static native void stop();
    
}
