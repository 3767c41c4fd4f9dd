/*
 * Static bridge that Unity C# calls to drive a promotion SDK: GDPR consent checks and window,
 * full-screen promotion loading, and an on-screen square. Each entry point first hands
 * UnityPlayer.currentActivity to the GdprHelper or SquareHelper singleton, then delegates to it.
 * Results go back through callback interfaces that the caller supplies. Any exception is formatted
 * with its message and stack trace, passed to RaiseError, which logs it and forwards it to the
 * shared errorCallback, and then rethrown so the caller still sees the failure.
 */
package com.veldanix.promotion.Unity3d;

import android.graphics.Point;
import android.util.Log;
import android.view.Display;

import com.veldanix.promotion.GDPROptInStatus;
import com.veldanix.promotion.GdprHelper;
import com.veldanix.promotion.Promotion;
import com.veldanix.promotion.PromotionActivity;
import com.veldanix.promotion.Square;
import com.veldanix.promotion.SquareHelper;
import com.veldanix.promotion.Utils;
import com.unity3d.player.UnityPlayer;

public class Unity3dHelper {
    /**
     * Optional sink for error text; while it stays null, RaiseError only logs.
     */
    public static OnErrorCallback errorCallback = null;

    public interface OnErrorCallback {
        void OnError(String error);
    }

    /**
     * Reports its outcome through callback as a PromotionResultEnum value. promoClosedCallback
     * fires only on the loadAndShow path, when the promotion activity closes.
     */
    public static void ShowPromotion(final IntResultCallback callback,final SimpleCallback promoClosedCallback) {
        try {
            Log.d("VeldanixSDKUnityHelper", "ShowPromotion called from C#.");
            Log.d("VeldanixSDKUnityHelper", "Is GDPR Country : " + (IsVeldanixCountryGdpr() ? "True" : "False"));
            Log.d("VeldanixSDKUnityHelper", "GDPR Optin status : " + GDPROptInStatus.FromValue(IsVeldanixGdprOptin()).toString());
            Log.d("VeldanixSDKUnityHelper", "Package name : " + UnityPlayer.currentActivity.getPackageName() + ".promotion");

			// On first launch in a GDPR country the consent window is shown instead of a
			// promotion. The caller receives only accepted or refused and must call again to load
			// the promotion. Both checks re-run the helper methods, each setting the activity
			// again.
			if(IsVeldanixCountryGdpr() && IsVeldanixGdprOptin() == GDPROptInStatus.GDPR_FIRST_LAUNCH.GetValue())
			{
				OpenVeldanixGdprWindow(new BoolResultCallback() {
					@Override
					public void OnResult(boolean result) {

						if(result)
						{
							callback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_ACCEPTED.GetValue());
						}
						else 
						{
							callback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue());
						}
					}
				});
			}
			else
			{
				// Loads and shows in a single call; the load callback distinguishes a promotion
				// with video from one without.
				Promotion.loadAndShow(UnityPlayer.currentActivity,new Promotion.PromotionLoadCallback() {
					@Override
					public void OnPromotionLoaded(boolean hasVideo) {
						if (!hasVideo)
							callback.OnResult(PromotionResultEnum.PROMOTION_LOADED.GetValue());
						else
							callback.OnResult(PromotionResultEnum.PROMOTION_LOADED_WITH_VIDEO.GetValue());
					}
					@Override
					public void OnPromotionFailedToLoad(Promotion.PromotionLoadCallback.PromotionLoadError error) {
						// Only ALREADY_IN_PROGRESS and UNDEFINED_ERROR are forwarded; any other
						// load error falls to default and the caller gets no result at all.
						switch (error) {
							case ALREADY_IN_PROGRESS: {
								callback.OnResult(PromotionResultEnum.PROMOTION_FAILED_ALREADY_IN_PROGRESS.GetValue());
								break;
							}
							case UNDEFINED_ERROR: {
								callback.OnResult(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue());
								break;
							}
							default:
								break;
						}
					}
				}, new PromotionActivity.PromotionClosedCallback() {
					@Override
					public void OnCallback() {
						promoClosedCallback.OnCallback();
					}
				});
			}

        } catch (Exception e) {
            // Rethrowing a caught Exception compiles here without a throws clause because Java's
            // precise rethrow lets only the unchecked exceptions the try body can throw escape.
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * Returns the raw int of the GDPROptInStatus, so C# must compare it against the same values,
     * such as GDPR_FIRST_LAUNCH's.
     */
    public static int IsVeldanixGdprOptin()
    {
        try {
            // The activity is set on every call because currentActivity can change between calls
            // from Unity.
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            GDPROptInStatus gdprStatus = GdprHelper.getInstance().IsVeldanixGdprOptin();
            return gdprStatus.GetValue();
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * True when the helper classifies the device's country as subject to GDPR; the helper decides
     * how.
     */
    public static boolean IsVeldanixCountryGdpr()
    {
        try {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            return GdprHelper.getInstance().IsVeldanixCountryGdpr();
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * The callback receives true when the user accepts and false when they refuse, as
     * ShowPromotion maps it.
     */
    public static void OpenVeldanixGdprWindow(final BoolResultCallback callback)
    {
        try {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            GdprHelper.getInstance().OpenVeldanixGdprWindow(callback);
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * onLoadCallback may be null; it is called only on success, so a failed fetch gives the caller
     * no signal.
     */
    public static void FetchSquare(final SimpleCallback onLoadCallback)
    {
        try {
            SquareHelper.GetInstance().SetActivity(UnityPlayer.currentActivity);
            SquareHelper.GetInstance().FetchSquare(UnityPlayer.currentActivity, new Square.OnSquareLoadedCallback() {
                @Override
                public void OnSquareLoaded(Square.OnSquareLoadedCallback.SquareLoadResult loadResult)
                {
                    // Any result other than LOAD_FAILED counts as loaded.
                    if (loadResult != Square.OnSquareLoadedCallback.SquareLoadResult.LOAD_FAILED) {
                        if (onLoadCallback != null) {
                            onLoadCallback.OnCallback();
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * Shows the square through the helper; it takes no arguments and returns no result to the
     * caller.
     */
    public static void ShowSquare()
    {
        try {
            SquareHelper.GetInstance().SetActivity(UnityPlayer.currentActivity);
            SquareHelper.GetInstance().ShowSquare();
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * Calls DestroySquare on the helper rather than only hiding the square.
     */
    public static void RemoveSquare()
    {
        try {
            SquareHelper.GetInstance().SetActivity(UnityPlayer.currentActivity);
            SquareHelper.GetInstance().DestroySquare();
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * Takes position and size as fractions of the full physical screen and converts them to
     * pixels; rotation is passed through unchanged.
     */
    public static void SetSquareTransform(float normalizedX,float normalizedY,float normalizedWidth,float normalizedHeight,float rotation)
    {
        try {
            Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
            Point sizeOfScreen = new Point();
            // getRealSize measures the whole display including system bars, so fractions map to
            // physical screen pixels.
            display.getRealSize(sizeOfScreen);
            // Casting truncates toward zero: on a 1080x1920 screen, normalizedX 0.25 gives 270,
            // normalizedY 0.1 gives 192, and normalizedWidth 0.5 gives 540. X and width scale by
            // screen width, Y and height by screen height.
            int pixelX = (int) (sizeOfScreen.x * normalizedX);
            int pixelY = (int) (sizeOfScreen.y * normalizedY);
            int pixelWidth = (int) (sizeOfScreen.x * normalizedWidth);
            int pixelHeight = (int) (sizeOfScreen.y * normalizedHeight);

            // Inputs, screen size and computed pixels are logged at error level on every call.
            Log.e("VeldanixNativeSDK","NormalizedX : " + normalizedX);
            Log.e("VeldanixNativeSDK","NormalizedY : " + normalizedY);
            Log.e("VeldanixNativeSDK","NormalizedWidth : " + normalizedWidth);
            Log.e("VeldanixNativeSDK","NormalizedHeight : " + normalizedHeight);
            Log.e("VeldanixNativeSDK","Screen SizeX : " + sizeOfScreen.x);
            Log.e("VeldanixNativeSDK","Screen SizeY : " + sizeOfScreen.y);
            Log.e("VeldanixNativeSDK","Square PixelX : " + pixelX);
            Log.e("VeldanixNativeSDK","Square PixelY : " + pixelY);
            Log.e("VeldanixNativeSDK","Square PixelWidth : " + pixelWidth);
            Log.e("VeldanixNativeSDK","Square PixelHeight : " + pixelHeight);
            Log.e("VeldanixNativeSDK","Square Rotation : " + rotation);

            SquareHelper.GetInstance().SetActivity(UnityPlayer.currentActivity);
            SquareHelper.GetInstance().SetSquareTransform(pixelX,pixelY,pixelWidth,pixelHeight,rotation);
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * Builds a fixed cross-promotion address whose app query parameter is this app's package name,
     * as returned by Utils.getPackageName.
     */
    public static String GetCrossPromoURL()
    {
        try {
            return String.format("http://www.veldanix.org/crosspromo/interstitiel_android.php?app=%s",Utils.getPackageName(UnityPlayer.currentActivity));
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * Shared by every entry point's catch block; it logs first, then invokes errorCallback only
     * when one has been set.
     */
    private static void RaiseError(String error)
    {
        Log.e("VeldanixNativeSDK","Raising Error : " + error);
        if(errorCallback != null)
        {
            errorCallback.OnError(error);
        }
    }
}
