/*
 * Is a menu row holding text wrapped to its menu's text width at the moment it is built. paint
 * centres the lines, in one colour when disabled and another over a filled box with corner images
 * when selected. It returns the next row's y, 4 pixels past the text, to match getHeight.
 */
package app.client.gui;

import dp.client.ImageLoader;
import game.client.arpg.ArpgImages;

import javax.microedition.lcdui.Graphics;

final class TextItem extends MenuItem {
   String[] lines;
   private final ScrollMenu menu;

   public TextItem(ScrollMenu menu, String text) {
      this.menu = menu;
      this.lines = ImageLoader.wrapText(text, ScrollMenu.textWidthOf(menu));
   }

   public final int paint(Graphics g, int x, int y, int width, boolean selected) {
      int count = this.lines.length;
      int boxHeight = this.menu.rowHeight * this.lines.length;
      width -= 2;
      if(this.disabled) {
         g.setColor(3355443);
      } else {
         if(selected) {
            // highlight box with corner images
            g.setColor(7929856);
            g.fillRect(x, y, width, boxHeight);
            // The corner images sit 3 pixels outside each corner of the box, each anchored by the
            // matching corner.
            g.drawImage(ArpgImages.ui1Images[0], x - 3, y - 3, 20);
            g.drawImage(ArpgImages.ui1Images[1], x + width + 3, y - 3, 24);
            g.drawImage(ArpgImages.ui1Images[2], x - 3, y + boxHeight + 3, 36);
            g.drawImage(ArpgImages.ui1Images[3], x + width + 3, y + boxHeight + 3, 40);
         }

         g.setColor(16777215);
      }

      for(int i = 0; i < count; ++i) {
         g.drawString(this.lines[i], x + (width >> 1), y + 1, 17);
         y += this.menu.rowHeight;
      }

      return y + 4;
   }

   public final int getHeight() {
      // Two wrapped lines with a rowHeight of 14 give 32.
      return this.menu.rowHeight * this.lines.length + 4;
   }

   public final void onLeftKey() {
   }

   public final void onRightKey() {
   }

   public final void keyPressed(int key) {
   }

   public final boolean onTap(int x) {
      return false;
   }
}
