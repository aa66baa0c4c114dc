// Stand-in for gomobile's go.Seq runtime, which no registry serves: Androidlib's static block
// calls Seq.touch() to load the Go shared library. Main compiles against this; under Robolectric
// the Androidlib shadow skips that block, so nothing here loads native code.
package go;

public final class Seq {
    static { System.loadLibrary("gojni"); }

    private Seq() {}

    public static void touch() {}
}
