/*
 * Shows a scrollable list of menu items under optional wrapped header text, in a framed box with a
 * scroll bar. Items are added as MenuItem objects or wrapped into TextItem rows. handleKey and
 * handlePointer move selected and topIndex. paint draws rows from topIndex and recounts
 * visibleCount, which the key, pointer and scroll-bar code then read. layout runs the same height
 * walk to decide whether a bar is needed and can shrink and centre the box, and runSelect pushes a
 * menu and polls keys in a blocking loop until a choice or cancel.
 */
package app.client.gui;

import dp.client.ImageLoader;
import dp.client.Panel;
import game.client.arpg.GameState;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollMenu extends Panel {
   Vector items;
   Vector spareItems;
   String[] lines;
   final int rowHeight;
   /**
    * Set only by paint, so it is 0 before the first paint and afterwards reflects the last frame
    * drawn.
    */
   int visibleCount;
   int topIndex;
   int selected;
   /**
    * Row of the previous tap, or -1 before any tap.
    */
   int lastSelected;
   /**
    * Starts true, so TextItems added before layout wrap to the narrower width that leaves room for
    * the bar.
    */
   boolean showScrollBar;
   byte style;

   public ScrollMenu(int x, int y, int w, int h, byte style) {
      this.rowHeight = ImageLoader.fontHeight + 2;
      this.lastSelected = -1;
      this.style = style;
      this.items = new Vector();
      this.setPosition(x, y);
      this.setSize(w, h);
      this.showScrollBar = true;
   }

   public final void onShow() {
   }

   public final void addItems(MenuItem[] items) {
      for(int i = 0; i < items.length; ++i) {
         this.items.addElement(items[i]);
      }

   }

   public final void addTexts(String[] items) {
      int count = items.length;

      for(int i = 0; i < count; ++i) {
         TextItem item = new TextItem(this, items[i]);
         this.items.addElement(item);
      }

   }

   public final void addItem(MenuItem item) {
      this.items.addElement(item);
   }

   public final void addText(String item) {
      TextItem textItem = new TextItem(this, item);
      this.items.addElement(textItem);
   }

   private MenuItem selectedItem() {
      return (MenuItem)this.items.elementAt(this.selected);
   }

   /**
    * Returns -1 both for an empty list and for a disabled selected item, so callers can treat
    * either as no choice.
    */
   public final int getSelection() {
      if(this.items.size() == 0) {
         return -1;
      } else {
         if(this.selected < this.items.size()) {
            MenuItem item;
            if((item = (MenuItem)this.items.elementAt(this.selected)).disabled) {
               return -1;
            }
         }

         return this.selected;
      }
   }

   public final int getItemCount() {
      return this.items.size();
   }

   public final void setText(String text) {
      if(text != null) {
         // The header wraps with 3 pixels of margin on each side; a null text keeps the previous
         // header.
         this.lines = ImageLoader.wrapText(text, this.width - 3 - 3);
      }
   }

   private int getTextWidth() {
      // With the bar, 14 pixels go to the margins, the 6-pixel bar and its gap; without it, 12
      // pixels go to the margins.
      return this.showScrollBar?this.width - 3 - 3 - 6 - 2:this.width - 3 - 3 - 3 - 3;
   }

   public final void handleKey(int key) {
      if(!super.handleBaseKey(key)) {
         int size;
         if((size = this.items.size()) != 0) {
            int i;
            MenuItem item;
            switch(key) {
            case 1:
               // move up, skipping disabled items and wrapping to the end
               for(i = 0; i < size; ++i) {
                  --this.selected;
                  // Scrolls up one row when the selection moves above the first visible row.
                  if(this.topIndex > this.selected) {
                     --this.topIndex;
                  }

                  if(this.selected < 0) {
                     this.selected = size - 1;
                     // Wrapping to the end brings the last visibleCount rows into view.
                     this.topIndex = size - this.visibleCount;
                  }

                  if(!this.selectedItem().disabled) {
                     break;
                  }
               }

               return;
            case 2:
               // move down, skipping disabled items and wrapping to the start
               for(i = 0; i < size; ++i) {
                  ++this.selected;
                  // Scrolls down one row when the selection passes the last visible row; wrapping
                  // back to the start resets both values to 0.
                  if(this.selected >= this.topIndex + this.visibleCount) {
                     ++this.topIndex;
                  }

                  if(this.selected >= size) {
                     this.selected = 0;
                     this.topIndex = 0;
                  }

                  if(!this.selectedItem().disabled) {
                     break;
                  }
               }

               return;
            // Keys 4 and 8 and any other key go straight to the selected item's own handlers.
            case 4:
               (item = (MenuItem)this.items.elementAt(this.selected)).onLeftKey();
               return;
            case 8:
               (item = (MenuItem)this.items.elementAt(this.selected)).onRightKey();
               return;
            default:
               (item = (MenuItem)this.items.elementAt(this.selected)).keyPressed(key);
            }
         }

      }
   }

   public final void layout(boolean fit) {
      // Repeats paint's height walk without drawing. It starts 4 pixels below the top, adds a row
      // per header line, then adds item heights from topIndex while the next item still fits. The
      // first check uses rowHeight, since no item has been measured yet. With top 0, height 100,
      // no header and items 16 high, bottom runs 4, 20, 36, 52, 68, 84, 100, so six items fit.
      int bottom = this.top + 3 + 1;
      if(this.lines != null) {
         for(int i = 0; i < this.lines.length; ++i) {
            bottom += this.rowHeight;
         }
      }

      int index = this.topIndex;
      int size = this.items.size();

      for(int nextHeight = this.rowHeight; bottom <= this.top + this.height - nextHeight; nextHeight = ((MenuItem)this.items.elementAt(index)).getHeight()) {
         bottom += ((MenuItem)this.items.elementAt(index)).getHeight();
         if(++index >= size) {
            break;
         }
      }

      // A bar is needed when the walk stopped before the last item.
      this.showScrollBar = index < size;
      if(!this.showScrollBar && fit) {
         // shrink to the content and center on screen
         this.setSize(this.width, bottom - this.top + 6);
         this.setPosition(ImageLoader.panelStack.getWidth() - this.width >> 1, ImageLoader.panelStack.getHeight() - this.height >> 1);
      }
   }

   public final void paint(Graphics g) {
      g.setClip(this.left, this.top, this.width, this.height);
      if(this.style == 0) {
         Panel.drawDefaultFrame(g, this.left, this.top, this.width, this.height);
      }

      int itemX = this.left + 3 + 2;
      int y = this.top + 3;
      int headerHeight = 0;
      if(this.lines != null) {
         g.setColor(16777215);
         int count = this.lines.length;

         for(int i = 0; i < count; ++i) {
            g.drawString(this.lines[i], this.left + (this.width >> 1), y, 17);
            y += this.rowHeight;
            headerHeight += this.rowHeight;
         }
      }

      int index = this.topIndex;
      int size = this.items.size();
      int nextHeight = this.rowHeight;
      int textWidth = this.getTextWidth();
      this.visibleCount = 0;
      if(size > 0) {
         // Each item's paint returns the y of the next row. Rows are drawn while the next one
         // fits, and the number of rows drawn becomes visibleCount.
         for(; y <= this.top + this.height - nextHeight; nextHeight = ((MenuItem)this.items.elementAt(index)).getHeight()) {
            y = ((MenuItem)this.items.elementAt(index)).paint(g, itemX, y, textWidth, index == this.selected);
            ++index;
            ++this.visibleCount;
            if(index >= size) {
               break;
            }
         }
      }

      if(this.showScrollBar && size > this.visibleCount) {
         // The track spans the box below the header, minus a 3-pixel margin at the top and at the
         // bottom.
         int trackHeight = this.height - 3 - 3 - headerHeight;
         int thumbSize = 0;
         int barX = itemX + textWidth + 2;
         int barY = this.top + 3 + headerHeight;
         g.setColor(0);
         g.fillRect(barX, barY, 6, trackHeight + 1);
         // thumb size and offset in 10-bit fixed point
         thumbSize = (this.visibleCount << 10) / size * (trackHeight - 1 - 1) >> 10;
         if(thumbSize < ImageLoader.fontHeight) {
            thumbSize = ImageLoader.fontHeight;
         }

         // The offset scales topIndex against the largest possible topIndex across the free track.
         // With 5 of 20 rows and a 25-pixel thumb, topIndex 5 gives (5120 / 15) * 75 >> 10 = 24,
         // and topIndex 15 reaches 75, the bottom.
         barY += (this.topIndex << 10) / (size - this.visibleCount) * (trackHeight - 1 - 1 - thumbSize) >> 10;
         g.setColor(16290820);
         g.fillRect(barX + 1, barY, 6 - 2, thumbSize);
      }

   }

   public static int runSelect(ScrollMenu menu) {
      // The anchors are read as enable flags: -1 in the X anchor turns off confirming with keys 16
      // and 25, and -1 in the Y anchor turns off cancelling with key 64.
      ImageLoader.panelStack.pushPanel(menu, false);
      byte okKey = menu.getAnchorX();
      byte cancelKey = menu.getAnchorY();
      ImageLoader.panelStack.refresh();

      while(true) {
         int keys = ImageLoader.getKeyState();
         if(okKey != -1 && (keys == 16 || keys == 25)) {
            // The selection is read before the pop, so the result is the row highlighted when
            // confirm was seen.
            int selection = menu.getSelection();
            ImageLoader.panelStack.popPanel(false);
            return selection;
         }

         if(cancelKey != -1 && keys == 64) {
            ImageLoader.panelStack.popPanel(false);
            return -1;
         }

         // Every other key state is passed on to handleKey, then the stack is repainted and the
         // loop waits 30 ms.
         menu.handleKey(keys);
         ImageLoader.panelStack.refresh();
         GameState.sleep(30L);
      }
   }

   public final boolean handlePointer(int x, int y) {
      // In the bottom 32 pixels, taps only act in the corner squares: the left one raises the tab
      // event and the right one the back event.
      if(y > GameState.screenHeight - 32) {
         if(x < 32) {
            if(this.listener != null) {
               this.listener.onTabEvent(this);
            }
         } else if(x > GameState.screenWidth - 32 && this.listener != null) {
            this.listener.onBackPressed(this);
         }
      } else {
         int headerHeight = 0;
         if(this.lines != null) {
            // Removes the header height so that offsetY counts from below the header.
            y -= this.rowHeight * this.lines.length;
            headerHeight = this.rowHeight * this.lines.length;
         }

         int offsetY;
         if((offsetY = y - this.top) > 0 && offsetY < this.height - headerHeight) {
            int size;
            if((size = this.items.size()) == 0) {
               return false;
            }

            int barLeft = this.left + this.width + ImageLoader.offsetX - 6 - 3 - 1;
            // When the bar is shown, a tap right of barLeft moves by one row: the upper half of
            // the item area acts as key 1 and the lower half as key 2.
            if(this.showScrollBar && size > this.visibleCount && x > barLeft) {
               if(offsetY < this.height - headerHeight >> 1) {
                  this.handleKey(1);
               } else {
                  this.handleKey(2);
               }

               return true;
            }

            int index;
            // The row index assumes every row is as tall as the first item: with 20-pixel items
            // and topIndex 3, offsetY 45 maps to row 5.
            if((index = offsetY / ((MenuItem)this.items.elementAt(0)).getHeight() + this.topIndex) >= 0 && index < size) {
               this.selected = index;
               if(this.selected >= size) {
                  this.selected = 0;
                  this.topIndex = 0;
               } else if(this.selected < 0) {
                  this.selected = size - 1;
                  this.topIndex = size - this.visibleCount;
               }

               // a second tap on the same row activates it
               if(this.lastSelected != -1 && this.lastSelected == this.selected) {
                  if(this.lastSelected == this.selected) {
                     ((MenuItem)this.items.elementAt(this.selected)).onTap(x);
                     return true;
                  }
               } else {
                  // The first tap on a row only records it. lastSelected is not reset after onTap,
                  // so each further tap on that row activates it again.
                  this.lastSelected = this.selected;
               }
            }
         }
      }

      return false;
   }

   public final void release() {
      // Empties and drops the item vectors and the header lines.
      if(this.items != null) {
         this.items.removeAllElements();
         this.items = null;
      }

      if(this.lines != null) {
         int i = 0;

         for(int count = this.lines.length; i < count; ++i) {
            this.lines[i] = null;
         }

         this.lines = null;
      }

      if(this.spareItems != null) {
         this.spareItems.removeAllElements();
         this.spareItems = null;
      }

   }

   /**
    * Gives package-level access to the private text width; TextItem uses it to wrap its text when
    * it is built.
    */
   static int textWidthOf(ScrollMenu menu) {
      return menu.getTextWidth();
   }
}
