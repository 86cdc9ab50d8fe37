/*
 * Prints receipt text and images on the device printer and waits for the job to finish. print
 * splits the text on CRLF. fillPrinter reads a prefix marker on each line and groups consecutive
 * lines of the same style and size into blocks. printBlocks queues those blocks as centered text.
 * Image lines first flush the pending blocks and then queue the bitmap, so the output keeps the
 * order of the lines. print then starts the job and polls a flag that the print listener sets. It
 * maps two result codes to exceptions.
 */
package com.torrovik.cardterminal.hal.n5;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Pair;

import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;
import com.torrovik.cardterminal.hal.utils.BitmapUtils;
import com.dorvovan.oaf.apiv3.device.printer.Align;
import com.dorvovan.oaf.apiv3.device.printer.PrintListener;
import com.dorvovan.oaf.apiv3.device.printer.PrinterDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CheckPrinter implements BaseCheckPrinter
{

  /**
   * Pending blocks are flushed after every 128 lines, and at the last line.
   */
  private static final int MAX_LINES = 128;

  private final PrinterDevice printer;
  /**
   * print clears this flag and the print listener sets it. print polls it to know when the job has
   * ended.
   */
  private final AtomicBoolean printingFinished = new AtomicBoolean(false);

  public CheckPrinter(PrinterDevice printer)
  {
    this.printer = printer;
  }

  @Override
  public void open()
  {
  }

  @Override
  public void close()
  {
  }

  private enum State
  {
    NORMAL, BOLD, IMAGE
  }

  /**
   * Prefixes are checked in order: '!' bold size 28, '#' bold size 48, '&' bold at the current
   * size, '~' image file, '$' base64 image. They can stack, so "!&Total" prints "Total" bold at 28
   * and "!#Total" prints it at 48. An empty line stays normal at size 18.
   */
  private void fillPrinter(List<String> lines, Context context)
  {
    List<Pair<State, StringBuilder>> dataList = new ArrayList<>();
    List<Integer> sizeList = new ArrayList<>();
    int lineIndex = 0;
    int printedLines = 0;
    State lastState = State.NORMAL;
    int lastFontSize = 18;
    for(String line : lines)
    {
      State state = State.NORMAL;
      int fontSize = 18;
      String text = line;
      StringBuilder spacer;
      String fileName = "";

      lineIndex++;

      if(!text.isEmpty())
      {
        if(text.charAt(0) == '!')
        {
          text = text.substring(1);
          state = State.BOLD;
          fontSize = 28;
        }
        if(!text.isEmpty() && text.charAt(0) == '#')
        {
          text = text.substring(1);
          state = State.BOLD;
          fontSize = 48;
        }
        if(!text.isEmpty() && text.charAt(0) == '&')
        {
          text = text.substring(1);
          state = State.BOLD;
        }
        if(!text.isEmpty() && text.charAt(0) == '~')
        {
          // Everything after '~' is used with other '~' characters removed and the result trimmed.
          // "~logo.bmp~" resolves to logo.bmp in the conffiles folder under the app files
          // directory.
          fileName = text.substring(1).replace("~", "").trim();
          text = "";
          state = State.IMAGE;
          fileName = context.getFilesDir().getAbsolutePath() + "/" + "conffiles/" + fileName;
          if(new File(fileName).exists())
          {
            Bitmap mBitmap = BitmapFactory.decodeFile(fileName);
            printBlocks(dataList, sizeList);
            printer.printBitmap(mBitmap, Align.CENTER);
          }
          else
          {
            // A null name marks an image that could not be loaded, so no image entry is queued for
            // it.
            fileName = null;
          }
        }

        // Cannot match after a '~' line, because that branch empties the text.
        if(!text.isEmpty() && text.charAt(0) == '$')
        {
          String base64 = text.substring(1).replace("$", "").trim();
          text = "";
          state = State.IMAGE;
          Bitmap bitmap = BitmapUtils.initFromBase64(base64);
          if(bitmap != null)
          {
            printBlocks(dataList, sizeList);
            printer.printBitmap(bitmap, Align.CENTER);
            fileName = "";
          }
          else
          {
            fileName = null;
          }
        }

      }

      // A new block opens for each image and whenever style or size differs from the previous
      // line. The size check below makes sure at least one block exists before any text is
      // appended.
      if (state == State.IMAGE && fileName != null)
      {
        dataList.add(new Pair<>(state, new StringBuilder()));
        sizeList.add(fontSize);
      }
      else if (state != lastState || fontSize != lastFontSize)
      {
        dataList.add(new Pair<>(state, new StringBuilder()));
        sizeList.add(fontSize);
      }
      if (dataList.size() == 0)
      {
        dataList.add(new Pair<>(state, new StringBuilder()));
        sizeList.add(fontSize);
      }
      if (state != State.IMAGE)
      {
        dataList.get(dataList.size() - 1).second.append(text);
        // Lines shorter than 32 characters are padded to 32, and every line ends with a newline.
        // For example, 10 characters get 22 spaces.
        if (text.length() < 32)
        {
          spacer = getSpaces(text);
          dataList.get(dataList.size() - 1).second.append(spacer);
        }
        dataList.get(dataList.size() - 1).second.append("\n");
      }
      lastState = state;
      lastFontSize = fontSize;
      printedLines ++;
      // lineIndex is 1-based, so this fires on the last element.
      if(printedLines == MAX_LINES
      || (printedLines < MAX_LINES && lineIndex == lines.size()))
      {
        printBlocks(dataList, sizeList);
        printedLines = 0;
        printingFinished.set(false);
      }
    }
  }

  /**
   * Sizes are read by the same index as their block, which is why both lists are cleared together.
   * Bold is set only for BOLD entries.
   */
  private void printBlocks(List<Pair<State, StringBuilder>> dataList, List<Integer> sizeList)
  {
    for (int i = 0; i < dataList.size(); i++)
    {
      Pair<State, StringBuilder> item = dataList.get(i);
      printer.printText(item.second.toString(), sizeList.get(i), Align.CENTER, item.first == State.BOLD);
    }
    dataList.clear();
    sizeList.clear();
  }

  /**
   * Returns 32 minus the text length in spaces, or an empty builder when the text has 32
   * characters or more.
   */
  private StringBuilder getSpaces(String text)
  {
    int length = text.length();
    StringBuilder spacer;
    spacer = new StringBuilder();
    for (int i = length; i < 32; i++)
    {
      spacer.append(" ");
    }
    return spacer;
  }


  @Override
  public void print(Context context, String text) throws PrintException
  {
    printingFinished.set(false);
    printer.getStatus();
    printer.setTypeface(Typeface.MONOSPACE);
    printer.setGray(0);
    // The -1 limit keeps trailing empty strings, so "A\r\n" yields "A" and then a blank line.
    fillPrinter(Arrays.asList(text.split("\r\n", -1)), context);
    AtomicInteger printResult = new AtomicInteger();
    printer.startPrint(true, new PrintListener()
    {
      @Override
      public void onPrintResult(int retCode)
      {
        printingFinished.set(true);
        printResult.set(retCode);
      }
    });

    // Blocks the calling thread, polling every 100 ms until onPrintResult. An interrupt ends the
    // wait with an error.
    while(!printingFinished.get())
    {
      try
      {
        Thread.sleep(100);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
        Thread.currentThread().interrupt();
        throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
      }
    }
    // -1005 means paper out and -1008 means overheating. Any other code returns normally.
    switch(printResult.get())
    {
      case -1005:
        throw new PrintException(PrinterErrors.ERROR_PRN_PAPEROUT);
      case -1008:
        throw new PrintException(PrinterErrors.ERROR_PRN_OVERHEAT);
      default:
        break;
    }
  }

  @Override
  public boolean isPaperMissing()
  {
    // Uses the same -1005 code that print treats as paper out. Any other status reports false.
    int status = printer.getStatus();
    if(status == -1005)
      return true;
    return false;
  }
}
