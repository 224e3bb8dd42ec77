/*
 * Shows a full-screen, paged message with a typewriter reveal, optionally under a picture. A
 * static factory builds the box, wraps the text into lines and pushes the box on the panel stack.
 * Each handleKey call updates the shared sparks. It then either reveals one more character or, for
 * keys 16 and 25, finishes the page, turns to the next page or closes the box. paint draws the
 * revealed part of the current page, which showPage copies out of allLines.
 */
package app.client.gui;

import dp.client.ImageLoader;
import dp.client.Panel;
import game.client.arpg.GameState;
import game.client.arpg.GameText;
import game.client.arpg.QuestScript;

import dp.client.effect.FlameParticle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox2 extends Panel {
   String[] allLines;
   String[] pageLines;
   int lineHeight;
   int pageIndex;
   int linesPerPage;
   int pageCount;
   int curLine;
   int curChar;
   int lastLine;
   int startY;
   Image icon;
   byte align;
   /**
    * Shared by every instance; the first box built creates it once, with ten particles.
    */
   static FlameParticle[] sparks;

   private MessageBox2(String text, long time, int x, int y, int w, int h, Image image, byte align) {
      this.icon = image;
      this.align = align;
      this.setPosition(x, y);
      this.setSize(w, h);
      this.allLines = ImageLoader.wrapText(text, this.width - 5 - 5);
      this.lineHeight = ImageLoader.fontHeight + 1;
      this.pageIndex = 0;
      // Each line takes lineHeight plus one pixel of spacing when the number of lines per page is
      // worked out.
      this.linesPerPage = this.height / (this.lineHeight + 1);
      // The page count rounds up, so 23 lines at 10 per page give 2 + 1 = 3 pages.
      this.pageCount = this.allLines.length / this.linesPerPage + (this.allLines.length % this.linesPerPage == 0?0:1);
      this.showPage();
      if(sparks == null) {
         sparks = new FlameParticle[10];
         int i = 0;

         for(int count = sparks.length; i < count; ++i) {
            sparks[i] = new FlameParticle();
         }
      }

   }

   public final void onShow() {
   }

   private void showPage() {
      // pageIndex names the page to load and is advanced at the end, so after the call it equals
      // the number of pages shown so far. The last page is cut to what remains: 23 lines at 10 per
      // page with pageIndex 2 give start 20 and count 3.
      int start = this.pageIndex * this.linesPerPage;
      int count = start + this.linesPerPage >= this.allLines.length?this.allLines.length - start:this.linesPerPage;
      this.pageLines = null;
      this.pageLines = new String[count];
      System.arraycopy(this.allLines, start, this.pageLines, 0, count);
      this.curLine = 0;
      this.curChar = 0;
      // align 0 centres the page's lines vertically in the box and align 1 puts them at the top;
      // any other value keeps the previous startY.
      if(this.align == 0) {
         this.startY = this.top + (this.height - this.lineHeight * this.pageLines.length >> 1);
      } else if(this.align == 1) {
         this.startY = this.top;
      }

      this.lastLine = this.pageLines.length - 1;
      ++this.pageIndex;
   }

   public final void release() {
      int i;
      if(this.pageLines != null) {
         for(i = 0; i < this.pageLines.length; ++i) {
            this.pageLines[i] = null;
         }

         this.pageLines = null;
      }

      if(this.allLines != null) {
         for(i = 0; i < this.allLines.length; ++i) {
            this.allLines[i] = null;
         }

         this.allLines = null;
      }

      if(this.icon != null) {
         this.icon = null;
      }

   }

   /**
    * A tap acts like key 16, so it completes the page, turns it or closes the box exactly as that
    * key does.
    */
   public final boolean handlePointer(int x, int y) {
      this.handleKey(16);
      return false;
   }

   public final void handleKey(int key) {
      if(sparks != null) {
         int i = 0;

         for(int count = sparks.length; i < count; ++i) {
            sparks[i].update();
         }
      }

      // Other keys step the reveal. On a line before the last, reaching its length moves to the
      // next line at column 0. The last line stops at its full length.
      if(key != 16 && key != 25) {
         // typewriter effect: reveal one more character
         if(this.curLine < this.lastLine) {
            ++this.curChar;
            if(this.curChar >= this.pageLines[this.curLine].length()) {
               ++this.curLine;
               this.curChar = 0;
            }
         } else if(this.curChar < this.pageLines[this.curLine].length()) {
            ++this.curChar;
         }

      } else {
         ImageLoader.clearKeyState();
         // The first confirm completes the page at once and the next one turns the page. After the
         // last page the box removes a quest variable, picked by whether it shows an icon, and
         // pops itself, then updates the root scene's flags.
         if(this.curLine <= this.lastLine && this.curChar < this.pageLines[this.curLine].length()) {
            this.curLine = this.lastLine;
            this.curChar = this.pageLines[this.lastLine].length();
         } else if(this.pageIndex < this.pageCount) {
            this.showPage();
         } else {
            if(this.icon != null) {
               QuestScript.removeVariable(GameText.playCgKey);
            } else {
               QuestScript.removeVariable(GameText.scenaMsgKey);
            }

            ImageLoader.panelStack.popPanel(false);
            Panel below;
            (below = ImageLoader.panelStack.getRootScene()).setOverlayOnly(false);
            below.setNoBackKey(true);
         }
      }
   }

   public final void paint(Graphics g) {
      // The whole screen is cleared first; only the text is clipped to the box, while the icon and
      // sparks are drawn with the full-screen clip.
      g.setColor(0);
      g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
      if(this.icon != null) {
         g.drawImage(this.icon, this.width >> 1, 5 + 5, 17);
      }

      if(sparks != null) {
         int i = 0;

         for(int count = sparks.length; i < count; ++i) {
            sparks[i].paint(g);
         }
      }

      int y = this.startY;
      g.setClip(this.left, this.top, this.width, this.height);
      g.setColor(16777215);

      // Lines before curLine are drawn whole and curLine only up to curChar. x centres each line
      // by width alone, which matches the x of 0 that both factories pass.
      for(int line = 0; line <= this.curLine; ++line) {
         if(line == this.curLine) {
            g.drawString(this.pageLines[line].substring(0, this.curChar), this.width - ImageLoader.stringWidth(this.pageLines[line]) >> 1, y, 20);
         } else {
            g.drawString(this.pageLines[line], this.width - ImageLoader.stringWidth(this.pageLines[line]) >> 1, y, 20);
         }

         y += this.lineHeight;
      }

   }

   public static void showWithIcon(String text, long time, byte lastMode) {
      // The image path is built in the shared GameState.textBuffer from cgDir, lastMode and
      // binExt.
      GameState.textBuffer.setLength(0);
      GameState.textBuffer.append(GameText.cgDir);
      GameState.textBuffer.append(lastMode);
      GameState.textBuffer.append(GameText.binExt);
      Image image = ImageLoader.loadImage(GameState.textBuffer.toString());
      // The image sits 10 pixels from the top and the text starts 10 pixels below it. A 40-pixel
      // image gives imageBottom 50 and textTop 60, and the box height is the stack height minus
      // textTop and another 20.
      int imageBottom = 5 + 5 + image.getHeight();
      int textTop = imageBottom + 5 + 5;
      MessageBox2 box;
      (box = new MessageBox2(text, time, 0, textTop, ImageLoader.panelStack.getWidth(), ImageLoader.panelStack.getHeight() - textTop - 5 - 5 - 5 - 5, image, (byte)1)).setAnchor((byte)0, (byte)-1);
      ImageLoader.panelStack.pushPanel(box, false);
   }

   public static void show(String text, long time) {
      // Without an icon the box fills the width from the top, is 20 pixels shorter than the stack
      // and centres its pages vertically.
      MessageBox2 box;
      (box = new MessageBox2(text, time, 0, 0, ImageLoader.panelStack.getWidth(), ImageLoader.panelStack.getHeight() - 5 - 5 - 5 - 5, null, (byte)0)).setAnchor((byte)0, (byte)-1);
      ImageLoader.panelStack.pushPanel(box, false);
   }
}
