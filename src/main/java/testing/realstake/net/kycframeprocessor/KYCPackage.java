/*
 * Registers the QR frame processor plugin as a side effect of the host asking for native modules,
 * then returns KYCModule as the only module; no view managers are provided.
 */
package testing.realstake.net.kycframeprocessor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.mrousavy.camera.frameprocessor.FrameProcessorPlugin;

import java.util.List;

/** What the React Native host loads: KYCModule, and the scanQRCode frame processor. */
public class KYCPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // FrameProcessorPlugin.get("scanQRCode") finds the plugin only after this method has run,
    // which is what KYCModuleTest.start relies on.
    FrameProcessorPlugin.register(new QRCodeFrameProcessorPlugin(reactContext));
    return List.of(new KYCModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return List.of();
  }
}
