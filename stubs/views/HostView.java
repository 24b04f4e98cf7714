// Stand-in for the Flutter embedding's view that hosts the Dart app's drawing.
package views;

import android.content.Context;
import android.view.View;

public class HostView extends View {
  /**
   * Draws nothing here, unlike Flutter's FlutterView, which adds a rendering surface.
   */
  public HostView(Context context) {
    super(context);
  }
}
