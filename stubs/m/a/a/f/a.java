// Stand-in for the floating-window library's window flags: n is one flag bit that a window
// class may add to the flags it gives from p(int).
package m.a.a.f;

public class a {
    public static final int n = 1 << 4;

    private a() {
    }
}
