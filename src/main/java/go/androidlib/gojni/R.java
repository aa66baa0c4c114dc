package go.androidlib.gojni;

public final class R {
    private R() {}
}
