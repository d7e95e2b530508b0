package tw.com.peltanor.app.util;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class ImageButtonTouchListener implements View.OnTouchListener {

    private ImageButton button;
    private int downImage;
    private int upImage;

    /**
     * The two ids are Android drawable resources swapped onto the button as it is touched.
     */
    public ImageButtonTouchListener(ImageButton button, int downImageResId, int upImageResId) {
        this.button = button;
        this.downImage = downImageResId;
        this.upImage = upImageResId;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The up image is set on UP and the down image on DOWN. The click itself is left to
        // the view's own touch handling, so one tap fires it once.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                button.setImageResource(upImage);

                // Returning false lets the view's own touch handling run as well.
                return false;
            }

            case MotionEvent.ACTION_DOWN: {
                button.setImageResource(downImage);

                return false;
            }
        }

        return false;
    }
}
