// Stand-in for the floating-window library's window: the frame a window class fills, holding
// the window's id and flags.
package m.a.a.g;

import android.content.Context;
import android.widget.FrameLayout;

public class k_2 extends FrameLayout {
    public final int id;
    public final int flags;

    public k_2(Context context, int id, int flags) {
        super(context);
        this.id = id;
        this.flags = flags;
    }
}
