// Stand-in for the dm7 ZBar scanner (a camera device); there is no camera here. Each preview, once started by
// startCamera() or resumeCameraPreview(), delivers on the main thread, one second later (the time to hold the next
// book up to the camera), the next code of the comma-separated system property scanner.codes to the result handler,
// as a camera decode would: the handler is cleared before it is called, so the next code comes only after
// resumeCameraPreview().
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean cameraOn;
    private int nextCode;

    public ZBarScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /**
     * This stub ignores the list, while the library decodes only the listed formats.
     */
    public void setFormats(List<BarcodeFormat> formats) {
    }

    /**
     * Ignored here, while the library turns camera autofocus on or off.
     */
    public void setAutoFocus(boolean autoFocus) {
    }

    public void setAspectTolerance(float aspectTolerance) {
    }

    public void startCamera() {
        cameraOn = true;
        preview();
    }

    /**
     * Only clears the flag; nextCode is kept, so a later startCamera() goes on with the next code.
     */
    public void stopCamera() {
        cameraOn = false;
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        preview();
    }

    private void preview() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                String[] codes = System.getProperty("scanner.codes", "").split(",");
                if (!cameraOn || resultHandler == null || nextCode >= codes.length || codes[nextCode].trim().isEmpty()) {
                    return;
                }
                Result result = new Result();
                result.setContents(codes[nextCode++].trim());
                ResultHandler handler = resultHandler;
                resultHandler = null;
                handler.handleResult(result);
            }
        }, 1000);
    }
}
