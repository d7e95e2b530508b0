package tw.com.peltanor.app.util;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class ImageButtonTouchListener implements View.OnTouchListener {

    private ImageButton button;
    private int normalImage;
    private int pressedImage;

    /**
     * The two ids are Android drawable resources swapped onto the button as it is touched.
     */
    public ImageButtonTouchListener(ImageButton button, int normalImageResId, int pressedImageResId) {
        this.button = button;
        this.normalImage = normalImageResId;
        this.pressedImage = pressedImageResId;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The pressed image is set on UP and the normal one on DOWN. The click itself is left to
        // the view's own touch handling, so one tap fires it once.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                button.setImageResource(pressedImage);

                // Returning false lets the view's own touch handling run as well.
                return false;
            }

            case MotionEvent.ACTION_DOWN: {
                button.setImageResource(normalImage);

                return false;
            }
        }

        return false;
    }
}
