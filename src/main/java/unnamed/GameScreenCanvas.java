/*
 * Drives stacked ListView screens from one background loop that, about every 100 ms, takes the
 * queued key presses, offers each one to the screens from top to bottom and then repaints.
 * keyPressed and queueKey fill a small fixed queue under the canvas lock, and the loop copies and
 * empties it under that same lock. The loopBusy flag keeps a key batch and a paint from running at
 * the same time. pushScreen, popScreen and relayout keep the stack, focus and soft-key commands in
 * step. A canvas must be constructed before any static method is used.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs one game-loop thread and a stack of screens. All state is static, so queueKey, getSubmenu and
 * pushScreen use the most recently constructed canvas.
 */
public abstract class GameScreenCanvas extends Canvas implements Runnable {
   public static int screenWidth;
   public static int screenHeight;
   public static Command okCommand;
   public static Command cancelCommand;
   /**
    * True only while relayout is looping over the screens.
    */
   public static boolean relayoutInProgress = false;
   /**
    * The loop checks and clears this at the start of a tick and then calls relayout.
    */
   public static boolean relayoutPending;
   public static GameScreenCanvas instance;
   public static Vector screenStack;
   /**
    * Scratch array for paint, indexed like screenStack; it grows when the stack is larger and is
    * cleared after each paint.
    */
   private static ListView[] paintBuffer;
   /**
    * Fixed at four entries; key presses beyond that, made before the loop drains the queue, are
    * dropped.
    */
   private static int[] keyQueue;
   /**
    * Copy of the queue taken by the loop, so that screens handle keys outside the lock.
    */
   private static int[] keyBatch;
   private static int keyCount;
   private Thread loopThread;
   /**
    * Set while the loop handles a batch or while paint draws; each side skips or waits while the
    * other holds it.
    */
   private boolean loopBusy;
   /**
    * Holds the start timestamp while the loop runs; after it stops, it holds start minus stop
    * time, so the clock of a restarted loop resumes where it stopped.
    */
   private long loopStartTime;
   private int lastFrameTime;

   // Soft keys are mapped into the Unicode private use area
   public static boolean isCustomKey(int keyCode) {
      return keyCode >= 57344 && keyCode <= '\uf8ff';
   }

   public GameScreenCanvas() {
      instance = this;
      // Full-screen mode is set before the size is read, so the stored width and height are those
      // of the whole display.
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      keyQueue = new int[4];
      keyBatch = new int[4];
      screenStack = new Vector();
      paintBuffer = new ListView[4];
   }

   public void showNotify() {
      this.resume();
   }

   public void hideNotify() {
      this.pause();
   }

   public abstract void resume();

   public abstract void pause();

   public void sizeChanged(int width, int height) {
      screenWidth = width;
      screenHeight = height;
   }

   /**
    * Recomputes the shared thumbnail size from the screen width and half of image 0's width,
    * clears both resource caches, and lays out each stacked screen again.
    */
   public final void relayout() {
      Image image = ResourceLoader.getImage(0);
      // Example: width 176 and an image 20 pixels wide give (176 - 7 - 10) / 3 = 53 lines, and
      // thumbHeight is then 53 * 3 / 4 = 39.
      PageState.thumbWidth = (screenWidth - 2 - 2 - (image.getWidth() >> 1) - 3) / 3;
      PageState.thumbHeight = PageState.thumbWidth * 3 / 4;
      ResourceCache.sizedObjects.clear();
      ResourceCache.otherObjects.clear();
      relayoutInProgress = true;
      ListView screen = null;
      int size = screenStack.size();

      // The bound also checks the live size, so the loop stops early if laying out a screen
      // shortens the stack.
      for(int i = 0; i < size && i < screenStack.size(); ++i) {
         if ((screen = (ListView)screenStack.elementAt(i)).getSelected() != null) {
            // Value and deepIndex are read before layoutScreen runs and passed back to select afterwards.
            int value = screen.getValue();
            int deepIndex = screen.getDeepSelectedIndex();
            // A dirty choice screen rebuilds its choices before layout, so the layout sees the
            // current items.
            if (screen instanceof ChoiceScreen && ((ChoiceScreen)screen).isDirty()) {
               ((ChoiceScreen)screen).refreshChoices();
            }

            this.layoutScreen(screen);
            screen.select(value, deepIndex);
         } else {
            this.layoutScreen(screen);
         }
      }

      relayoutInProgress = false;
   }

   public static void updateCommands(ListView screen) {
      Command command = null;
      if (screen == null) {
         return;
      }

      // Both are reset first, so a screen without a title leaves okCommand null, and keyPressed
      // then passes key -7 through unchanged.
      okCommand = null;
      cancelCommand = null;
      String text;
      if ((text = screen.title) != null) {
         // Type 4 is Command.OK with priority 1, labelled with the screen title; the cancel
         // command below uses type 3, Command.CANCEL, with priority 2.
         okCommand = new Command(text, 4, 1);
      }

      if ((text = screen.label) != null) {
         command = new Command(text, 3, 2);
      } else {
         // With neither a label nor options, cancelCommand stays null.
         if (screen.getOptions(-1) == null) {
            return;
         }

         command = new Command(ResourceLoader.getText(49), 3, 2);
      }

      cancelCommand = command;
   }

   public void keyPressed(int keyCode) {
      // Key codes -7 and -6 become the private-use codes 57344 and 57345 only while the matching
      // command exists; otherwise they are queued unchanged.
      if (keyCode == -7 && okCommand != null) {
         keyCode = 57344;
      } else if (keyCode == -6 && cancelCommand != null) {
         keyCode = 57345;
      }

      queueKey(keyCode, 0);
   }

   // Packs the key code in the low 16 bits and the action in the high bits
   public static void queueKey(int keyCode, int action) {
      // Locks the latest canvas, which is the same monitor the loop uses, so adding to the queue
      // and the loop's copy-and-reset of it do not interleave.
      synchronized(instance) {
         int capacity = keyQueue.length;
         if (keyCount < capacity) {
            // Example: queueKey(57345, 2) stores 0x2E001, which the loop later splits back into
            // key 57345 and action 2.
            keyQueue[keyCount] = keyCode | action << 16;
            ++keyCount;
         }

      }
   }

   public void run() {
      Thread current = Thread.currentThread();
      synchronized(this) {
         // Wait until a previous loop has finished before starting the clock
         while(true) {
            // loopStartTime is positive while an earlier loop is still running; that loop's
            // finally block makes it zero or negative and notifies. Example: a loop started at
            // 1000 and stopped at 5000 leaves -4000, and a restart at 9000 sets 5000, so the clock
            // reads 4000 again.
            if (this.loopStartTime <= 0L) {
               this.loopStartTime += System.currentTimeMillis();
               break;
            }

            try {
               this.wait();
            } catch (Exception e) {
            }
         }
      }

      try {
         while(this.loopThread == current) {
            int batchCount;
            synchronized(this) {
               // Waits while paint holds loopBusy, since paint notifies when it is done; a stop
               // during the wait ends the loop here.
               while(this.loopBusy) {
                  try {
                     this.wait();
                  } catch (InterruptedException e) {
                  }

                  if (this.loopThread != current) {
                     return;
                  }
               }

               this.loopBusy = true;
               // The queue is copied and reset under the lock, so keys queued during dispatch go
               // to the next tick.
               System.arraycopy(keyQueue, 0, keyBatch, 0, keyCount);
               batchCount = keyCount;
               keyCount = 0;
            }

            if (this.loopThread != current) {
               this.loopBusy = false;
               return;
            }

            if (relayoutPending) {
               relayoutPending = false;
               this.relayout();
            }

            int now = (int)(System.currentTimeMillis() - this.loopStartTime);
            // elapsed is the time since the previous tick ended; only the first key of a batch
            // gets it and the rest get 0, so the same time is not passed twice.
            int elapsed = now - this.lastFrameTime;
            if (batchCount != 0) {
               for(int i = 0; i < batchCount; ++i) {
                  int key = keyBatch[i];
                  int action = 0;
                  // Private-use keys carry their action in the high bits, digit keys 0 to 9 get
                  // action 0, and any other nonzero code gets the platform game action.
                  if (isCustomKey(key & '\uffff')) {
                     action = key >> 16;
                     key &= '\uffff';
                  } else if (key != 0 && (key < 48 || key > 57)) {
                     action = this.getGameAction(key);
                  }

                  this.dispatchKey(now, elapsed, key, action);
                  elapsed = 0;
                  if (this.loopThread != current) {
                     this.loopBusy = false;
                     return;
                  }
               }
            } else {
               // With no keys, the screens still get one call with key 0 that carries the elapsed
               // time.
               this.dispatchKey(now, elapsed, 0, 0);
            }

            synchronized(this) {
               this.loopBusy = false;
            }

            if (this.loopThread != current) {
               return;
            }

            // Painting happens after loopBusy is released, since paint returns at once while the
            // flag is set; serviceRepaints finishes the paint before the sleep.
            if (this.isShown()) {
               this.repaint();
               this.serviceRepaints();
            }

            this.lastFrameTime = now;

            try {
               // The sleep is a fixed 100 ms after each tick, so the tick period is that plus the
               // time the work takes.
               Thread.sleep(100L);
            } catch (Exception e) {
            }
         }
      } finally {
         synchronized(this) {
            this.loopStartTime -= System.currentTimeMillis();
            this.notifyAll();
         }

      }

   }

   /**
    * A second startLoop does nothing while a thread is set; after stopLoop a new thread may start
    * while the old one is finishing, and run makes it wait for the old one's finally block.
    */
   public final void startLoop() {
      synchronized(this) {
         if (this.loopThread != null) {
            return;
         }

         this.loopThread = new Thread(this);
      }

      this.loopThread.start();
   }

   public final void stopLoop() {
      synchronized(this) {
         // Only clears the field; the running thread notices at its next check and exits, so
         // stopping is not immediate.
         this.loopThread = null;
      }
   }

   /**
    * paint skips the frame if the loop is mid-batch; otherwise it holds loopBusy, so the loop
    * waits until painting ends.
    */
   public void paint(Graphics g) {
      synchronized(this) {
         if (this.loopBusy) {
            return;
         }

         this.loopBusy = true;
      }

      // Clears the screen to black before the screens are drawn.
      g.setColor(-16777216);
      g.fillRect(0, 0, screenWidth, screenHeight);
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int maxRight = Integer.MIN_VALUE;
      int maxBottom = Integer.MIN_VALUE;
      if (screenStack.size() > paintBuffer.length) {
         paintBuffer = new ListView[screenStack.size()];
      }

      // Only screens not fully covered by those above them are painted
      int i;
      for(i = screenStack.size() - 1; i >= 0; --i) {
         ListView screen = (ListView)screenStack.elementAt(i);
         // Example: a full-screen top screen sets the box to the whole display, so a smaller
         // screen below it lies inside and is skipped, while a lower screen that sticks out on any
         // side is drawn.
         if (((Widget)screen).x < minX || screen.y < minY || screen.getRight() > maxRight || screen.getBottom() > maxBottom) {
            paintBuffer[i] = screen;
            minX = Math.min(minX, screen.x);
            minY = Math.min(minY, screen.y);
            maxRight = Math.max(maxRight, screen.getRight());
            maxBottom = Math.max(maxBottom, screen.getBottom());
         }
      }

      i = paintBuffer.length;

      Widget widget;
      // Screens are drawn bottom to top, in stack order, and each slot is cleared for the next
      // paint.
      for(int j = 0; j < i; ++j) {
         if ((widget = paintBuffer[j]) != null) {
            widget.paint(g);
         }

         paintBuffer[j] = null;
      }

      // Both hooks draw after all the screens.
      this.paintUnderlay(g);
      this.paintOverlay(g);
      synchronized(this) {
         this.loopBusy = false;
         this.notifyAll();
      }
   }

   public void paintUnderlay(Graphics g) {
   }

   public void paintOverlay(Graphics g) {
   }

   public static String[] getSubmenu(String text) {
      return instance.buildSubmenu(text);
   }

   public abstract String[] buildSubmenu(String text);

   public abstract void layoutScreen(ListView screen);

   /**
    * Lays out the screen before it joins the stack, takes focus from the previous top, then
    * focuses the new screen and rebuilds the commands for it.
    */
   public static void pushScreen(ListView screen) {
      instance.layoutScreen(screen);
      if (!screenStack.isEmpty()) {
         ((ListView)screenStack.lastElement()).loseFocus();
      }

      screenStack.addElement(screen);
      screen.onChanged();
      screen.findFirstFocusable();
      screen.requestFocus(-1);
      updateCommands((ListView)screenStack.lastElement());
   }

   /**
    * Needs at least two screens, because the screen below the removed top gets the focus and the
    * commands.
    */
   public static ListView popScreen() {
      int index = screenStack.size() - 1;
      ListView removed = (ListView)screenStack.elementAt(index);
      screenStack.removeElementAt(index);
      --index;
      ListView top;
      (top = (ListView)screenStack.elementAt(index)).requestFocus(-1);
      updateCommands(top);
      return removed;
   }

   public static ListView peekScreen() {
      return screenAt(0);
   }

   /**
    * Depth 0 is the top screen; a depth at or beyond the stack size gives null.
    */
   public static ListView screenAt(int depth) {
      ListView screen = null;
      if (screenStack.size() > depth) {
         screen = (ListView)screenStack.elementAt(screenStack.size() - 1 - depth);
      }

      return screen;
   }

   /**
    * Clears the stack without changing focus or the commands.
    */
   public static void clearScreens() {
      screenStack.removeAllElements();
   }

   private void dispatchKey(int now, int elapsed, int key, int action) {
      boolean handled = false;

      // Screens are offered the key from the top down, and the first one that returns true stops
      // the search; if none does, the canvas's own handleKey gets the key.
      for(int i = screenStack.size() - 1; i >= 0; --i) {
         ListView screen;
         if ((screen = (ListView)screenStack.elementAt(i)).handleKey(now, elapsed, key, action)) {
            handled = true;
            break;
         }
      }

      if (!handled) {
         this.handleKey(key, action);
      }

   }

   /**
    * The default fallback ignores the key; dispatchKey does not use the result.
    */
   public boolean handleKey(int key, int action) {
      return false;
   }
}
