/*
 * Wraps the platform FingerprintManager, present from Android M on, to listen for a fingerprint
 * and forward each recognised or rejected touch to optional listeners. On older versions the
 * manager and callback are never created, isAvailable is false, and startListening and
 * stopListening return at once. Set listeners before calling startListening; stopListening cancels
 * the pending request through the shared CancellationSignal. Errors and help messages go only to
 * the base callback and reach neither listener, and exceptions from authenticate or cancel are
 * printed and swallowed.
 */
package net.zalvodex.easysmb.utils;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

public class FingerprintHelper {
    private FingerprintManager fingerprintManager = null;
    private CancellationSignal cancellationSignal;
    private FingerprintManager.AuthenticationCallback authCallback;
    /**
     * Both listeners are optional; while null, the matching callback event is ignored.
     */
    private SuccessListener successListener;
    private FailureListener failureListener;
    private Context context;

    public interface SuccessListener {
        public void onSuccess();
    }

    public interface FailureListener {
        public void onFailure();
    }

    /**
     * The API check keeps FingerprintManager.class from being resolved on releases older than M,
     * where that class does not exist.
     */
    public FingerprintHelper(Context context) {
        this.context = context;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.fingerprintManager = context.getSystemService(FingerprintManager.class);
            // stopListening cancels it and puts a new one in its place for the next startListening.
            this.cancellationSignal = new CancellationSignal();
            this.authCallback = new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    super.onAuthenticationHelp(helpCode, helpString);
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    if (successListener != null) {
                        successListener.onSuccess();
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();

                    if (failureListener != null) {
                        failureListener.onFailure();
                    }
                }
            };
        }
    }

    /**
     * Listeners can be set or replaced at any time, even after startListening, because the
     * callback reads the fields when each event arrives.
     */
    public void setSuccessListener(SuccessListener successListener) {
        this.successListener = successListener;
    }

    public void setFailureListener(FailureListener failureListener) {
        this.failureListener = failureListener;
    }

    public void startListening() {
        if (!this.isAvailable()) {
            return;
        }

        try {
            // Plain authentication with no CryptoObject, flags 0 and a null handler, so callbacks
            // run on the main looper. Calling authenticate needs the fingerprint permission; a
            // missing one throws and is caught below.
            this.fingerprintManager.authenticate(null, this.cancellationSignal, 0, this.authCallback, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopListening() {
        if (!this.isAvailable()) {
            return;
        }

        try {
            // A CancellationSignal cannot be reset once cancelled, which is why the next line
            // swaps in a fresh one for the next startListening.
            this.cancellationSignal.cancel();
            this.cancellationSignal = new CancellationSignal();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All four checks must pass; the && chain stops at the version test on older releases, so the
     * null manager is never touched, and a device with a sensor but no enrolled finger also counts
     * as unavailable.
     */
    public boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.fingerprintManager != null && this.fingerprintManager.isHardwareDetected() && this.fingerprintManager.hasEnrolledFingerprints();
    }
}
