/*
 * Checks small helpers under Robolectric without starting an activity: the reply handler for key
 * events, the preview strategy with its crop, score and size comparator, and platform utilities
 * for color space, language ranges and autofill.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ColorSpace;
import android.graphics.Rect;
import android.view.View;

import app.channel.NativeCallHandler;
import app.channel.PlatformUtils;
import app.preview.FitScaleStrategy;
import app.preview.SizeComparator;

import com.journeyapps.barcodescanner.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import views.HostView;

/** The calls that the Flutter embedding and the camera code make. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
  @Test
  public void keyReplyTellsWhetherTheEventWasHandled() throws Exception {
    final List<Boolean> told = new ArrayList<>();
    // Two handlers of kind 1 are nested, and the inner one wraps the callback. The expected list
    // says only an explicit handled true reports true; false, an absent key and a null reply all
    // report false.
    final NativeCallHandler handler = new NativeCallHandler(1, new NativeCallHandler(1, (keys.KeyHandledCallback) told::add));
    handler.onReply(new JSONObject("{\"handled\":true}"));
    handler.onReply(new JSONObject("{\"handled\":false}"));
    handler.onReply(new JSONObject("{}"));
    handler.onReply(null);
    assertEquals(Arrays.asList(true, false, false, false), told);
  }

  @Test
  public void previewModesPlaceAndOrderSizes() {
    final Size want = new Size(1000, 1000);
    final Size wide = new Size(2000, 1000);
    final Size square = new Size(1000, 1000);
    // For a 2000x1000 preview in a 1000x1000 view: fit scales it to 1000x500 centred vertically
    // (250 to 750), fill scales it to 2000x1000 centred horizontally (-500 to 1500), and mode 2
    // stretches it to the view.
    assertEquals(new Rect(0, 250, 1000, 750), new FitScaleStrategy(0).cropRect(wide, want));
    assertEquals(new Rect(-500, 0, 1500, 1000), new FitScaleStrategy(1).cropRect(wide, want));
    assertEquals(new Rect(0, 0, 1000, 1000), new FitScaleStrategy(2).cropRect(wide, want));
    // A size with zero width is expected to score 0 rather than fail.
    assertEquals(0F, new FitScaleStrategy(0).score(new Size(0, 480), want), 0F);

    for (int mode = 0; mode < 3; mode++) {
      final List<Size> sizes = new ArrayList<>(Arrays.asList(wide, square));
      // In every mode the exact-size preview must sort ahead of the wider one.
      sizes.sort(new SizeComparator(new FitScaleStrategy(mode), want));
      assertEquals("mode " + mode, square, sizes.get(0));
    }
    // fit: 1/2² for the exact size; fill: a scaled area twice the wanted one divides by 8.
    assertEquals(0.25F, new FitScaleStrategy(0).score(square, want), 1e-6F);
    assertEquals(0.125F, new FitScaleStrategy(1).score(wide, want), 1e-6F);
    assertEquals(0.0625F, new FitScaleStrategy(2).score(wide, want), 1e-6F);
  }

  @Test
  public void platformHelpers() {
    // The color space is compared with equals against the named sRGB space. The language range is
    // expected back in lower case, as Locale.LanguageRange stores it.
    assertTrue(PlatformUtils.getSrgbColorSpace().equals(ColorSpace.get(ColorSpace.Named.SRGB)));
    assertEquals("es-es", PlatformUtils.newLanguageRange("es-ES").getRange());
    final HostView view = new HostView(RuntimeEnvironment.getApplication());
    PlatformUtils.enableAutofill(view);
    assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, view.getImportantForAutofill());
  }
}
