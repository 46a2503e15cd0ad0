/*
 * Declares three drawing callbacks, each taking a MIDP Graphics target and integer arguments;
 * drawIndexed also receives a short array.
 */
package cylalio.mobile;

import javax.microedition.lcdui.Graphics;

public interface Renderer
{
  void drawCell(Graphics graphics, int i, int j, int k, int l, int i1, int j1);

  void drawBlock(Graphics graphics, int i, int j, int k, int i1, int j1, int k1, int l1, int i2);

  void drawIndexed(Graphics graphics, short values[], int i, int j, int k, int l, int i1, int _i, int j1, int _j, int k1, int l1, int i2);
}
